/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * the rows of a query's result, read one by one.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {

    private final ResultSet resultSet;

    public DataSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnLabel) throws SQLException {
        return resultSet.getObject(columnLabel);
    }
}
