/*
 * Reads each property of one field from its metadata object on every call, so nothing is cached. A
 * missing key falls back to a default: flags read as false, and optional strings as null unless
 * another default is given.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity as the entity metadata describes it.
 */
public class Field {

    private final String name;
    private final Entity entity;
    private final JSONObject meta;

    Field(String name, Entity entity, JSONObject meta) {
        this.name = name;
        this.entity = entity;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /** The table holding the field: its own "table", else its entity's table. */
    public String getTableName() {
        // Example: a field with no "table" key, in an entity whose table is "WorkOrder", reports
        // "WorkOrder".
        return meta.optString("table", entity.getTableName());
    }

    /** Null for a field with no column of its own. */
    public String getColumnName() {
        return meta.optString("column", null);
    }

    public FieldType getFieldType() {
        // The metadata "type" is upper-cased before matching, so "refered_field" gives
        // REFERED_FIELD. A missing key throws JSONException, and an unknown name throws
        // IllegalArgumentException.
        return FieldType.valueOf(meta.getString("type").toUpperCase());
    }

    public String getRefEntityName() {
        return meta.optString("ref_entity", null);
    }

    public Entity getRefEntity() {
        // Null both when no "ref_entity" is given and when it names no loaded entity.
        return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
    }

    public boolean isMandatory() {
        return meta.optBoolean("mandatory");
    }

    public boolean isIdentifier() {
        return meta.optBoolean("identifier");
    }

    public Entity getEntity() {
        return entity;
    }

    /** True for a field holding a list of values. */
    public boolean isCollection() {
        return meta.optBoolean("collection");
    }

    public boolean isUDFFieldHolder() {
        // Goes through getFieldType, so a bad "type" value throws here as well.
        return getFieldType() == FieldType.UDF_HOLDER;
    }

    /** The group whose object holds the field in the input, or null. */
    public String getGroup() {
        return meta.optString("group", null);
    }

    /** True for a field whose value is chosen from options. */
    public boolean isSelectable() {
        return meta.optBoolean("selectable");
    }

    /** True for a field no two records share a value of. */
    public boolean isUnique() {
        return meta.optBoolean("unique");
    }

    /** For a UDF holder: the category of its custom fields. */
    public String getUDFCategory() {
        return meta.optString("category", null);
    }
}
