/*
 * Extends the metadata-driven Field with the custom field's own id, display type and display name,
 * and the caller supplies its field metadata. Implementing JSONString makes org.json write it as a
 * four-key object whenever it is put into another JSON value.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A custom field (a ColumnAliases record) as a field of its module: named by its lower-case
 * column name, kept in its own table and column. In JSON it is its id, name, display name and
 * type.
 */
public class DynamicField extends Field implements JSONString {

    private final Long id;
    private final String displayType;
    private final String displayName;

    public DynamicField(String name, Entity entity, JSONObject meta, Long id, String displayType, String displayName) {
        super(name, entity, meta);
        this.id = id;
        this.displayType = displayType;
        this.displayName = displayName;
    }

    /** The id of the custom field's record. */
    public Long getId() {
        return id;
    }

    /** The custom field's type as it was created ("Single Line", "Pick List", ...). */
    public String getDisplayType() {
        return displayType;
    }

    @Override
    public String toJSONString() {
        // Any of the four values that is null is left out, because putting null into an org.json
        // JSONObject removes the key.
        return new JSONObject().put("id", id).put("name", getName()).put("display_name", displayName).put("type", displayType).toString();
    }
}
