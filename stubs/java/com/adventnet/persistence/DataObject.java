/*
 * Stand-in for the maker's persistence framework (com.adventnet.persistence), which no registry
 * serves: the rows a query read, grouped by table (names matched without regard to case), with
 * lookups by criteria in memory and the rows added or modified since, for writing back.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataObject {

    private final Map<String, List<Row>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<Row> added = new LinkedHashSet<>();
    private final Set<Row> modified = new LinkedHashSet<>();

    /** Runs the query and keeps its rows under the query's table. */
    public static DataObject fetch(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        DataObject dataObject = new DataObject();
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = api.getConnection();
            try (PreparedStatement ps = api.prepareStatement(connection, sql, params)) {
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        Row row = new Row(query.getTableName());
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.load(meta.getColumnLabel(i), rs.getObject(i));
                        }
                        dataObject.rows.computeIfAbsent(query.getTableName(), t -> new ArrayList<>()).add(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Exception while executing " + sql, e);
        } finally {
            api.closeConnection(connection);
        }
        return dataObject;
    }

    /** Takes in the rows of another data object, as rows read (nothing to write back). */
    public void merge(DataObject other) {
        other.rows.forEach((table, tableRows) -> rows.computeIfAbsent(table, t -> new ArrayList<>()).addAll(tableRows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return rows.containsKey(tableName);
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> tableRows = rows.get(tableName);
        if (tableRows == null) {
            throw new DataAccessException("No row of table " + tableName);
        }
        return tableRows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    /** The first row of the table that meets the criteria, or null. */
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : rows.getOrDefault(tableName, new ArrayList<>())) {
            if (criteria == null || criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows.getOrDefault(tableName, new ArrayList<>())).iterator();
    }

    /** The values of one column over the table's rows. */
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        for (Row row : rows.getOrDefault(tableName, new ArrayList<>())) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    public void addRow(Row row) throws DataAccessException {
        rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        added.add(row);
    }

    public void updateRow(Row row) throws DataAccessException {
        if (!added.contains(row)) {
            modified.add(row);
        }
    }

    /** Inserts the added rows and updates the modified ones, in one transaction of their own unless one is open. */
    public void save() throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = null;
        boolean own = false;
        try {
            connection = api.getConnection();
            own = connection.getAutoCommit();
            connection.setAutoCommit(false);
            for (Row row : added) {
                Map<String, Object> values = row.getValues();
                List<Object> params = new ArrayList<>(values.values());
                String marks = String.join(",", java.util.Collections.nCopies(params.size(), "?"));
                execute(connection, "INSERT INTO " + row.getTableName() + " (" + String.join(",", values.keySet()) + ") VALUES (" + marks + ")", params);
                row.markSaved();
            }
            for (Row row : modified) {
                Map<String, Object> changes = row.getChangedValues();
                if (changes.isEmpty()) {
                    continue;
                }
                List<Object> params = new ArrayList<>(changes.values());
                List<String> sets = new ArrayList<>();
                for (String column : changes.keySet()) {
                    sets.add(column + " = ?");
                }
                List<String> where = new ArrayList<>();
                for (Map.Entry<String, Object> entry : keyValues(connection, row).entrySet()) {
                    where.add(entry.getValue() == null ? entry.getKey() + " IS NULL" : entry.getKey() + " = ?");
                    if (entry.getValue() != null) {
                        params.add(entry.getValue());
                    }
                }
                execute(connection, "UPDATE " + row.getTableName() + " SET " + String.join(", ", sets) + " WHERE " + String.join(" AND ", where), params);
                row.markSaved();
            }
            if (own) {
                connection.commit();
            }
            added.clear();
            modified.clear();
        } catch (SQLException e) {
            if (own) {
                try {
                    connection.rollback();
                } catch (SQLException ignored) {
                    // the connection is closed below
                }
            }
            throw new DataAccessException("Exception while writing rows", e);
        } finally {
            api.closeConnection(connection);
        }
    }

    /** The row's primary key values as read, or all the values it was read with when the table has no key. */
    private Map<String, Object> keyValues(Connection connection, Row row) throws SQLException {
        Map<String, Object> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, row.getTableName().toLowerCase())) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                keys.put(column, row.getOriginalValues().get(column));
            }
        }
        return keys.isEmpty() ? row.getOriginalValues() : keys;
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = RelationalAPI.getInstance().prepareStatement(connection, sql, params)) {
            ps.executeUpdate();
        }
    }
}
