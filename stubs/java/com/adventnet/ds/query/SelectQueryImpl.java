/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * builds the parameterised SQL of a select over one table.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public String getTableName() {
        return table.getTableName();
    }

    public String toSQL(List<Object> params) {
        List<String> cols = new ArrayList<>();
        for (Column column : selectColumns) {
            cols.add(column.toSQL());
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(cols.isEmpty() ? "*" : String.join(", ", cols));
        sql.append(" FROM ").append(table.getTableName());
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (!sortColumns.isEmpty()) {
            List<String> sorts = new ArrayList<>();
            for (SortColumn sortColumn : sortColumns) {
                sorts.add(sortColumn.toSQL());
            }
            sql.append(" ORDER BY ").append(String.join(", ", sorts));
        }
        if (range != null) {
            sql.append(range.toSQL());
        }
        return sql.toString();
    }
}
