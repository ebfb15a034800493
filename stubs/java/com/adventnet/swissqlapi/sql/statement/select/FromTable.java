// Stands in for the SwisSQL API's FROM item (com.adventnet.swissqlapi): its name is the table name as a
// String, a SelectQueryStatement for a sub-query, or the parsed item itself for anything else.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromTable {

    private final Object tableName;

    FromTable(Object tableName) {
        this.tableName = tableName;
    }

    public Object getTableName() {
        return tableName;
    }
}
