/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * a select over one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setRange(Range range);

    void addSortColumn(SortColumn sortColumn);

    String getTableName();

    /** The SQL text, its values added to params in order. */
    String toSQL(List<Object> params);
}
