/*
 * A JSONObject subclass, so records are built and written with the usual put and get; the partial
 * flag is fixed when the object is created.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A record of an entity as the API sees it: field names to values, the id as text. A partial
 * object is a reference to a record that holds only its id and name.
 */
public class EntityBeanObject extends JSONObject {

    private final boolean partialObject;

    public EntityBeanObject() {
        this(false);
    }

    public EntityBeanObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    public boolean isPartialObject() {
        return partialObject;
    }

    /** The record's id, or null when it has none yet. */
    public Long getId() {
        // Works whether the id is stored as text or as a number: "12" and 12 both give 12L. A
        // missing or JSON-null id gives null, and non-numeric text throws NumberFormatException.
        return isNull("id") ? null : Long.valueOf(String.valueOf(get("id")));
    }

    /** The referenced record held under the key. */
    public EntityBeanObject getEntityBeanObject(String key) {
        // The value must have been stored as an EntityBeanObject, because a plain JSONObject under
        // the key fails the cast.
        return (EntityBeanObject) get(key);
    }
}
