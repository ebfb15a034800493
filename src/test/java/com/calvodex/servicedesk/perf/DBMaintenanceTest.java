/*
 * Runs DBMaintenance's main in child JVMs configured through server.home, webserver.port,
 * sdp.reindexdb.type and sdp.vacuumdb.type, and judges each run by exit code and merged console
 * output. Rows that steer a run, in ServerStatus and TableDetails, are written over JDBC
 * beforehand, and after each test they are reset along with the corruption flag. One test instead
 * calls VacuumDatabase in this JVM while a second connection holds a lock, to reach the failure
 * path.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

/** DBMaintenance run as a user runs it: main in a JVM of its own, judged by exit code and console. */
class DBMaintenanceTest {

    /**
     * Passed on as server.home to every child, so it must be set for the test JVM.
     */
    private static final String HOME = System.getProperty("server.home");

    @BeforeAll
    static void initPersistence() throws Exception {
        PersistenceInitializer.initializeDB(HOME + File.separator + "conf");
        PersistenceInitializer.initializeMickey(true);
    }

    @AfterEach
    void restoreSeed() throws Exception {
        // Puts STATUS back to 3, the value under which the exit-0 runs proceed. Drops the row
        // added for a missing table and clears the corruption flag, whatever the test changed.
        exec("UPDATE ServerStatus SET STATUS = ?", 3);
        exec("DELETE FROM TableDetails WHERE TABLE_NAME = ?", "NoSuchTable");
        new DBMaintenance().setCorruptionstatus(false);
    }

    @Test
    void refusesWhileTheWebPortIsTaken() throws Exception {
        // Keeps a loopback port bound and passes it as the web port, so the child must find it
        // taken and exit 1 before any reindex starts.
        try (ServerSocket web = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String out = run(1, web.getLocalPort(), "FULLDB", "VA");
            assertTrue(out.contains("Server seems to be running. Please shutdown server"), out);
            assertFalse(out.contains("Going to Perform Reindex"), out);
        }
    }

    @ParameterizedTest
    @CsvSource({"6, migration failed", "7, start and stop the application", "2, start and stop the application", "5, server is running"})
    void refusesUnlessServerStatusIsDown(int status, String message) throws Exception {
        // Each status value must make the child exit 1 with its own message fragment, as paired in
        // the CSV, without reindexing.
        exec("UPDATE ServerStatus SET STATUS = ?", status);
        String out = run(1, freePort(), "FULLDB", "VA");
        assertTrue(out.contains(message), out);
        assertFalse(out.contains("Going to Perform Reindex"), out);
    }

    @Test
    void reindexesWholeDatabaseThenAnalyzesAndClearsCorruptionFlag() throws Exception {
        // Sets the flag first so the run must clear it, and samples globalconfig's vacuum_count so
        // a vacuum can be proven to have run.
        new DBMaintenance().setCorruptionstatus(true);
        long vacuums = vacuumCount();
        String out = run(0, freePort(), "FULLDB", "VA");
        assertTrue(out.contains("INFO: Reindexing completed") && out.contains("INFO: VACUUM ANALYZE Completed"), out);
        // FULLDB logs no per-table line, which tells it apart from TABLES.
        assertFalse(out.contains("Reindexing Table"), out);
        assertEquals("false", corruptionFlag());
        assertTrue(vacuumCount() > vacuums);
    }

    @Test
    void exitsWithFailureWhenATypeIsNotSet(@TempDir Path home) throws Exception {
        // A home holding only the database parameters file, with no sdp.reindexdb.type given, must
        // end in the exception message and exit 1.
        Files.copy(Path.of(HOME, "conf", "database_params.conf"), Files.createDirectories(home.resolve("conf")).resolve("database_params.conf"));
        String out = run(1, home.toString(), "-Dwebserver.port=" + freePort(), "-Dsdp.vacuumdb.type=VA");
        assertTrue(out.contains("Exception while performance maintenance activity"), out);
    }

    @Test
    void reindexesTableByTableThenVacuumsFull() throws Exception {
        String out = run(0, freePort(), "TABLES", "VF");
        // TABLES logs one line per table, so GlobalConfig and TableDetails must each appear.
        assertTrue(out.contains("INFO: Reindexing Table GlobalConfig") && out.contains("INFO: Reindexing Table TableDetails"), out);
        assertTrue(out.contains("INFO: Reindexing completed") && out.contains("INFO: VACUUM FULL Completed"), out);
    }

    @Test
    void reportsTablesThatFailToReindexAndStopsBeforeVacuum() throws Exception {
        // Registers a table that does not exist, so its reindex fails. The run must still reindex
        // real tables, list NoSuchTable on its own line, exit 1 and never reach the vacuum.
        exec("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (?, ?, ?, ?)", 1099, "NoSuchTable", true, 1099);
        String out = run(1, freePort(), "TABLES", "VA");
        assertTrue(out.contains("Reindexing Table ServerStatus") && out.contains("Reindex failed") && out.contains("\nNoSuchTable\n"), out);
        assertFalse(out.contains("Going to Perform VACUUM"), out);
    }

    @Test
    void failedVacuumSetsCorruptionFlag() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        Properties props = api.getDBAdapter().getDBProps();
        Properties timed = new Properties();
        timed.putAll(props);
        // Adds a PostgreSQL lock_timeout of 300 milliseconds as a connection option; the & assumes
        // the url already has a query string.
        timed.setProperty("url", props.getProperty("url") + "&options=-c%20lock_timeout=300");
        // This separate connection, with autocommit off, holds an ACCESS EXCLUSIVE lock on
        // ServerStatus until it closes. The full vacuum therefore times out instead of blocking.
        try (Connection locker = DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"))) {
            locker.setAutoCommit(false);
            locker.createStatement().execute("LOCK TABLE ServerStatus IN ACCESS EXCLUSIVE MODE");
            api.initialize(timed);
            // RelationalAPI now connects with the timeout, so the vacuum must report false.
            assertFalse(new DBMaintenance().VacuumDatabase("VF"));
        } finally {
            // The locker closes before this finally runs, which rolls back and releases the lock;
            // the original properties are then restored for later tests.
            api.initialize(props);
        }
        assertEquals("true", corruptionFlag());
    }

    private static String run(int exitCode, int webPort, String reindexType, String vacuumType) throws Exception {
        return run(exitCode, HOME, "-Dwebserver.port=" + webPort, "-Dsdp.reindexdb.type=" + reindexType, "-Dsdp.vacuumdb.type=" + vacuumType);
    }

    private static String run(int exitCode, String home, String... options) throws Exception {
        // Uses the test JVM's own java binary and class path, so the child loads the same classes.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home));
        cmd.addAll(List.of(options));
        cmd.add(DBMaintenance.class.getName());
        // stderr is merged into stdout and read to end of stream before waiting, so a full pipe
        // cannot stall the child. The wait is capped at 60 seconds, and every assertion message
        // carries the output.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(exitCode, process.exitValue(), out);
        return out;
    }

    private static int freePort() throws Exception {
        // Binds an ephemeral loopback port and closes it, returning a port that was free at that
        // moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String corruptionFlag() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("GlobalConfig"));
        // Reads PARAMVALUE of the IS_DB_CORRUPTED row in GlobalConfig, which the tests compare as
        // the strings true and false.
        query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DB_CORRUPTED", 0));
        return (String) DataAccessUtil.getInstance().get(query).getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    private static long vacuumCount() throws Exception {
        Connection connection = RelationalAPI.getInstance().getConnection();
        // The name is lowercase because PostgreSQL folds unquoted identifiers to lowercase; this
        // counter rises each time globalconfig is vacuumed.
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT vacuum_count FROM pg_stat_user_tables WHERE relname = 'globalconfig'")) {
            rs.next();
            return rs.getLong(1);
        } finally {
            RelationalAPI.getInstance().closeConnection(connection);
        }
    }

    /**
     * Binds params to placeholders from index 1 and hands the connection back through
     * closeConnection in finally, even if the statement fails.
     */
    private static void exec(String sql, Object... params) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            api.closeConnection(connection);
        }
    }
}
