/*
 * Serves the performance and stability settings screen over HTTP as JSON, reading and writing rows
 * of the StabilityGlobalConfig table, each picked out by its CATEGORY and PARAMETER columns. GET
 * returns the current settings as built by getJSONForSettings. PUT is routed to POST, which parses
 * the input_data request parameter, dispatches on its operation field to one save routine, and
 * then answers with the settings read back from the database, so the client sees what was stored.
 * General settings are saved through SDTxHandler.runInTransaction, after a recipient check that
 * runs only on MSP licenses. Report limits go to ReportStabilityUtil, and each banner operation
 * clears one flag row.
 */
package com.calvodex.servicedesk.perf.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state, only two constants, so one servlet instance can serve concurrent
 * requests; all settings live in StabilityGlobalConfig rows read through DataAccessUtil and
 * StabilityGlobalConfigUtil.
 */
public class ConfigurePerformance extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ConfigurePerformance.class.getName());
    /**
     * Module name recorded in the admin audit entry when UpdateDBStatistics rows change; it is
     * paired with entityId 1, so every edit is filed against a single settings record.
     */
    private static final String ENTITY = "PerformanceSettings";

    /**
     * Returns the full settings document and reads nothing from the request. getJSONForSettings
     * writes into responseJson in place before it can throw, so a failed reply may still carry
     * keys such as reportsSettings next to status failed.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        JSONObject responseJson = new JSONObject();
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        try {
            // getJSONForSettings fills and returns the same object, so this reassignment leaves
            // responseJson pointing at the object it already held.
            responseJson = getJSONForSettings(responseJson);
            responseJson.put("operation", "getSettings");
            responseJson.put("status", "success");
            out.print(responseJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + e);
            try {
                responseJson.put("operation", "getSettings");
                responseJson.put("status", "failed");
                out.print(responseJson);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + ex);
                ex.printStackTrace();
            }
        }
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        /* put call is same as post. */
        doPost(request, response);
    }

    /**
     * Dispatches on the operation named in the input_data JSON. Malformed JSON or a missing
     * operation key raises JSONException and yields a failed reply with a parse reason; any other
     * failure in the chosen save yields failed with operation saveSettings. An unknown operation
     * falls back to doGet, so the caller still receives the current settings.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        JSONObject responseJSON = new JSONObject();
        String operation = null;

        try {
            // requestJSON is never reassigned, which is what lets the anonymous Transaction below
            // read it.
            JSONObject requestJSON = new JSONObject(request.getParameter("input_data"));
            operation = requestJSON.getString("operation");
            if (operation.equals("configure_GeneralPerformanceSettings")) {
                // The recipient check runs before the transaction starts, so an invalid user or
                // role aborts the request before any row is touched.
                if(ServiceDeskUtil.isMSPLicense()) {
                    validatePerformanceSettings(requestJSON.getJSONObject("GeneralPerformanceSettings"));
                }
            // configureGeneralPerformance issues many separate fetch-and-update steps plus task
            // scheduling; it runs inside the SDTxHandler transaction wrapper instead of being
            // called directly.
            SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                @Override
                public void execute() throws Exception {
                    configureGeneralPerformance(requestJSON.getJSONObject("GeneralPerformanceSettings"));
                }
            });
                // Only the two configure branches echo their operation name; the banner operations
                // reply without an operation key.
                responseJSON.put("operation", "configure_GeneralPerformanceSettings");
            }
            else if(operation.equals("configure_ReportsStabilitySettings")){
                // Report settings are saved directly, outside the transaction wrapper used for the
                // general settings.
                configureResportStabilitySettings(requestJSON.getJSONObject("reportsSettings"));
                responseJSON.put("operation","configure_ReportsStabilitySettings");
            }
            else if(operation.equals("disable_UpdateDBStatisticsBanner")){
                // Both banner operations fall through to the shared success path below, so their
                // reply is also the full settings document.
                disableUpdateDBStatisticsBanner();
            }
            else if(operation.equals("disable_AntiVirusCustomizationBanner")) {
                disableAntiVirusCustomizationBanner();
            }
            else{
                // The early return keeps the success block below from printing a second JSON body
                // after doGet has already written its own.
                doGet(request,response);
                return;
            }
            // Re-reading after the save returns the stored values and their display forms, such as
            // a stored 0 shown as -, rather than echoing the input back.
            responseJSON = getJSONForSettings(responseJSON);
            responseJSON.put("status", "success");
            out.print(responseJSON);
        } catch (JSONException ex) {
            // Also reached when a save method throws JSONException for valid JSON with a missing
            // key, for example getInt in configureResportStabilitySettings, so the parse reason
            // can appear even though input_data itself parsed.
            LOGGER.log(Level.SEVERE, "Exception while parsing input data JSON" + ex);
            try {
                responseJSON.put("status", "failed");
                responseJSON.put("reason", "error while parsing input_data");
                out.print(responseJSON);
            } catch (Exception excep) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + excep);
                excep.printStackTrace();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving Performace settings" + ex);
            ex.printStackTrace();
            try {
                responseJSON.put("status", "failed");
                // The operation reported here is always saveSettings, whichever operation was
                // requested.
                responseJSON.put("operation", "saveSettings");
                out.print(responseJSON);
            } catch (Exception excep) {
                LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + excep);
                excep.printStackTrace();
            }
        }
    }

    /**
     * Sets PARAMVALUE to the string false on the Banner / ShowAntiVirusBanner row with one UPDATE
     * and no prior read, so calling it repeatedly leaves the same result.
     */
    private void disableAntiVirusCustomizationBanner() throws Exception {
        UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", Criteria.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowAntiVirusBanner", Criteria.EQUAL));
        up.setCriteria(criteria);
        up.setUpdateColumn("PARAMVALUE", "false");
        ResourcesUtil.getInstance().update(up);
    }

    /**
     * Same shape as the anti-virus banner method, aimed at the ShowUpdateDBStatisticsBanner row of
     * the Banner category.
     */
    private void disableUpdateDBStatisticsBanner() throws Exception {
        UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", Criteria.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowUpdateDBStatisticsBanner", Criteria.EQUAL));
        up.setCriteria(criteria);
        up.setUpdateColumn("PARAMVALUE", "false");
        ResourcesUtil.getInstance().update(up);
    }

    /**
     * Reads the report limits from the client JSON and passes them to ReportStabilityUtil in its
     * positional order, which differs from the order they are read: maxRowsLimit goes third and
     * descCharactersSizeLimit last. The method is static and uses no instance state. A missing key
     * throws JSONException before setConfiguration is reached, so nothing is saved in that case.
     */
    public static void configureResportStabilitySettings(JSONObject settingsJSON) throws Exception {
        Integer descRowsLimit = null;
        Integer udfCharRowsLimit = null;
        Integer descCharactersSizeLimit = null;
        // On asset builds these three keys are not read at all and null is passed for them, so the
        // client may omit them there; on other builds all three are required.
        if(!(ServiceDeskUtil.getInstance().isAssetBuild())) {
            descRowsLimit = settingsJSON.getInt("descRowsLimit");
            udfCharRowsLimit = settingsJSON.getInt("udfCharRowsLimit");
            descCharactersSizeLimit = settingsJSON.getInt("descCharactersSizeLimit");
        }
        Integer maxRowsLimit = settingsJSON.getInt("maxRowsLimit");
        Integer maxReportUsers = settingsJSON.getInt("maxReportUsers");
        Integer reportTimeOut = settingsJSON.getInt("reportTimeOut");
        Integer maxWorkstation = settingsJSON.getInt("maxWorkstation");
        Integer criteriaValuesLimit = settingsJSON.getInt("criteriaValuesLimit");

        // All arguments are Integers, so swapping two of them still compiles; keep this order
        // aligned with the parameter order of setConfiguration.
        ReportStabilityUtil.getInstance().setConfiguration(descRowsLimit, udfCharRowsLimit, maxRowsLimit, maxReportUsers, reportTimeOut, maxWorkstation, criteriaValuesLimit, descCharactersSizeLimit);
        LOGGER.log(Level.INFO, "Report Stability settings configured successfully");
    }

    /**
     * Saves the general tab in two phases. First, except on Postgres, it syncs the
     * UpdateDBStatistics enable flag and schedule rows in one DataObject, reschedules the
     * statistics task, and writes and audits those rows only if one of them changed. Then it
     * overwrites the log-file (MSSQL only), disk, CPU, email-enabled, memory and recipient rows
     * one by one, each with its own fetch and update, without change detection or audit.
     */
    public void configureGeneralPerformance(JSONObject settingsJSON) throws Exception {
        String scheduleFormat = null;
        boolean rowModified = false;
        // -1 marks a value not taken from the input; dayOfWeek stays -1 for daily schedules and is
        // passed to the scheduler as -1.
        int hour = -1;
        int minutes = -1;
        int dayOfWeek = -1;
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        String dbServer = ConnectionUtil.getActiveDBServer();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        // One fetch of every UpdateDBStatistics row serves the flag and schedule lookups below;
        // those rows are changed in memory and written together by the single update under
        // rowModified.
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", Criteria.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);

        // Maps the lower-case server names to the PARAMETER values Postgres and MSSQL used by the
        // UpdateDBStatistics rows; any other name is used unchanged as the PARAMETER value.
        if (dbServer.equals("postgres")) {
            dbServer="Postgres";
        } else if (dbServer.equals("mssql")) {
            dbServer="MSSQL";
        }

        // On Postgres this whole statistics block is skipped, so the enable flag and schedule sent
        // by the client are not stored, no task is rescheduled and nothing is audited.
        if (!dbServer.equalsIgnoreCase("postgres")) {
            // A disable stores OFF and suspends the UpdateDBStatisticsTemplate task only when the
            // stored value is not already OFF, so repeating a disable neither suspends again nor
            // adds an audit diff.
            if (settingsJSON.getString("enableType").equals("disable")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), dbServer, Criteria.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", Criteria.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                // Case-insensitive, so a stored off counts as already disabled.
                if (!value.equalsIgnoreCase("OFF")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "OFF");
                    dataObject.updateRow(row);
                    rowModified = true;
                    // The audit field name joins category and server; switching MSSQL from ON to
                    // OFF records UpdateDBStatistics_MSSQL with old value ON and new value OFF.
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + dbServer, value, "OFF"));
                    AdminUtil.getInstance().suspendTask("UpdateDBStatisticsTemplate");
                }
            } else if (settingsJSON.getString("enableType").equals("enable") && dbServer.equals("Postgres")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), dbServer, Criteria.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", Criteria.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equalsIgnoreCase("VA")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "VA");
                    dataObject.updateRow(row);
                    rowModified = true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + dbServer, value, "VA"));
                }
            } else if (settingsJSON.getString("enableType").equals("enable") && dbServer.equals("MSSQL")) {
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), dbServer, Criteria.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", Criteria.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                if (!value.equalsIgnoreCase("ON")) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", "ON");
                    dataObject.updateRow(row);
                    rowModified = true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + dbServer, value, "ON"));
                }
            }
            // Any enableType other than disable, including an unrecognised one, reaches this
            // schedule step, which requires scheduleHour, scheduleMinutes and scheduleFrequency in
            // the input.
            if (!(settingsJSON.getString("enableType").equalsIgnoreCase("disable"))) {
                hour = settingsJSON.getInt("scheduleHour");
                minutes = settingsJSON.getInt("scheduleMinutes");
                // The time is stored as minutes after midnight: hour 2 and minutes 30 give 150, so
                // a weekly schedule with weekDay 3 becomes weekly:150:3 and a daily one becomes
                // daily:150.
                String timeOfDay = (hour * 60 + minutes) + "";

                // The frequency is stored exactly as sent, case included; equalsIgnoreCase below
                // only decides which format to build.
                String scheduleFrequency = settingsJSON.getString("scheduleFrequency");
                if (scheduleFrequency.equalsIgnoreCase("weekly")) {
                    dayOfWeek = settingsJSON.getInt("weekDay");
                    scheduleFormat = scheduleFrequency + ":" + timeOfDay + ":" + dayOfWeek;
                } else if (scheduleFrequency.equalsIgnoreCase("daily")) {
                    scheduleFormat = scheduleFrequency + ":" + timeOfDay;
                }
                Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "Schedule", Criteria.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", Criteria.EQUAL));
                String value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
                // A case-sensitive compare, so weekly:150:3 and Weekly:150:3 count as a change and
                // produce an audit diff.
                if (!value.equals(scheduleFormat)) {
                    Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
                    row.set("PARAMVALUE", scheduleFormat);
                    dataObject.updateRow(row);
                    rowModified = true;
                    fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_Schedule", value, scheduleFormat));
                }
                // The task is rescheduled on every save that is not a disable, even when the
                // stored schedule is unchanged, and before the changed rows are written.
                PerformanceUtil.scheduleUpdateDBStatisticsTask(scheduleFrequency, Long.valueOf(timeOfDay), dayOfWeek);
            }
            // Rows are written and audited only when a flag or schedule row changed; the threshold
            // and recipient updates further down never set rowModified.
            if (rowModified) {
                paramMap.put("module", ENTITY);
                paramMap.put("operation", "edit");
                paramMap.put("entityId", 1L);
                ResourcesUtil.getInstance().update(dataObject);
                try {
                    // The isCommonNotification thread-local flag is raised only around the audit
                    // call; the finally block resets it to false even when auditing throws, so
                    // later work on the same thread does not inherit it.
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                }catch(Exception ex){
                    throw ex;
                }finally {
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
                }

                LOGGER.log(Level.INFO, "UpdateDBStatistics settings configured successfully");
            }
        }
        // A fresh query object is reused for each step below; only its criteria change, and each
        // step fetches, sets and updates one row on its own.
        sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));

        // dbServer was rewritten to "MSSQL" above, so only a case-insensitive compare matches
        // here; getJSONForSettings tests the raw lower-case name instead.
        if(dbServer.equalsIgnoreCase("mssql")) {
            // Only on MSSQL is databaseLogFileSizeThreshold read from the input, so clients on
            // other servers may omit it.
            Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "LogFileSizeThreshold", Criteria.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "LogFileSizeNotification", Criteria.EQUAL));
            sq.setCriteria(criteria);
            dataObject = DataAccessUtil.getInstance().get(sq);
            Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
            row.set("PARAMVALUE", settingsJSON.getInt("databaseLogFileSizeThreshold"));
            dataObject.updateRow(row);
            ResourcesUtil.getInstance().update(dataObject);
        }
        // The disk, CPU, email-enabled and memory keys are required on every server; a missing one
        // throws JSONException after earlier rows were already updated, so whether those updates
        // persist depends on the transaction opened in doPost.
        Criteria fileSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"),"DiskSpaceNotification",Criteria.EQUAL);
        fileSizeCriteria = fileSizeCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "DiskSizeThreshold", Criteria.EQUAL));
        sq.setCriteria(fileSizeCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        Row row = dataObject.getRow("StabilityGlobalConfig", fileSizeCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("diskspaceThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        Criteria cpuThresholdCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceMonitor", Criteria.EQUAL);
        cpuThresholdCriteria = cpuThresholdCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "CPULimit", Criteria.EQUAL));
        sq.setCriteria(cpuThresholdCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", cpuThresholdCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("cpuThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        Criteria performanceNotificationCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", Criteria.EQUAL);
        performanceNotificationCriteria = performanceNotificationCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ISENABLED", Criteria.EQUAL));
        sq.setCriteria(performanceNotificationCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", performanceNotificationCriteria);
        // Stored from the boolean sent by the client; getJSONForSettings turns it back with
        // Boolean.parseBoolean, so any other stored text reads back as false.
        row.set("PARAMVALUE", settingsJSON.getBoolean("isPerformanceEmailEnabled"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        Criteria memoryThresholdCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceMonitor", Criteria.EQUAL);
        memoryThresholdCriteria = memoryThresholdCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "FreeMemoryLimit", Criteria.EQUAL));
        sq.setCriteria(memoryThresholdCriteria);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", memoryThresholdCriteria);
        row.set("PARAMVALUE", settingsJSON.getInt("memoryThreshold"));
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        // Splits the selected entries by type into two comma-separated id lists: entries for User
        // 5, userrole 9 and User 7 give userIds 5,7 and userRoleIds 9. Entries of any other type
        // are dropped without error.
        JSONArray selectedRoleOrUser = settingsJSON.getJSONArray("selectedRoleOrUser");
        // "-1" stands for an empty id list
        String userIds = "-1";
        String userRoleIds = "-1";
        int length = selectedRoleOrUser.length();
        for (int i = 0; i < length; i++) {
            JSONObject selectedData = selectedRoleOrUser.getJSONObject(i);
            // org.json getInt also parses numeric strings, so an id sent as "5" is accepted the
            // same as 5.
            int id = selectedData.getInt("id");
            String type = selectedData.getString("type");

            if (type.equals("User")) {
                // The sentinel is replaced by the first id rather than appended to, so a list
                // never mixes -1 with real ids.
                if (userIds.equals("-1")) {
                    userIds = String.valueOf(id);
                } else {
                    userIds = userIds + "," + id;
                }
            } else if (type.equals("userrole")) {
                if (userRoleIds.equals("-1")) {
                    userRoleIds = String.valueOf(id);
                } else {
                    userRoleIds = userRoleIds + "," + id;
                }
            }
        }

        // Both recipient rows are rewritten on every save, so an empty selectedRoleOrUser array
        // stores -1 in each and clears the recipients.
        Criteria emailCriteriaforUser = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", Criteria.EQUAL);
        emailCriteriaforUser = emailCriteriaforUser.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "UserId", Criteria.EQUAL));
        sq.setCriteria(emailCriteriaforUser);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", emailCriteriaforUser);
        row.set("PARAMVALUE", userIds);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);

        Criteria emailCriteriafororgRoleId = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceEmailNotification", Criteria.EQUAL);
        emailCriteriafororgRoleId = emailCriteriafororgRoleId.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "OrgRoleId", Criteria.EQUAL));
        sq.setCriteria(emailCriteriafororgRoleId);
        dataObject = DataAccessUtil.getInstance().get(sq);
        row = dataObject.getRow("StabilityGlobalConfig", emailCriteriafororgRoleId);
        row.set("PARAMVALUE", userRoleIds);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
    }


    /**
     * Adds reportsSettings and GeneralPerformanceSettings to the given object in place and returns
     * that same object. Report limits, the MSSQL flag and the schedule come from one bulk read of
     * several categories; the disk and log-file thresholds are then looked up in the same
     * DataObject. CPU, memory, the email flag and the recipients come from
     * StabilityGlobalConfigUtil, and each recipient id is resolved to a display entry.
     */
    private JSONObject getJSONForSettings(JSONObject settingsJSON) throws Exception {

        String dbServer = ConnectionUtil.getActiveDBServer();
        JSONObject generalSettingsJSON = new JSONObject();
        JSONObject reportsJSON = new JSONObject();
        // Schedule fields stay -1 when the stored schedule does not split into two or three parts,
        // and weekday stays -1 for a daily schedule.
        int logFileSizeNotification = -1;
        int diskSpaceNotification = -1;
        int cpuThreshold = -1;
        int memoryThreshold = -1;
        int timeOfDay = -1;
        int weekday = -1;
        int hour = -1;
        int minutes = -1;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        // PerformanceMonitor and PerformanceEmailNotification are not in this list; their values
        // come from StabilityGlobalConfigUtil further down.
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[]{"ReportUsers", "ReportRows", "ReportTime", "ReportRows", "AuditReport", "UpdateDBStatistics", "LogFileSizeNotification", "DiskSpaceNotification", "Reports"}, Criteria.IN));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        Row rowObj = null;

        // Parameter names are matched case-insensitively; rows not matched here, such as the disk
        // and log-file thresholds, are read from the same DataObject after the loop.
        Iterator it = dataObject.getRows("StabilityGlobalConfig");
        while (it.hasNext()) {
            rowObj = (Row) it.next();
            String paramName = (String) rowObj.get("PARAMETER");
            String paramValue = (String) rowObj.get("PARAMVALUE");

            if (paramName.equalsIgnoreCase("maxReportUsers")) {
                reportsJSON.put("maxReportUsers", paramValue);
            } else if (paramName.equalsIgnoreCase("maxRowsLimit")) {
                reportsJSON.put("maxRowsLimit", paramValue);
            } else if (paramName.equalsIgnoreCase("reportTimeOut")) {
                reportsJSON.put("reportTimeOut", paramValue);
            } else if (paramName.equalsIgnoreCase("maxWorkstation")) {
                // A stored 0 is shown as - for maxWorkstation, criteriaValuesLimit and
                // descCharactersSizeLimit; the other limits are passed through as the stored
                // strings.
                reportsJSON.put("maxWorkstation",  "0".equals(paramValue) ? "-" : paramValue);
            } else if (paramName.equalsIgnoreCase("upperRowsLimit")) {
                // The stored upperRowsLimit parameter is published under descRowsLimit, the key
                // the save path reads it back from.
                reportsJSON.put("descRowsLimit", paramValue);
            } else if (paramName.equalsIgnoreCase("udfCharRowsLimit")) {
                reportsJSON.put("udfCharRowsLimit", paramValue);
            } else if (paramName.equalsIgnoreCase("criteriaValuesLimit")) {
                reportsJSON.put("criteriaValuesLimit", "0".equals(paramValue) ? "-" : paramValue);
            } else if (paramName.equalsIgnoreCase("descCharactersSizeLimit")) {
                reportsJSON.put("descCharactersSizeLimit",  "0".equals(paramValue) ? "-" : paramValue);
            }
            else if (paramName.equalsIgnoreCase("MSSQL") && dbServer.equalsIgnoreCase("mssql")) {
                if (paramValue.equalsIgnoreCase("ON")) {
                    generalSettingsJSON.put("enableType", "enable");
                } else {
                    generalSettingsJSON.put("enableType", "disable");
                }
            } else if (paramName.equalsIgnoreCase("Schedule") && !dbServer.equalsIgnoreCase("postgres")) {
                // stored as frequency:minutesOfDay[:weekDay]
                String[] schedule = paramValue.split(":");
                // Two- or three-part values are parsed: daily:150 gives hour 2 and minutes 30, and
                // weekly:150:3 also sets weekday 3. Other shapes still report their first part as
                // the frequency, with hour, minutes and weekday left at -1.
                if(schedule.length>1 && schedule.length<4) {
                    timeOfDay = Integer.parseInt(schedule[1]);
                    hour = timeOfDay / 60;
                    minutes = timeOfDay % 60;
                    if (schedule[0].equalsIgnoreCase("weekly")) {
                        weekday = Integer.parseInt(schedule[2]);
                    }
                }
                generalSettingsJSON.put("scheduleFrequency", schedule[0]);
                generalSettingsJSON.put("scheduleHour", hour);
                generalSettingsJSON.put("scheduleMinutes", minutes);
                generalSettingsJSON.put("weekDay", weekday);
            }
        }

        if (dbServer.equals("mssql")) {
            // The LogFileSizeThreshold row is matched by PARAMETER alone among the rows already
            // loaded above.
            Criteria logFileSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "LogFileSizeThreshold", Criteria.EQUAL);
            logFileSizeNotification = Integer.parseInt((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", logFileSizeCriteria));
            generalSettingsJSON.put("databaseLogFileSizeThreshold", logFileSizeNotification);
        }
        Criteria diskSpaceSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "DiskSizeThreshold", Criteria.EQUAL);
        // DiskSizeThreshold must be among the loaded rows and hold an integer string, because the
        // value is parsed without a fallback.
        diskSpaceNotification = Integer.parseInt((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", diskSpaceSizeCriteria));
        generalSettingsJSON.put("diskspaceThreshold", diskSpaceNotification);

        // CPU and memory limits are read through the FromCache getter, while the email flag and
        // recipient lists use getStabilityConfigValue.
        cpuThreshold = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("CPULimit", "PerformanceMonitor"));
        generalSettingsJSON.put("cpuThreshold", cpuThreshold);

        boolean isPerformanceEmailEnabled = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "PerformanceEmailNotification"));
        generalSettingsJSON.put("isPerformanceEmailEnabled", isPerformanceEmailEnabled);

        memoryThreshold = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("FreeMemoryLimit", "PerformanceMonitor"));
        generalSettingsJSON.put("memoryThreshold", memoryThreshold);

        // reportsSettings is attached before recipients are resolved, so if that later work
        // throws, the caller's object already holds it.
        settingsJSON.put("reportsSettings",reportsJSON);

        String userIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("UserId", "PerformanceEmailNotification");
        String userRoleIds = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("OrgRoleId", "PerformanceEmailNotification");
        JSONArray selectedRoleOrUser = new JSONArray();

        // A stored -1 fails the greater-than-zero test on its first element and yields no users;
        // otherwise each id is looked up through the user LRU cache.
        String[] userIdArray = userIds.split(",");
        if(Long.parseLong(userIdArray[0])>0) {
            for (int i = 0; i < userIdArray.length; i++) {
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userIdArray[i]);
                String isActive = (String) userDO.getFirstValue("SDUser", "STATUS");
                // Only users whose SDUser STATUS is ACTIVE are listed, so deactivated recipients
                // drop out of the reply while their ids stay stored until the next save.
                if (isActive.equals("ACTIVE")) {
                    String text = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
                    String emailId = null;
                    // Email and employee id stay null when their table is missing from the user
                    // DataObject; org.json put with a null value removes the key, so such entries
                    // carry no email_id or employee_id.
                    if(userDO.containsTable("AaaContactInfo")) {
                        emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    }
                    String employeeId = null;
                    if(userDO.containsTable("SDUser")) {
                        employeeId = (String) userDO.getFirstValue("SDUser", "EMPLOYEEID");
                    }
                    JSONObject data = new JSONObject();
                    // The id is echoed as the stored string; the save path reads it back with
                    // getInt, which accepts either form.
                    data.put("id", userIdArray[i]);
                    data.put("text", text);
                    data.put("type", "User");
                    data.put("email_id",emailId);
                    data.put("employee_id",employeeId);

                    selectedRoleOrUser.put(data);
                }
            }
        }
        String[] userroleIdArray = userRoleIds.split(",");
        // Roles are fetched with one query per id, and an id with no AaaRole row is left out of
        // the list.
        if(Long.parseLong(userroleIdArray[0])>0){
            for(int i=0;i<userroleIdArray.length;i++){
                SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                sql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
                sql.addSelectColumn(Column.getColumn("AaaRole","NAME"));
                Criteria orgRoleCriteria = new Criteria(Column.getColumn("AaaRole","ROLE_ID"), userroleIdArray[i], Criteria.EQUAL, false);
                sql.setCriteria(orgRoleCriteria);
                DataObject daObject = DataAccessUtil.getInstance().get(sql);
                if(!daObject.isEmpty()) {
                    String text = (String) daObject.getFirstValue("AaaRole", "NAME");
                    JSONObject data = new JSONObject();
                    data.put("id", userroleIdArray[i]);
                    data.put("text", text);
                    data.put("type", "userrole");

                    selectedRoleOrUser.put(data);
                }
            }
        }
        generalSettingsJSON.put("selectedRoleOrUser", selectedRoleOrUser);
        settingsJSON.put("GeneralPerformanceSettings",generalSettingsJSON);
        return settingsJSON;
    }

    /**
     * Throws on the first bad entry: a User id that is not a technician, or a userrole whose text
     * is SDGuest, SDAccountManager or SDPointOfContact. The role check goes by the display text
     * sent by the client, not by the id. Each entry must carry id, type and text, or
     * getInt/getString throws JSONException. Either exception reaches doPost's handlers, which
     * reply status failed without passing the message on.
     */
    public void validatePerformanceSettings(JSONObject settingsJSON) throws Exception{
        JSONArray selectedRoleOrUser = settingsJSON.getJSONArray("selectedRoleOrUser");
        int length = selectedRoleOrUser.length();
        for (int i = 0; i < length; i++) {
            JSONObject selectedData = selectedRoleOrUser.getJSONObject(i);
            int id = selectedData.getInt("id");
            String type = selectedData.getString("type");
            String rolename = selectedData.getString("text");

            if (type.equals("User")) {

                if(ServiceDeskUtil.isMSPLicense() && !(ServiceDeskUtil.getInstance().isTechnicianCheck(Long.valueOf(id)))){
                    throw new Exception("Invalid User provided.");
                }
            } else if (type.equals("userrole")) {
                if("SDGuest".equals(rolename) || "SDAccountManager".equals(rolename) || "SDPointOfContact".equals(rolename)) {
                    throw new Exception("Invalid User role provided.");
                }

            }
        }
    }

}
