/*
 * Two write paths. One saves the changes held in a DataObject. The other runs an UpdateQuery as a
 * prepared statement on a connection taken from RelationalAPI and always given back in finally.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows through persistence.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** Writes back the rows added to or modified in the data object. */
    public void update(DataObject dataObject) throws DataAccessException {
        dataObject.save();
    }

    /** Returns the number of rows updated. */
    public int update(UpdateQuery updateQuery) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        // toSQL writes the values into params, which the statement then binds.
        String sql = updateQuery.toSQL(params);
        RelationalAPI api = RelationalAPI.getInstance();
        // The connection is declared outside the try so that finally can close it. closeConnection
        // receives null when getConnection failed.
        Connection connection = null;
        try {
            connection = api.getConnection();
            try (PreparedStatement ps = api.prepareStatement(connection, sql, params)) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            // SQLExceptions from getConnection, prepareStatement or executeUpdate all become
            // DataAccessException, with the SQL text in the message.
            throw new DataAccessException("Exception while executing " + sql, e);
        } finally {
            api.closeConnection(connection);
        }
    }
}
