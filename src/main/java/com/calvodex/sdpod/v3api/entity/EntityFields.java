/*
 * Static lookups over an entity's field list: filters by metadata flag, and a lookup by name that
 * also reaches custom fields through the entity's UDF holder fields and UDFValueHandler.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the fields of an entity.
 */
public class EntityFields {

    public static List<Field> getFields(Entity entity) {
        return entity.getFieldList();
    }

    /** Null when the entity has no such field, neither of its own nor among the custom fields of its UDF holders. */
    public static Field getFieldByName(Entity entity, String name) {
        // The entity's own fields are checked first, so a metadata field hides a custom field of
        // the same name.
        for (Field field : entity.getFieldList()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        try {
            // Holders are searched in field order, and the first holder whose custom fields
            // include the name wins.
            for (Field holder : getUDFHolderFields(entity)) {
                Field field = UDFValueHandler.getDynamicFields(holder).get(name);
                if (field != null) {
                    return field;
                }
            }
        } catch (Exception e) {
            // A checked failure while reading custom fields is rethrown unchecked, so callers such
            // as EntityLocator get it without declaring it.
            throw new IllegalStateException("Cannot read the custom fields of " + entity.getName(), e);
        }
        return null;
    }

    /** The fields that refer to records of another entity. */
    public static List<Field> getRefEntityFields(Entity entity) {
        // Each filter builds a new list, so a caller can change it without touching the entity.
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFieldList()) {
            if (field.getRefEntityName() != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFieldList()) {
            if (field.isUDFFieldHolder()) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static List<Field> getUniqueFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFieldList()) {
            if (field.isUnique()) {
                fields.add(field);
            }
        }
        return fields;
    }
}
