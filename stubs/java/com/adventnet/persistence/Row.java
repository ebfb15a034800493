/*
 * Stand-in for the maker's persistence framework (com.adventnet.persistence), which no registry
 * serves: one row of a table. Column names are matched without regard to case; the values read from
 * the database are kept so that a modified row can be written back.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> original = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> changed = new java.util.LinkedHashSet<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changed.add(columnName);
    }

    /** Sets a value as it was read from the database. */
    void load(String columnName, Object value) {
        values.put(columnName, value);
        original.put(columnName, value);
    }

    Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    Map<String, Object> getOriginalValues() {
        return original;
    }

    Map<String, Object> getChangedValues() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String column : changed) {
            result.put(column, values.get(column));
        }
        return result;
    }

    void markSaved() {
        original.putAll(values);
        changed.clear();
    }
}
