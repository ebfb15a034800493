/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * builds the parameterised SQL of an update of one table.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String toSQL(List<Object> params) {
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sets.add(entry.getKey() + " = ?");
            params.add(entry.getValue());
        }
        String sql = "UPDATE " + tableName + " SET " + String.join(", ", sets);
        return criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params);
    }
}
