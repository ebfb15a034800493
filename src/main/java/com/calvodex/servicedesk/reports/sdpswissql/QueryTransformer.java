/*
 * Walks the FROM side of a parsed SQL statement. transformQuery() starts at the statement's FROM
 * clause, the private overload recurses into nested clauses, and each table reaches the public
 * per-table method. That method only descends into sub-queries, so a subclass override that does
 * not call it stops the walk at that table.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

/**
 * Walks a parsed SELECT's FROM clause, into parenthesised joins and sub-queries, and hands every FROM
 * table to transformQuery(FromTable); subclasses override that method to act on each table.
 */
public class QueryTransformer {

    private SelectQueryStatement statement;

    public QueryTransformer(SelectQueryStatement statement)
    {
        this.statement = statement;
    }

    public void transformQuery()
    {
        transformQuery(statement.getFromClause());
    }

    private void transformQuery(FromClause fromClause)
    {
        // A statement with no FROM clause, or a sub-query without one, ends the walk here.
        if (fromClause == null) {
            return;
        }
        for (Object item : fromClause.getFromItemList()) {
            if (item instanceof FromClause) {
                transformQuery((FromClause) item);
            } else {
                // Every item that is not a nested clause is cast to FromTable, so the list is
                // taken to hold only these two kinds.
                transformQuery((FromTable) item);
            }
        }
    }

    /**
     * Goes into the table when it is a sub-query.
     */
    public void transformQuery(FromTable fromTable)
    {
        Object tableName = fromTable.getTableName();
        if (tableName instanceof SelectQueryStatement) {
            transformQuery(((SelectQueryStatement) tableName).getFromClause());
        }
    }
}
