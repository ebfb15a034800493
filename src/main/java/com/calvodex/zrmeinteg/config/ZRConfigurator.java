/*
 * Keeps every integration setting as category, parameter and value rows of one table, and answers
 * the ConfigurationInterface questions from them. Reads go through getConfigValue or
 * getCategoryValues, and every write is an upsert through updateZReportsConfigurationDetails.
 * saveConfigDetails asks the analytics server about the account first and only then writes the
 * server, account and licence rows. DataSyncer later reads those same rows to run uploads, and
 * writes SyncStatus and the workspace id back. The singleton also holds JSON settings read once
 * from the classpath.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.sync.DataSyncer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The integration's settings, kept in ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE):
 * ZROPInfo holds the server (URL, ACCOUNTSURL, ZROP, isSSOEnabled, isSSLEnabled, APLUSVersion),
 * ZRConfig the account and the sync (EmailID, ATKey, DBID, ZRDatabaseName, orgId, FromDate,
 * TPLT_EmailID, EveryDay, EveryMonth), LicenseInfo what the server last said of the account.
 * The client grids and help URLs come from the zreports_settings.json resource.
 */
public class ZRConfigurator extends ConfigurationInterface {

    /**
     * Used both to build every query and to pick values out of the returned DataObject, so the two
     * always name the same table.
     */
    public static final String TABLE = "ZReportsConfiguration";
    public static final String ZROPINFO = "ZROPInfo";
    public static final String ZRCONFIG = "ZRConfig";
    public static final String LICENSEINFO = "LicenseInfo";

    private static ZRConfigurator instance = null;

    /**
     * Parsed once at construction and only read afterwards; it holds the properties object, the
     * select entry and the clientGrids array.
     */
    private final JSONObject settings;
    private ZRConfigurationDefForm zrConfigFormCache = null;

    private ZRConfigurator() {
        // A read failure surfaces as an unchecked exception from the first getInstance call, so
        // callers of getInstance need no checked handling; the stream is closed either way.
        try (InputStream in = ZRConfigurator.class.getResourceAsStream("/zreports_settings.json")) {
            settings = new JSONObject(new JSONTokener(in));
        } catch (IOException e) {
            throw new IllegalStateException("zreports_settings.json cannot be read", e);
        }
    }

    /**
     * Synchronized so that two first calls cannot build two instances, each with its own settings
     * object.
     */
    public static synchronized ZRConfigurator getInstance() {
        if (instance == null) {
            instance = new ZRConfigurator();
        }
        return instance;
    }

    /** Keeps the form of a save waiting for the OAuth round trip. */
    public void setZrConfigFormCache(ZRConfigurationDefForm form) {
        this.zrConfigFormCache = form;
    }

    /**
     * A missing row gives null rather than an exception.
     */
    public String getConfigValue(String category, String parameter) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(query(category, parameter));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(TABLE, "PARAMVALUE");
    }

    /** Updates the row of that category and parameter, or adds it when there is none. */
    public void updateZReportsConfigurationDetails(String category, String parameter, String value) throws Exception {
        // Reading first lets one DataObject carry either the new row or the changed one, so a
        // single update call persists both cases. Example: the first save of URL adds a
        // ZROPInfo/URL row, and later saves only change its PARAMVALUE.
        DataObject dataObject = DataAccessUtil.getInstance().get(query(category, parameter));
        if (dataObject.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
        } else {
            Row row = dataObject.getFirstRow(TABLE);
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dataObject);
    }

    /** Deletes the parameter's row of the category, or every row of it when parameter is null. */
    public void deleteZReportsConfigurationDetails(String category, String parameter) throws Exception {
        // With a null parameter only the CATEGORY criterion applies, so removeConfigurationDetails
        // clears a whole category with one delete per category.
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "CATEGORY"), category, Criteria.EQUAL);
        if (parameter != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, Criteria.EQUAL));
        }
        com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(TABLE, criteria);
    }

    /** The parameters and values of the categories, in one map. */
    public HashMap<String, String> getCategoryValues(String... categories) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(TABLE));
        sq.addSelectColumn(Column.getColumn(TABLE, "*"));
        // All requested categories are matched by one IN query. A parameter that appears under two
        // of them keeps whichever row the loop sees last, since put overwrites.
        sq.setCriteria(new Criteria(Column.getColumn(TABLE, "CATEGORY"), Arrays.asList((Object[]) categories), Criteria.IN));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        HashMap<String, String> values = new HashMap<>();
        for (Iterator it = dataObject.getRows(TABLE); it.hasNext();) {
            Row row = (Row) it.next();
            values.put((String) row.get("PARAMETER"), (String) row.get("PARAMVALUE"));
        }
        return values;
    }

    /**
     * Matches exactly one category and parameter pair; shared by the single-value read and the
     * upsert.
     */
    private SelectQuery query(String category, String parameter) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(TABLE));
        sq.addSelectColumn(Column.getColumn(TABLE, "*"));
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "CATEGORY"), category, Criteria.EQUAL);
        sq.setCriteria(criteria.and(new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, Criteria.EQUAL)));
        return sq;
    }

    /**
     * One merged map of server and account settings, which getZRIntegrationStatus,
     * DataSyncer.startUpload and getConfigDetails read by parameter name.
     */
    public HashMap<String, String> getConfiguredValues() throws Exception {
        return getCategoryValues(ZROPINFO, ZRCONFIG);
    }

    /** Configured once an e-mail id and an auth token are stored. */
    public boolean getZRIntegrationStatus() throws Exception {
        HashMap<String, String> values = getConfiguredValues();
        // An empty stored value counts as unset, just like a missing row; a URL alone never makes
        // the integration configured.
        return isSet(values.get(ZRMEHandlerConstant.EMAILID)) && isSet(values.get(ZRMEHandlerConstant.ATKEY));
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    public boolean isZROP() throws Exception {
        // Boolean.valueOf gives true only for a case-insensitive "true", so a missing or empty
        // ZROP row reads as false.
        return Boolean.valueOf(getConfigValue(ZROPINFO, ZRMEHandlerConstant.ZROP));
    }

    public String getZRDataBaseID() throws Exception {
        return getConfigValue(ZRCONFIG, ZRMEHandlerConstant.DATABASEID);
    }

    public String getPropertyValue(String name) {
        // The null default makes an unknown name answer null; a settings file without a properties
        // object throws JSONException instead.
        return settings.getJSONObject("properties").optString(name, null);
    }

    /**
     * The analytics data centres a cloud account can live in. For display the list starts with the
     * "select" entry the page shows first, so there a grid's index is its position plus one.
     */
    public JSONArray getClientGrids(Boolean forDisplay) {
        // A new array is built on every call, so adding to or removing from the result leaves the
        // settings array as it is. Example: with two client grids, the display list is select,
        // grid0, grid1 and grid1 sits at index 2; without display it sits at index 1.
        JSONArray grids = new JSONArray();
        if (Boolean.TRUE.equals(forDisplay)) {
            grids.put(settings.getJSONObject("selectGrid"));
        }
        grids.putAll(settings.getJSONArray("clientGrids"));
        return grids;
    }

    public JSONArray getClientGrids() {
        return getClientGrids(Boolean.FALSE);
    }

    /**
     * Checks the account on the server, then stores the form: the server, the account, the
     * workspace name (a new name forgets the old workspace's id) and the from date. An e-mail id
     * or auth token missing is error 6004, refused credentials 6001, a server out of reach or not
     * trusted 6002, single sign-on with an on-premise server older than build
     * SSO_APLUSBUILD 6011. Quick setup always configures the on-premise server.
     */
    public void saveConfigDetails(ZRConfigurationDefForm form, boolean isQuickSetup) throws Exception {
        // isQuickSetup overrides the form, so quick setup stores ZROP true whatever the form says.
        boolean zrop = isQuickSetup || form.isZROP();
        String emailID = form.getRootUserEmailID();
        // Unless the form asks for a new token, the token already stored is reused, so a save that
        // changes other settings needs no token typed again. With no token stored, the check below
        // fails with 6004.
        String atKey = form.isResetAtKey() ? form.getRootUserATKey() : getConfigValue(ZRCONFIG, ZRMEHandlerConstant.ATKEY);
        if (!isSet(emailID) || !isSet(atKey) || !isSet(form.getURL())) {
            throw new IntegrationException(IntegrationException.ERRORCODE_6004);
        }
        Properties account;
        // The server is asked before anything is written, so a refused or unreachable account
        // leaves every stored setting as it was.
        try {
            account = getAccountDetails(form.getURL(), emailID, atKey);
        } catch (ServerException se) {
            ZRLogger.log(Level.INFO, "The analytics server refused the credentials of " + emailID, se);
            throw new IntegrationException(IntegrationException.ERRORCODE_6001);
        } catch (IOException ioe) {
            ZRLogger.log(Level.INFO, "The analytics server cannot be reached or its certificate is not trusted", ioe);
            throw new IntegrationException(IntegrationException.ERRORCODE_6002);
        }
        String build = account.getProperty("build");
        // The build comparison applies only to on-premise single sign-on; other saves store the
        // build without comparing it.
        if (zrop && form.getIsSSOEnabled() && Integer.parseInt(build) < ZRMEHandlerConstant.SSO_APLUSBUILD) {
            throw new IntegrationException(IntegrationException.ERRORCODE_6011);
        }
        updateZReportsConfigurationDetails(ZROPINFO, ZRMEHandlerConstant.URL, form.getURL());
        updateZReportsConfigurationDetails(ZROPINFO, ZRMEHandlerConstant.ACCOUNTS_URL, form.getAccountsURL());
        updateZReportsConfigurationDetails(ZROPINFO, ZRMEHandlerConstant.ZROP, String.valueOf(zrop));
        updateZReportsConfigurationDetails(ZROPINFO, ZRMEHandlerConstant.IS_SSO_ENABLED, String.valueOf(form.getIsSSOEnabled()));
        // isSSLEnabled has no constant and is written under this literal parameter name, which
        // readers must match exactly.
        updateZReportsConfigurationDetails(ZROPINFO, "isSSLEnabled", String.valueOf(form.getIsSSLEnabled()));
        updateZReportsConfigurationDetails(ZROPINFO, ZRMEHandlerConstant.APLUSVERSION, build);
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.EMAILID, emailID);
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.ATKEY, atKey);
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.TPLT_EMAILID, form.getTemplateEmailId());
        // A blank workspace name on the form falls back to the product default: the asset build's
        // name on asset builds, the service desk name otherwise.
        String databaseName = isSet(form.getZrDatabaseName()) ? form.getZrDatabaseName() : getDefaultDatabaseName();
        // The new name is compared with the stored one before it is overwritten, and a changed
        // name drops DBID. The next upload then starts without the old workspace id, and runUpload
        // stores the id the tool reports. Example: stored Sales and form Support deletes DBID; a
        // form with Sales again keeps it.
        if (!databaseName.equals(getConfigValue(ZRCONFIG, ZRMEHandlerConstant.ZRDATABASENAME))) {
            deleteZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.DATABASEID);
        }
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.ZRDATABASENAME, databaseName);
        // A null orgId or from date leaves the stored value untouched rather than clearing it.
        if (form.getOrgID() != null) {
            updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.ORG_ID, form.getOrgID());
        }
        if (form.getFromDate() != null) {
            updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.FROMDATE, String.valueOf(form.getFromDate()));
        }
        // The licence rows come last, from the same answer that passed the checks above.
        storeAccountDetails(account);
    }

    private String getDefaultDatabaseName() {
        return ServiceDeskUtil.getInstance().isAssetBuild() ? ZRMEHandlerConstant.ME_ASSETEXPLORER_ANALYTICS : ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
    }

    /**
     * Both the save and the refresh ask the same endpoint. ServerException and IOException are
     * kept apart so that saveConfigDetails can map them to different error codes.
     */
    private Properties getAccountDetails(String url, String emailID, String atKey) throws IOException, ServerException {
        return IntegCommonUtil.getInstance().sendRequest(url, "/api/account", emailID, atKey);
    }

    private void storeAccountDetails(Properties account) throws Exception {
        // A key missing from the answer is passed to the upsert as null.
        for (String key : new String[]{"plan", "rowsAllowed", "rowsUsed", "users"}) {
            updateZReportsConfigurationDetails(LICENSEINFO, key, account.getProperty(key));
        }
    }

    /** While nothing is configured, the workspace name offered is the default one again. */
    public void resetZRDatabasename() throws Exception {
        // Does nothing once an account is configured, and skips the write when the default is
        // already stored.
        if (!getZRIntegrationStatus() && !getDefaultDatabaseName().equals(getConfigValue(ZRCONFIG, ZRMEHandlerConstant.ZRDATABASENAME))) {
            updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.ZRDATABASENAME, getDefaultDatabaseName());
        }
    }

    /** Asks the server for the account's users, plan and rows; its errors are left to the caller. */
    public void refreshUsersInfoAndLicenseDetails() throws Exception {
        HashMap<String, String> values = getConfiguredValues();
        // Uses the URL, e-mail and token exactly as saveConfigDetails stored them, and rewrites
        // only the licence rows.
        storeAccountDetails(getAccountDetails(values.get(ZRMEHandlerConstant.URL), values.get(ZRMEHandlerConstant.EMAILID), values.get(ZRMEHandlerConstant.ATKEY)));
    }

    /** The users the server shares the account with, the configured one as administrator. */
    public HashMap<String, String> getZRUsersDetails() throws Exception {
        HashMap<String, String> users = new HashMap<>();
        String emailID = getConfigValue(ZRCONFIG, ZRMEHandlerConstant.EMAILID);
        String list = getConfigValue(LICENSEINFO, "users");
        if (isSet(list)) {
            for (String user : list.split(",")) {
                users.put(user, user.equalsIgnoreCase(emailID) ? "Administrator" : "User");
            }
        }
        return users;
    }

    /** Forgets the server, the account and the sync, and stops the scheduled upload. */
    public void removeConfigurationDetails() throws Exception {
        // SyncStatus goes too, so afterwards getUploadStatus answers the empty string unless an
        // upload is running. AdditionalFields, UploadTool and Installation rows survive.
        for (String category : new String[]{ZROPINFO, ZRCONFIG, LICENSEINFO, DataSyncer.SYNCSTATUS}) {
            deleteZReportsConfigurationDetails(category, null);
        }
        // NONE matches neither At nor Repeat, so this call only cancels the scheduled task.
        DataSyncer.getInstance().scheduleTheUpload(ZRMEHandlerConstant.NONE, null);
    }

    /** Uploads every table again into the workspace, replacing what it holds. */
    public void repopulateZReportsandSync() throws Exception {
        if (!getZRIntegrationStatus()) {
            throw new IntegrationException(IntegrationException.ERRORCODE_6004);
        }
        // The initial sync truncates the workspace tables and uploads again from the stored from
        // date, or every row when the date is -1.
        DataSyncer.getInstance().doInitialSync(getFromDate());
    }

    /** The settings' from date: uploads send only the requests created since; -1 when none is stored. */
    public long getFromDate() throws Exception {
        String fromDate = getConfigValue(ZRCONFIG, ZRMEHandlerConstant.FROMDATE);
        // A stored value that is not a whole number throws NumberFormatException.
        return fromDate == null ? ZRMEHandlerConstant.NEGATIVEONE : Long.parseLong(fromDate);
    }

    /**
     * Stores the upload schedule as E:@HH:mm (At), E:hours (Repeat) or None (no time, or another
     * type). A time that is not HH:mm, or hours outside 1-24, is refused.
     */
    public void saveSchedule(String type, String time) throws Exception {
        String value = ZRMEHandlerConstant.NONE;
        // An At time may omit the hour's leading zero: 9:30 passes here and is stored as given,
        // and scheduleTheUpload pads it to 09:30 before parsing. 24:00 and 9:60 are refused.
        if (time != null && ZRMEHandlerConstant.AT.equalsIgnoreCase(type)) {
            if (!time.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) {
                throw new IllegalArgumentException("Not a time of day: " + time);
            }
            value = ZRMEHandlerConstant.EVERYAT + time;
        } else if (time != null && ZRMEHandlerConstant.REPEAT.equalsIgnoreCase(type)) {
            int hours = Integer.parseInt(time);
            if (hours < 1 || hours > 24) {
                throw new IllegalArgumentException("Not an interval of 1 to 24 hours: " + time);
            }
            value = ZRMEHandlerConstant.EVERYHOUR + hours;
        }
        // Only stores the schedule; the running timer changes only through
        // DataSyncer.scheduleTheUpload.
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.EVERYDAY, value);
    }

    /** Stores how many months of data the workspace keeps. */
    public void scheduleTheRetentionPolicy(String month) throws Exception {
        // The string is stored exactly as given once it parses to at least 1, so 012 is kept as
        // 012. A non-number throws NumberFormatException.
        if (Integer.parseInt(month) < 1) {
            throw new IllegalArgumentException("Not a number of months: " + month);
        }
        updateZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.EVERYMONTH, month);
    }

    /** Whether the server holds a workspace of that name for the account. */
    public boolean isZRDatabaseExists(String emailID, String atKey, String isZROP, String url, String accountsUrl, String zrDatabaseName) throws Exception {
        String serverURL = "true".equalsIgnoreCase(isZROP) ? toServerURL(url) : url;
        // The name is form-encoded, so My Data travels as My+Data. An answer without exists reads
        // as false.
        Properties answer = IntegCommonUtil.getInstance().sendRequest(serverURL, "/api/workspaces?name=" + URLEncoder.encode(zrDatabaseName, StandardCharsets.UTF_8), emailID, atKey);
        return Boolean.parseBoolean(answer.getProperty("exists"));
    }

    /** Forgets the auth token when it belongs to the server at that URL. */
    public void deleteAuthToken(String url) throws Exception {
        String stored = getConfigValue(ZROPINFO, ZRMEHandlerConstant.URL);
        if (url != null && stored != null && toServerURL(url).equalsIgnoreCase(toServerURL(stored))) {
            deleteZReportsConfigurationDetails(ZRCONFIG, ZRMEHandlerConstant.ATKEY);
        }
    }

    /** https://host:port of a URL or of host:port, as the settings page stores it. */
    private String toServerURL(String url) {
        IntegCommonUtil util = IntegCommonUtil.getInstance();
        return "https://" + util.getHostNameFromURL(url) + ":" + util.getPortFromURL(url);
    }
}
