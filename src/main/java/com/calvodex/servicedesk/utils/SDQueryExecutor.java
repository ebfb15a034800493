/*
 * Two static helpers, each of which takes a connection from RelationalAPI, runs one SQL text on a
 * plain Statement and hands the connection back in finally, whether the statement succeeded or
 * not. execUpdate returns the statement's update count. execQuery wraps the ResultSet in a DataSet
 * and passes it to the caller's transformer.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL text as it is given. Outside a transaction each statement runs on a connection of its own
 * in auto-commit mode, so statements such as VACUUM, which refuse a transaction block, can run.
 */
public class SDQueryExecutor {

    /**
     * Turns the rows of a query's result into the caller's value.
     */
    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    public static int execUpdate(String query) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.execute(query);
            // execute accepts any statement. getUpdateCount gives -1 when the statement produced a
            // result set, so a SELECT passed here returns -1.
            return statement.getUpdateCount();
        } finally {
            api.closeConnection(connection);
        }
    }

    public static <T> T execQuery(String query, SDDataSetTransformer<T> transformer) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            // The transformer runs while the result set is still open. Anything it needs must be
            // read out here, because the result set and the statement close when it returns.
            return transformer.transform(new DataSet(rs));
        } finally {
            api.closeConnection(connection);
        }
    }
}
