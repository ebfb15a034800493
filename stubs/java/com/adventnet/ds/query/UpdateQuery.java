/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * an update of the rows of one table that meet a criteria.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    /** The SQL text, its values added to params in order. */
    String toSQL(List<Object> params);
}
