/*
 * Tests persistence behaviour against real GlobalConfig rows that belong to one test category. It
 * covers Criteria matching, both in SQL and in memory, DataObject lookups, write-back, failed
 * saves and transaction rollback. Persistence is started once for the class. Each test then begins
 * with the same three rows, and afterwards every row of the category is deleted through raw SQL,
 * so edits or inserts a test leaves behind never reach the next test. Every read goes through
 * read(), which confines the result to the test category.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.io.File;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The persistence rules DBMaintenance rests on, over rows of a test category in GlobalConfig. */
class PersistenceRulesTest {

    /**
     * The table name. It is used both to build rows and to look them up in a DataObject.
     */
    private static final String T = "GlobalConfig";
    private static final String CATEGORY = "PersistenceRulesTest";

    @BeforeAll
    static void initPersistence() throws Exception {
        PersistenceInitializer.initializeDB(System.getProperty("server.home") + File.separator + "conf");
        PersistenceInitializer.initializeMickey(true);
    }

    /**
     * Three rows whose names differ only in case or suffix ("alpha", "Alpha2", "beta"), so the
     * case flag and the prefix comparators have something to tell apart.
     */
    @BeforeEach
    void addRows() throws Exception {
        DataObject dob = new DataObject();
        dob.addRow(row("alpha", "1"));
        dob.addRow(row("Alpha2", "2"));
        dob.addRow(row("beta", "3"));
        ResourcesUtil.getInstance().update(dob);
    }

    /**
     * Deletes by category with plain SQL rather than through a DataObject, so the cleanup holds
     * whatever rows, values or extra inserts the test left.
     */
    @AfterEach
    void deleteRows() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM GlobalConfig WHERE CATEGORY = ?")) {
            ps.setString(1, CATEGORY);
            ps.executeUpdate();
        } finally {
            api.closeConnection(connection);
        }
    }

    @Test
    void criteriaComparatorsWithCaseFlag() throws Exception {
        // Each case is {value, comparator, case sensitive, expected count}. For example, "al" with
        // STARTS_WITH and no case sensitivity matches alpha and Alpha2, giving 2. "al_" must give
        // 0: if the underscore acted as a LIKE wildcard it would match both of those rows too.
        Object[][] cases = {
            {"alpha", Criteria.EQUAL, true, 1}, {"ALPHA", Criteria.EQUAL, true, 0}, {"ALPHA", Criteria.EQUAL, false, 1},
            {new String[]{"alpha", "beta"}, Criteria.IN, true, 2}, {List.of("ALPHA", "BETA"), Criteria.IN, false, 2},
            {"Al", Criteria.STARTS_WITH, true, 1}, {"al", Criteria.STARTS_WITH, false, 2}, {"al_", Criteria.STARTS_WITH, false, 0},
        };
        // All three rows are read once, so each criteria can be tested in memory against the same
        // rows the SQL sees.
        DataObject all = read(null);
        for (Object[] c : cases) {
            Criteria criteria = param(c[0], (Integer) c[1], (Boolean) c[2]);
            int inMemory = 0;
            for (Iterator it = all.getRows(T); it.hasNext(); ) {
                inMemory += criteria.matches((Row) it.next()) ? 1 : 0;
            }
            // The SQL count and the in-memory count must both equal the expected count. A mismatch
            // shows which path went wrong.
            assertEquals(c[3], count(read(criteria)), "SQL " + c[0] + c[1] + c[2]);
            assertEquals(c[3], inMemory, "in memory " + c[0] + c[1] + c[2]);
        }
    }

    @Test
    void dataObjectLookupsByCriteria() throws Exception {
        DataObject dob = read(null);
        // The table and column are given in lower case here, so the lookup must not depend on the
        // case of those names.
        assertEquals("3", dob.getRow("globalconfig", param("BETA", Criteria.EQUAL, false)).get("paramvalue"));
        // Only Alpha2 is both equal to "Alpha2" and starts with a capital A, so the combined
        // criteria yields value 2.
        assertEquals("2", dob.getValue(T, "PARAMVALUE", param("Alpha2", Criteria.EQUAL, true).and(param("A", Criteria.STARTS_WITH, true))));
        assertEquals("1", dob.getValue(T, "PARAMVALUE", param("none", Criteria.EQUAL, true).or(param("alpha", Criteria.EQUAL, true))));
        // No row can be both alpha and beta, so the lookup returns null rather than throwing.
        assertNull(dob.getRow(T, param("alpha", Criteria.EQUAL, true).and(param("beta", Criteria.EQUAL, true))));
    }

    @Test
    void modifiedRowsAreWrittenBackAndAFailedSaveWritesNothing() throws Exception {
        DataObject dob = read(null);
        Row alpha = dob.getRow(T, param("alpha", Criteria.EQUAL, true));
        alpha.set("PARAMVALUE", "changed");
        // updateRow marks the changed row, so the next update writes it back. The later beta check
        // shows that unchanged rows are left as they were.
        dob.updateRow(alpha);
        ResourcesUtil.getInstance().update(dob);
        assertEquals("changed", read(param("alpha", Criteria.EQUAL, true)).getFirstValue(T, "PARAMVALUE"));
        assertEquals("3", read(param("beta", Criteria.EQUAL, true)).getFirstValue(T, "PARAMVALUE"));

        DataObject failing = new DataObject();
        failing.addRow(row("gamma", "4"));
        Row bad = row("delta", "5");
        // Setting a column the table lacks makes the whole save fail. The count staying at 3
        // afterwards shows the valid gamma row was not written either.
        bad.set("NOSUCHCOLUMN", "x");
        failing.addRow(bad);
        assertThrows(DataAccessException.class, () -> ResourcesUtil.getInstance().update(failing));
        assertEquals(3, count(read(null)));
    }

    @Test
    void rolledBackTransactionLeavesNoTrace() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        api.beginTransaction();
        try {
            DataObject dob = new DataObject();
            dob.addRow(row("gamma", "4"));
            ResourcesUtil.getInstance().update(dob);
            UpdateQuery update = new UpdateQueryImpl(T);
            update.setUpdateColumn("PARAMVALUE", "changed");
            update.setCriteria(param("beta", Criteria.EQUAL, true));
            // The update reports one affected row, beta. Inside the transaction the inserted gamma
            // is visible, which makes 4 rows.
            assertEquals(1, ResourcesUtil.getInstance().update(update));
            assertEquals(4, count(read(null)));
        } finally {
            api.rollback();
        }
        // After rollback both the insert and the update are gone: the count is back to 3 and beta
        // still holds 3.
        assertEquals(3, count(read(null)));
        assertEquals("3", read(param("beta", Criteria.EQUAL, true)).getFirstValue(T, "PARAMVALUE"));
    }

    private static Row row(String parameter, String value) {
        Row row = new Row(T);
        row.set("CATEGORY", CATEGORY);
        row.set("PARAMETER", parameter);
        row.set("PARAMVALUE", value);
        return row;
    }

    private static Criteria param(Object value, int comparator, boolean caseSensitive) {
        return new Criteria(Column.getColumn(T, "PARAMETER"), value, comparator, caseSensitive);
    }

    /**
     * Always ANDs the category condition onto the given criteria, or uses it alone when the
     * criteria is null, so rows outside the test category are never counted.
     */
    private static DataObject read(Criteria criteria) throws Exception {
        Criteria category = new Criteria(Column.getColumn(T, "CATEGORY"), CATEGORY, Criteria.EQUAL);
        SelectQuery query = new SelectQueryImpl(new Table(T));
        query.setCriteria(criteria == null ? category : category.and(criteria));
        return DataAccessUtil.getInstance().get(query);
    }

    private static int count(DataObject dob) throws Exception {
        int n = 0;
        // The iterator is advanced in the loop's update clause, so the body only counts.
        for (Iterator it = dob.getRows(T); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
