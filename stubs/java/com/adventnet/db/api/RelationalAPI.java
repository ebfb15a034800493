/*
 * Stand-in for the maker's database layer (com.adventnet.db.api), which no registry serves: hands out
 * JDBC connections to the database named in conf/database_params.conf, and keeps at most one open
 * transaction per thread, whose connection every read and write of that thread then uses.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private DBAdapter dbAdapter;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** props: url, username, password and DBName. */
    public synchronized void initialize(Properties props) {
        dbAdapter = new DBAdapter(props);
    }

    public DBAdapter getDBAdapter() {
        if (dbAdapter == null) {
            throw new IllegalStateException("Persistence is not initialized");
        }
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        Connection connection = transaction.get();
        if (connection != null) {
            return connection;
        }
        Properties props = getDBAdapter().getDBProps();
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password", ""));
    }

    /** Closes the connection unless it is the thread's open transaction. */
    public void closeConnection(Connection connection) {
        if (connection != null && connection != transaction.get()) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing more to release
            }
        }
    }

    /** The statement with its values set, in order. */
    public PreparedStatement prepareStatement(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public void beginTransaction() throws SQLException {
        if (transaction.get() != null) {
            throw new SQLException("A transaction is already open in this thread");
        }
        Connection connection = getConnection();
        connection.setAutoCommit(false);
        transaction.set(connection);
    }

    public void commit() throws SQLException {
        end(true);
    }

    public void rollback() throws SQLException {
        end(false);
    }

    private void end(boolean commit) throws SQLException {
        Connection connection = transaction.get();
        if (connection == null) {
            throw new SQLException("No transaction is open in this thread");
        }
        transaction.remove();
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } finally {
            connection.close();
        }
    }

    public static class DBAdapter {

        private final Properties dbProps;

        DBAdapter(Properties dbProps) {
            this.dbProps = dbProps;
        }

        public Properties getDBProps() {
            return dbProps;
        }
    }
}
