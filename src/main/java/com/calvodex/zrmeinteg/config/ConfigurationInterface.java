/*
 * Declares what the integration asks of its stored configuration and of the analytics server. Both
 * static accessors reach the ZRConfigurator singleton, so every caller shares one instance. The
 * two static flags are process-wide, not per request or per user.
 */
package com.calvodex.zrmeinteg.config;

import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The stored configuration of the analytics integration and the questions it puts to the
 * analytics server.
 */
public abstract class ConfigurationInterface {

    /** Set when an OAuth attempt came back to the home page, so the next page load shows the error. */
    public static boolean errorCheck = false;
    /** Set while an OAuth round trip is in progress. */
    public static boolean isOauth = false;

    /**
     * Always answers the ZRConfigurator singleton, creating it on the first call.
     */
    public static ConfigurationInterface getInstance() {
        return ZRConfigurator.getInstance();
    }

    /** A stored setting of the server or the configuration (URL, ATKey, EmailID...), or null. */
    public static String getConfigDetails(String key) throws Exception {
        // ZRConfigurator fills this map from the ZROPInfo and ZRConfig categories only, so a
        // LicenseInfo or SyncStatus parameter also answers null.
        return ZRConfigurator.getInstance().getConfiguredValues().get(key);
    }

    public abstract boolean getZRIntegrationStatus() throws Exception;

    public abstract boolean isZROP() throws Exception;

    public abstract String getPropertyValue(String name);

    /**
     * forDisplay true puts the selection entry first; the no-argument form gives the bare list.
     */
    public abstract JSONArray getClientGrids(Boolean forDisplay);

    public abstract JSONArray getClientGrids();

    public abstract String getZRDataBaseID() throws Exception;

    public abstract void saveConfigDetails(ZRConfigurationDefForm form, boolean isQuickSetup) throws Exception;

    public abstract HashMap<String, String> getConfiguredValues() throws Exception;

    public abstract void resetZRDatabasename() throws Exception;

    public abstract void refreshUsersInfoAndLicenseDetails() throws Exception;

    public abstract HashMap<String, String> getZRUsersDetails() throws Exception;

    public abstract void removeConfigurationDetails() throws Exception;

    public abstract void repopulateZReportsandSync() throws Exception;

    public abstract void saveSchedule(String type, String time) throws Exception;

    public abstract void scheduleTheRetentionPolicy(String month) throws Exception;

    public abstract boolean isZRDatabaseExists(String emailID, String atKey, String isZROP, String url, String accountsUrl, String zrDatabaseName) throws Exception;
}
