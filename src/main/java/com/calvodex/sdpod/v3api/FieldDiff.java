/*
 * Immutable holder of one field's name with its values before and after; nothing here checks that
 * the two values differ, and either one may be null.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name with the value before and after the change.
 */
public class FieldDiff {

    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
