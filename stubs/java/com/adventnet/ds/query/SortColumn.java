/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * a column to order a select query by.
 */
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
