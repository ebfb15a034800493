/*
 * Runs ConfigurePerformance the way a web request would reach it, through SDStartFilter with the
 * servlet's service method as the filter chain, and checks both the JSON reply and the rows the
 * servlet leaves in the database. Each test builds its request and response with proxies, and call
 * parses whatever the servlet wrote. Before every test the current StabilityGlobalConfig and
 * TaskSchedule values and the highest audit id are captured. After every test those values are
 * written back and newer audit rows are deleted, so tests may change settings freely and in any
 * order. The query and execute helpers read and write the tables directly over RelationalAPI
 * connections.
 */
package com.calvodex.servicedesk.perf.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.server.SDStartFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The performance settings jobs, through the start filter and the servlet as web.xml joins them. */
class ConfigurePerformanceTest {

    /**
     * Static and initialised once in start, so every test of the class shares one initialised
     * filter.
     */
    private static final SDStartFilter FILTER = new SDStartFilter();
    private final ConfigurePerformance servlet = new ConfigurePerformance();
    /**
     * Each entry is the tail of an UPDATE statement followed by its bind values in placeholder
     * order; restoreSettings adds the "UPDATE " prefix.
     */
    private final List<String[]> saved = new ArrayList<>();
    /**
     * Highest AUDIT_ID before the test, or 0 when the table is empty, so that restore deletes only
     * the audit rows the test produced.
     */
    private long lastAuditId;

    @BeforeAll
    static void start() throws Exception {
        // Called with no FilterConfig, before any test.
        FILTER.init(null);
    }

    @BeforeEach
    void keepSettings() throws Exception {
        // Row indices 2, 0, 1 put value, category and parameter in the order of the three
        // placeholders, which differs from the SELECT order.
        for (List<Object> row : query("SELECT CATEGORY, PARAMETER, PARAMVALUE FROM StabilityGlobalConfig")) {
            saved.add(new String[]{"StabilityGlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER = ?", (String) row.get(2), (String) row.get(0), (String) row.get(1)});
        }
        for (List<Object> row : query("SELECT TASK_NAME, FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, STATUS FROM TaskSchedule")) {
            // TASK_NAME is selected first but bound last because it belongs to the WHERE clause;
            // str keeps SQL nulls as null instead of the text "null".
            saved.add(new String[]{"TaskSchedule SET FREQUENCY = ?, TIME_OF_DAY = ?, DAY_OF_WEEK = ?, STATUS = ? WHERE TASK_NAME = ?", str(row.get(1)), str(row.get(2)), str(row.get(3)), str(row.get(4)), str(row.get(0))});
        }
        // COALESCE turns an empty table into 0 instead of null, and casting to Number accepts
        // whatever numeric type the driver returns.
        lastAuditId = ((Number) query("SELECT COALESCE(MAX(AUDIT_ID), 0) FROM AdminAuditHistory").get(0).get(0)).longValue();
    }

    @AfterEach
    void restoreSettings() throws Exception {
        for (String[] update : saved) {
            String[] params = new String[update.length - 1];
            System.arraycopy(update, 1, params, 0, params.length);
            // The cast hands params over as the varargs array itself, so each string binds to its
            // own placeholder.
            execute("UPDATE " + update[0], (Object[]) params);
        }
        execute("DELETE FROM AdminAuditHistory WHERE AUDIT_ID > ?", lastAuditId);
    }

    @Test
    void getAnswersTheSettingsWithTheSelectedUsersAndRoles() throws Exception {
        // With OrgRoleId set to 1, the reply lists the configured user first and the role SDAdmin
        // second, which is the order checked below.
        execute("UPDATE StabilityGlobalConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'OrgRoleId'");
        JSONObject reply = call("GET", null);
        assertEquals("success", reply.getString("status"));
        assertEquals("getSettings", reply.getString("operation"));
        JSONObject general = reply.getJSONObject("GeneralPerformanceSettings");
        // Compared as text because the stored PARAMVALUE is a string while the reply carries the
        // threshold as a number.
        assertEquals(setting("DiskSizeThreshold"), String.valueOf(general.getInt("diskspaceThreshold")));
        JSONArray selected = general.getJSONArray("selectedRoleOrUser");
        assertEquals("administrator", selected.getJSONObject(0).getString("text"));
        assertEquals("administrator@localhost", selected.getJSONObject(0).getString("email_id"));
        assertEquals("SDAdmin", selected.getJSONObject(1).getString("text"));
        assertEquals("userrole", selected.getJSONObject(1).getString("type"));
    }

    @Test
    void generalSettingsAreStoredAndRecipientsSplitByType() throws Exception {
        // Four recipients go in: users 1 and 2, role 1, and one of type 'other'. Only three come
        // back in the reply, the users are stored as "1,2" and the role as "1", and the 'other'
        // entry is stored nowhere.
        JSONObject reply = call("POST", general("[{id:1,type:'User',text:'a'},{id:2,type:'User',text:'t'},{id:1,type:'userrole',text:'SDAdmin'},{id:9,type:'other',text:'x'}]").toString());
        assertEquals("success", reply.getString("status"));
        assertEquals("configure_GeneralPerformanceSettings", reply.getString("operation"));
        JSONObject general = reply.getJSONObject("GeneralPerformanceSettings");
        assertEquals(77, general.getInt("cpuThreshold"));
        assertEquals(33, general.getInt("memoryThreshold"));
        assertTrue(general.getBoolean("isPerformanceEmailEnabled"));
        assertEquals(3, general.getJSONArray("selectedRoleOrUser").length());
        assertEquals("12", setting("DiskSizeThreshold"));
        assertEquals("1,2", setting("UserId"));
        assertEquals("1", setting("OrgRoleId"));

        // An empty recipient list stores -1 for both users and roles.
        call("POST", general("[]").toString());
        assertEquals("-1", setting("UserId"));
        assertEquals("-1", setting("OrgRoleId"));
    }

    @Test
    void onlyGuestAccountManagerAndPointOfContactRolesAreRefused() throws Exception {
        // A role and a user together pass validation with no exception.
        JSONObject settings = new JSONObject().put("selectedRoleOrUser", new JSONArray("[{id:1,type:'userrole',text:'SDAdmin'},{id:5,type:'User',text:'u'}]"));
        servlet.validatePerformanceSettings(settings);
        for (String role : new String[]{"SDGuest", "SDAccountManager", "SDPointOfContact"}) {
            // The id stays 3 for all three cases, so only the role text differs between them.
            settings.put("selectedRoleOrUser", new JSONArray().put(new JSONObject().put("id", 3).put("type", "userrole").put("text", role)));
            Exception e = assertThrows(Exception.class, () -> servlet.validatePerformanceSettings(settings));
            assertEquals("Invalid User role provided.", e.getMessage());
        }
    }

    @Test
    void reportLimitsAreStoredAndZeroShownAsDash() throws Exception {
        // Zero limits come back as "-" in the reply, and the other values come back as strings, as
        // in descRowsLimit 500 becoming "500".
        JSONObject limits = new JSONObject("{descRowsLimit:500,udfCharRowsLimit:400,descCharactersSizeLimit:0,maxRowsLimit:9000,maxReportUsers:7,reportTimeOut:60,maxWorkstation:0,criteriaValuesLimit:25}");
        JSONObject reply = call("POST", new JSONObject().put("operation", "configure_ReportsStabilitySettings").put("reportsSettings", limits).toString());
        assertEquals("success", reply.getString("status"));
        JSONObject reports = reply.getJSONObject("reportsSettings");
        assertEquals("500", reports.getString("descRowsLimit"));
        assertEquals("-", reports.getString("maxWorkstation"));
        assertEquals("-", reports.getString("descCharactersSizeLimit"));
        assertEquals("25", reports.getString("criteriaValuesLimit"));
        assertEquals("9000", setting("maxRowsLimit"));

        // The same request without reportTimeOut fails with the parse reason, so that key must be
        // present.
        limits.remove("reportTimeOut");
        reply = call("POST", new JSONObject().put("operation", "configure_ReportsStabilitySettings").put("reportsSettings", limits).toString());
        assertEquals("failed", reply.getString("status"));
        assertEquals("error while parsing input_data", reply.getString("reason"));
    }

    @Test
    void bannersAreSwitchedOff() throws Exception {
        // Each disable operation stores the text "false" in its own banner flag.
        assertEquals("success", call("POST", "{operation:'disable_UpdateDBStatisticsBanner'}").getString("status"));
        assertEquals("false", setting("ShowUpdateDBStatisticsBanner"));
        assertEquals("success", call("POST", "{operation:'disable_AntiVirusCustomizationBanner'}").getString("status"));
        assertEquals("false", setting("ShowAntiVirusBanner"));
    }

    @Test
    void unknownOperationAnswersSettingsAndMalformedInputFails() throws Exception {
        // An unknown operation is answered with the getSettings reply rather than a failure, while
        // truncated JSON fails with the parse reason.
        assertEquals("getSettings", call("POST", "{operation:'nothing'}").getString("operation"));
        JSONObject reply = call("POST", "{operation:");
        assertEquals("failed", reply.getString("status"));
        assertEquals("error while parsing input_data", reply.getString("reason"));
    }

    @Test
    void mssqlSchedulesWeeklyAndDailyAndDisableSuspends(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // Gives the servlet a SQL Server JDBC URL under a temporary server.home.
        Files.writeString(home.resolve("conf/database_params.conf"), "url=jdbc:sqlserver://localhost:1433;databaseName=servicedesk\n");
        // The real server.home is kept and put back in finally, so later tests see it even when an
        // assertion fails.
        String serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        try {
            // Worked example: hour 2 and minutes 30 are stored as 2 * 60 + 30 = 150, so weekly on
            // day 3 gives "weekly:150:3" and a task row of weekly, 150, 3, SCHEDULED.
            JSONObject settings = general("[]").getJSONObject("GeneralPerformanceSettings")
                    .put("enableType", "enable").put("scheduleFrequency", "weekly").put("scheduleHour", 2).put("scheduleMinutes", 30).put("weekDay", 3).put("databaseLogFileSizeThreshold", 20);
            servlet.configureGeneralPerformance(settings);
            assertEquals("weekly:150:3", setting("Schedule"));
            assertEquals(List.of("weekly", 150L, 3, "SCHEDULED"), task());
            assertEquals("20", setting("LogFileSizeThreshold"));

            // Daily drops the day: the setting becomes "daily:150" and DAY_OF_WEEK becomes -1.
            servlet.configureGeneralPerformance(settings.put("scheduleFrequency", "daily"));
            assertEquals("daily:150", setting("Schedule"));
            assertEquals(List.of("daily", 150L, -1, "SCHEDULED"), task());

            // Disabling sets MSSQL to "OFF" and the task status to SUSPENDED.
            servlet.configureGeneralPerformance(settings.put("enableType", "disable"));
            assertEquals("OFF", setting("MSSQL"));
            assertEquals("SUSPENDED", task().get(3));
            // The three calls leave three audit rows in call order: two schedule changes, then the
            // MSSQL switch.
            assertEquals(List.of("UpdateDBStatistics_Schedule", "UpdateDBStatistics_Schedule", "UpdateDBStatistics_MSSQL"),
                    query("SELECT FIELD_NAME FROM AdminAuditHistory WHERE AUDIT_ID > ? ORDER BY AUDIT_ID", lastAuditId).stream().map(r -> r.get(0)).toList());
        } finally {
            System.setProperty("server.home", serverHome);
        }
    }

    /**
     * Builds a configure_GeneralPerformanceSettings request with thresholds 12, 77 and 33, email
     * on, and the recipients parsed from the given JSON text.
     */
    private static JSONObject general(String selected) {
        return new JSONObject().put("operation", "configure_GeneralPerformanceSettings").put("GeneralPerformanceSettings",
                new JSONObject().put("diskspaceThreshold", 12).put("cpuThreshold", 77).put("memoryThreshold", 33)
                        .put("isPerformanceEmailEnabled", true).put("selectedRoleOrUser", new JSONArray(selected)));
    }

    private JSONObject call(String method, String inputData) throws Exception {
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // getParameter answers inputData whatever parameter name is asked for, and every method
        // without a case returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    case "getParameter" -> inputData;
                    case "getRemoteUser" -> "administrator";
                    case "getServerPort" -> 80;
                    default -> null;
                });
        // The response supplies only its writer, so everything the servlet reports reaches body.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (p, m, a) -> "getWriter".equals(m.getName()) ? writer : null);
        // servlet::service serves as the FilterChain, so the filter's call to the chain runs the
        // servlet with the same proxies.
        FILTER.doFilter(request, response, servlet::service);
        // Flushed before body is read, so the whole reply is parsed.
        writer.flush();
        return new JSONObject(body.toString());
    }

    private static String setting(String parameter) throws Exception {
        // Takes the first row matching the parameter name whatever its category; a missing
        // parameter throws IndexOutOfBoundsException.
        return (String) query("SELECT PARAMVALUE FROM StabilityGlobalConfig WHERE PARAMETER = ?", parameter).get(0).get(0);
    }

    private static List<Object> task() throws Exception {
        // Returns frequency, time of day, day of week and status, in that order, for the
        // UpdateDBStatisticsTemplate task.
        return query("SELECT FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, STATUS FROM TaskSchedule WHERE TASK_NAME = 'UpdateDBStatisticsTemplate'").get(0);
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Binds params to placeholders 1, 2 and so on in order, and returns every row as a list of
     * column values; try-with-resources closes the statement and connection, and with them the
     * result set.
     */
    private static List<List<Object>> query(String sql, Object... params) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Same binding as query, for statements that return no rows.
     */
    private static void execute(String sql, Object... params) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
