/*
 * Gives the v3 handlers one shared instance for reads, id generation and deletes. Reads are passed
 * to the servicedesk DataAccessUtil, while ids and deletes run as prepared SQL on a connection
 * taken from RelationalAPI, one connection per statement.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access of the v3 API: reads through persistence, takes ids from the identity column's
 * sequence and deletes rows by criteria, in the thread's transaction when one is open.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }

    /** The next value of the sequence behind the table's identity column; fails when it has none. */
    public Long generateId(String tableName, String columnName) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        params.add(tableName.toLowerCase());
        params.add(columnName.toLowerCase());
        // pg_get_serial_sequence gives null when the column has no owned sequence, and nextval of
        // null is null, which the check below turns into an exception.
        Long id = execute("SELECT nextval(pg_get_serial_sequence(?, ?))", params, true);
        if (id == null) {
            throw new DataAccessException("No sequence gives the ids of " + tableName + "." + columnName);
        }
        return id;
    }

    /** Returns the number of rows deleted. */
    public int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + " WHERE " + criteria.toSQL(params);
        // The count comes from executeUpdate in execute.
        return execute(sql, params, false).intValue();
    }

    private Long execute(String sql, List<Object> params, boolean query) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = api.getConnection();
            try (PreparedStatement ps = api.prepareStatement(connection, sql, params)) {
                // Statements that are not queries return their update count; queries read a single
                // value from the first row.
                if (!query) {
                    return (long) ps.executeUpdate();
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    long value = rs.getLong(1);
                    // getLong returns 0 for an SQL null, so wasNull is what tells a null apart and
                    // turns it into null.
                    return rs.wasNull() ? null : value;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Exception while executing " + sql, e);
        } finally {
            // Reached on success and on failure alike, and also with a null connection when
            // getConnection throws.
            api.closeConnection(connection);
        }
    }
}
