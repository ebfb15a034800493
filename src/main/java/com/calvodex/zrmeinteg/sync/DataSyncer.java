/*
 * Drives every analytics upload. The scheduled run, doInstantSync and doInitialSync all go through
 * startUpload, which checks the stored account, marks an upload as running and hands a snapshot of
 * the settings to a background thread. That thread runs runUpload: it exports the tables, writes
 * the tool's parameters, runs the tool with a timeout and stores the outcome in SyncStatus rows.
 * The in-memory onGoingUploadType keeps uploads from overlapping; it is set under the instance
 * lock and cleared in runUpload's finally block.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Runs the upload tool. Each upload exports the synced tables (setting UploadTool/TABLES) as CSV
 * files into the tool's temp folder, writes the tool's common_params.conf, runs UploadFromDB in
 * the background and, when it ends, takes its result from uploadstatus.xml into the SyncStatus
 * rows. The tool lives in the zreports folder under UploadTool/ZREPORTS_HOME (relative to the
 * server home).
 */
public class DataSyncer extends SyncOperations {

    /**
     * Category of the upload results and of the instant-sync counters; removeConfigurationDetails
     * deletes it as a whole.
     */
    public static final String SYNCSTATUS = "SyncStatus";
    private static final String UPLOADTOOL = "UploadTool";

    /** The WHERE of a table's rows from the from date on. */
    private static final Map<String, String> FROM_DATE_CRITERIA = Map.of("workorder", " WHERE CREATEDTIME >= ?",
            "workorder_fields", " WHERE WORKORDERID IN (SELECT WORKORDERID FROM WorkOrder WHERE CREATEDTIME >= ?)");

    private static DataSyncer instance = null;

    /**
     * A single daemon thread, so scheduled runs never overlap one another and a pending schedule
     * does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, ZRMEHandlerConstant.ZRSCHEDULEDATAUPLOADER);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by this instance's lock; null means no upload is scheduled.
     */
    private ScheduledFuture<?> scheduledUpload = null;
    /**
     * Set under the lock in startUpload but cleared from the uploader thread, hence volatile, so
     * that getUploadStatus sees both changes without locking.
     */
    private volatile String onGoingUploadType = null;

    public static synchronized DataSyncer getInstance() {
        if (instance == null) {
            instance = new DataSyncer();
        }
        return instance;
    }

    private ZRConfigurator config() {
        return ZRConfigurator.getInstance();
    }

    /** Running while an upload of this server runs, else the last upload's Success or Failed, else "". */
    public String getUploadStatus() throws Exception {
        // Checked before the stored row, because UploadStatus still holds the previous result
        // while an upload runs.
        if (onGoingUploadType != null) {
            return ZRMEHandlerConstant.RUNNING;
        }
        String status = config().getConfigValue(SYNCSTATUS, "UploadStatus");
        return status == null ? ZRMEHandlerConstant.EMPTYSTRING : status;
    }

    public String getLastSyncStatus() throws Exception {
        return config().getConfigValue(SYNCSTATUS, "LastSyncStatus");
    }

    public String getLastSyncStatusMessage() throws Exception {
        return config().getConfigValue(SYNCSTATUS, "LastSyncMessage");
    }

    public void updateSyncStatus(String status, String message) throws Exception {
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "LastSyncStatus", status);
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "LastSyncMessage", message);
    }

    public String getOnGoingUploadType() {
        return onGoingUploadType;
    }

    public HashMap<String, String> getDynamicValues() throws Exception {
        return config().getCategoryValues(SYNCSTATUS);
    }

    public synchronized String getNextUploadTime() {
        if (scheduledUpload == null) {
            return ZRMEHandlerConstant.NOT_SCHEDULED;
        }
        // to the nearest second: the delay has run down a little since it was scheduled
        long next = Math.round((System.currentTimeMillis() + scheduledUpload.getDelay(TimeUnit.MILLISECONDS)) / 1000.0) * 1000;
        // Example: 10:00:00.000 plus a remaining delay of 3,599,600 ms is 10:59:59.600, which is
        // shown as 11:00:00.
        return new SimpleDateFormat(ZRMEHandlerConstant.STARTDATEFORMAT).format(new Date(next));
    }

    /** The instant syncs started today. */
    public int getInstantSyncCount() throws Exception {
        HashMap<String, String> values = getDynamicValues();
        // The date is stored as ISO yyyy-MM-dd, so an entry from any other day, or none at all,
        // counts as 0 and the count restarts each day without a reset job.
        if (!LocalDate.now().toString().equals(values.get("InstantSyncDate"))) {
            return 0;
        }
        return Integer.parseInt(values.get("InstantSyncCount"));
    }

    /** True once today's instant syncs reach INSTANT_SYNC_FEATURE_LIMIT. */
    public boolean isInstantSyncCountLimitReached() throws Exception {
        return getInstantSyncCount() >= ZRMEHandlerConstant.INSTANT_SYNC_FEATURE_LIMIT;
    }

    /** Uploads every table afresh (TRUNCATEADD). */
    public void doInitialSync(long fromDate) throws Exception {
        // Runs as the initial upload type, so getOnGoingUploadType tells it apart from a regular
        // upload.
        startUpload(ZRMEHandlerConstant.INITIAL_UPLOAD, ZRMEHandlerConstant.TRUNCATEADD, fromDate);
    }

    /** Uploads now what the workspace lacks (UPDATEADD) since the from date; counts toward today's limit. */
    public synchronized void doInstantSync() throws Exception {
        // The count is read before starting and increases only when the upload really starts; a
        // start refused because one is running is not counted. Example: after two syncs earlier
        // today, this one starts and InstantSyncCount becomes 3.
        int count = getInstantSyncCount();
        if (!startUpload(ZRMEHandlerConstant.REGULAR_UPLOAD, ZRMEHandlerConstant.UPDATEADD, config().getFromDate())) {
            return;
        }
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "InstantSyncDate", LocalDate.now().toString());
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "InstantSyncCount", String.valueOf(count + 1));
    }

    /**
     * At HH:mm uploads every day at that time, Repeat h every h hours; anything else (None, no
     * time) only cancels the scheduled upload.
     */
    public synchronized void scheduleTheUpload(String type, String time) throws Exception {
        if (scheduledUpload != null) {
            // cancel(false) lets a run already in progress finish. Every branch below replaces the
            // old schedule, the off branch included.
            scheduledUpload.cancel(false);
            scheduledUpload = null;
        }
        long delay;
        long period;
        if (time != null && ZRMEHandlerConstant.AT.equalsIgnoreCase(type)) {
            LocalDateTime now = LocalDateTime.now();
            // Pads a one-digit hour so LocalTime.parse accepts it: 9:30 becomes 09:30. A time not
            // later than now moves to tomorrow, so at 10:00 the delay is 23.5 hours, or 84,600,000
            // ms.
            LocalDateTime next = LocalDate.now().atTime(LocalTime.parse(time.length() == 4 ? "0" + time : time));
            if (!next.isAfter(now)) {
                next = next.plusDays(1);
            }
            delay = ChronoUnit.MILLIS.between(now, next);
            period = TimeUnit.DAYS.toMillis(1);
        } else if (time != null && ZRMEHandlerConstant.REPEAT.equalsIgnoreCase(type)) {
            // The first run waits one full interval: Repeat 6 gives a delay and period of
            // 21,600,000 ms.
            period = TimeUnit.HOURS.toMillis(Integer.parseInt(time));
            delay = period;
        } else {
            ZRLogger.log(Level.INFO, "The scheduled upload is off");
            return;
        }
        // Each run only starts a thread and returns, so the single scheduler thread is free again
        // at once.
        scheduledUpload = scheduler.scheduleAtFixedRate(this::runScheduledUpload, delay, period, TimeUnit.MILLISECONDS);
        ZRLogger.log(Level.INFO, "The next scheduled upload is at {0}", getNextUploadTime());
    }

    /**
     * Catches everything because an exception escaping a scheduleAtFixedRate task stops all of its
     * later runs.
     */
    private void runScheduledUpload() {
        try {
            startUpload(ZRMEHandlerConstant.REGULAR_UPLOAD, ZRMEHandlerConstant.UPDATEADD, config().getFromDate());
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "The scheduled upload could not start", e);
        }
    }

    /**
     * Starts the upload tool in the background; false when an upload runs already. Without stored
     * credentials it is error 6004; without the tool 6006.
     */
    private synchronized boolean startUpload(String uploadType, String importType, long fromDate) throws Exception {
        // The flag is checked and set under the same lock, so two callers cannot both pass. A
        // scheduled run that finds an upload running is skipped, not queued.
        if (onGoingUploadType != null) {
            ZRLogger.log(Level.INFO, "An upload is running already");
            return false;
        }
        HashMap<String, String> values = config().getConfiguredValues();
        String atKey = values.get(ZRMEHandlerConstant.ATKEY);
        // Unlike getZRIntegrationStatus, this check lets an empty value pass; only missing rows
        // fail.
        if (values.get(ZRMEHandlerConstant.EMAILID) == null || atKey == null || values.get(ZRMEHandlerConstant.URL) == null) {
            throw new IntegrationException(IntegrationException.ERRORCODE_6004);
        }
        // ZREPORTS_HOME is relative to the server root directory, and the script path depends on
        // the operating system.
        File home = new File(SDDataManager.getInstance().getRootDir(), config().getConfigValue(UPLOADTOOL, "ZREPORTS_HOME"));
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        File script = new File(home, windows ? ZRMEHandlerConstant.UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS : ZRMEHandlerConstant.UPLOADTOOL_SCRIPT_FILE_PATH_LINUX);
        if (!script.isFile()) {
            ZRLogger.log(Level.SEVERE, "The upload tool is missing: {0}", script);
            throw new IntegrationException(IntegrationException.ERRORCODE_6006);
        }
        // Set only after every check has passed, so a thrown error never leaves the flag set.
        onGoingUploadType = uploadType;
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "UploadType", uploadType);
        config().updateZReportsConfigurationDetails(SYNCSTATUS, "UploadStartTime", new SimpleDateFormat(ZRMEHandlerConstant.STARTDATEFORMAT).format(new Date()));
        // values is the map read above, so settings saved while the upload runs apply from the
        // next upload on.
        Thread thread = new Thread(() -> runUpload(home, script, windows, values, importType, fromDate), "ZRDataUploader");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void runUpload(File home, File script, boolean windows, HashMap<String, String> values, String importType, long fromDate) {
        // Stays Failed unless the tool's status file supplies another status, so timeouts, a
        // missing status file and exceptions all record Failed.
        String status = ZRMEHandlerConstant.FAILED;
        String message;
        try {
            File zreports = new File(home, ZRMEHandlerConstant.ZREPORTS);
            File temp = new File(zreports, ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
            // Clearing the temp folder first keeps the CSVs of tables no longer listed in TABLES
            // out of this upload.
            FileUtils.deleteDirectory(temp);
            temp.mkdirs();
            exportTables(temp, fromDate);
            File params = new File(home, ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
            File caFile = new File(params.getParentFile(), ZRMEHandlerConstant.MODULENAME + ".pem");
            // Deleted first so that a certificate file from an earlier run is not left behind;
            // CA_FILE stays empty when the export reports none.
            caFile.delete();
            boolean hasCA = PKIXPathUtil.getInstance().exportCertificates(ZRMEHandlerConstant.MODULENAME, caFile);
            params.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(params, StandardCharsets.UTF_8)) {
                out.println("SERVER_URL=" + values.get(ZRMEHandlerConstant.URL));
                out.println("EMAIL_ID=" + values.get(ZRMEHandlerConstant.EMAILID));
                out.println("AUTH_TOKEN=" + values.get(ZRMEHandlerConstant.ATKEY));
                out.println("WORKSPACE=" + values.get(ZRMEHandlerConstant.ZRDATABASENAME));
                out.println("IMPORT_TYPE=" + importType);
                out.println("FROM_DATE=" + fromDate);
                out.println("CA_FILE=" + (hasCA ? caFile.getAbsolutePath() : ""));
            }
            File statusFile = new File(zreports, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
            // A status file left by an earlier run is removed so it cannot be read as this run's
            // result.
            statusFile.delete();
            // The script runs through cmd /c or sh, with the script's folder as working directory.
            List<String> command = new ArrayList<>(windows ? List.of("cmd", "/c") : List.of("sh"));
            command.add(script.getAbsolutePath());
            File log = new File(zreports, "uploadtool" + File.separator + "logs" + File.separator + "UploadFromDB.out");
            log.getParentFile().mkdirs();
            // Output and errors go to one log file, appended across runs; redirecting them also
            // means no unread pipe can stall the tool.
            Process process = new ProcessBuilder(command).directory(script.getParentFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            // SCHEDULE_TIME_OUT is in seconds. On expiry the process is killed and the run is
            // recorded as Failed with this message.
            if (!process.waitFor(ZRMEHandlerConstant.SCHEDULE_TIME_OUT, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                message = "The upload tool did not finish within " + ZRMEHandlerConstant.SCHEDULE_TIME_OUT + " seconds";
            } else if (!statusFile.isFile()) {
                message = "The upload tool wrote no status (exit code " + process.exitValue() + ")";
            } else {
                Element result = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(statusFile).getDocumentElement();
                status = result.getAttribute("status");
                message = result.getAttribute("message");
                config().updateZReportsConfigurationDetails(SYNCSTATUS, "RowsUploaded", result.getAttribute("rows"));
                // A non-empty workspaceId replaces DBID, restoring the id that saveConfigDetails
                // drops after a workspace rename.
                if (!result.getAttribute("workspaceId").isEmpty()) {
                    config().updateZReportsConfigurationDetails(ZRConfigurator.ZRCONFIG, ZRMEHandlerConstant.DATABASEID, result.getAttribute("workspaceId"));
                }
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "The upload failed", e);
            message = e.getMessage();
        }
        // Results are stored in a separate try so that a storage failure is logged. The finally
        // block clears the running flag in every case, which lets the next upload start.
        try {
            config().updateZReportsConfigurationDetails(SYNCSTATUS, "UploadStatus", status);
            config().updateZReportsConfigurationDetails(SYNCSTATUS, "LastUploadTime", new SimpleDateFormat(ZRMEHandlerConstant.STARTDATEFORMAT).format(new Date()));
            updateSyncStatus(status, message);
            ZRLogger.log(Level.INFO, "Upload ended: {0} {1}", new Object[]{status, message});
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "The upload's result could not be stored", e);
        } finally {
            onGoingUploadType = null;
        }
    }

    /**
     * Each synced table as <table>.csv, its first line naming the columns. Additional-field columns
     * whose AdditionalFields row says "sync": false are left out. With a from date (not -1) only the
     * requests created on or after it and their WorkOrder_Fields rows are sent.
     */
    private void exportTables(File temp, long fromDate) throws Exception {
        String tables = config().getConfigValue(UPLOADTOOL, "TABLES");
        Set<String> leftOut = new HashSet<>();
        for (Map.Entry<String, String> field : config().getCategoryValues(ZRUDFHandler.CATEGORY).entrySet()) {
            // A field row without sync counts as synced; keys are lowercased for the
            // case-insensitive match below.
            if (!new JSONObject(field.getValue()).optBoolean("sync", true)) {
                leftOut.add(field.getKey().toLowerCase());
            }
        }
        RelationalAPI api = RelationalAPI.getInstance();
        // Example: TABLES "WorkOrder, WorkOrder_Fields" gives two trimmed names. An empty setting
        // gives one empty name, which the check below refuses.
        for (String table : tables.split(",")) {
            table = table.trim();
            // The name is placed into the SQL text rather than bound as a parameter, so only
            // identifier-like names are accepted; the from date is bound.
            if (!table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new Exception("Not a table name: " + table);
            }
            // Example: WorkOrder with a from date runs SELECT * FROM WorkOrder WHERE CREATEDTIME
            // >= ? with the date bound; with -1, every row is read.
            String since = fromDate == ZRMEHandlerConstant.NEGATIVEONE ? null : FROM_DATE_CRITERIA.get(table.toLowerCase());
            Connection connection = api.getConnection();
            // The statement, result set and writer close in reverse order before the finally block
            // hands the connection back to the API.
            try (PreparedStatement statement = api.prepareStatement(connection, "SELECT * FROM " + table + (since == null ? "" : since),
                    since == null ? List.of() : List.of(fromDate));
                    ResultSet rs = statement.executeQuery();
                    PrintWriter out = new PrintWriter(new File(temp, table + ".csv"), StandardCharsets.UTF_8)) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Integer> columns = new ArrayList<>();
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Columns are chosen once, from the header, so every row writes the same cells
                    // in the same order.
                    if (!leftOut.contains((table + "." + meta.getColumnLabel(i)).toLowerCase())) {
                        columns.add(i);
                        cells.add(toCSV(meta.getColumnLabel(i)));
                    }
                }
                out.println(String.join(",", cells));
                while (rs.next()) {
                    cells.clear();
                    for (int i : columns) {
                        cells.add(toCSV(rs.getObject(i)));
                    }
                    out.println(String.join(",", cells));
                }
            } finally {
                api.closeConnection(connection);
            }
        }
    }

    private static String toCSV(Object value) {
        String text = value == null ? "" : value.toString();
        // Quotes a value only when it holds a comma, quote or line break, doubling the inner
        // quotes: a"b,c becomes "a""b,c", and null becomes an empty cell.
        return text.matches("(?s).*[,\"\\r\\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
