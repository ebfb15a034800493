/*
 * Holds the quick-setup state shared by the Downloader, Installer and servlet. Steps change
 * attributes through synchronized methods and persist them with saveToJsonFile. Static helpers
 * resolve the OS, server home, APlus home and settings, and check whether the APlus server answers
 * over HTTPS.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Quick-setup state and settings. The state is a set of attributes kept in memory by the one
 * instance and written to meaplus/aplusQuickSetup.json under the server home by saveToJsonFile;
 * the instance is built from that file, so a restarted server resumes from the saved state.
 * The settings (download URL, file names, APlus home and port) come from the resource
 * aplus_quicksetup.json.
 */
public class AplusQSUtil implements AplusQSConstants {

    public static String successMessage = "success";
    /**
     * Read once when the class loads, from the default locale bundle rather than the user's.
     */
    public static String supportZipMsg = SDResourceBundle.getDefaultLocaleResourceBundle().getString("qsetup.support.zip.msg");
    private static AplusQSUtil aplusQSUtil = null;
    private static JSONObject settings = null;
    private JSONObject attributes = null;

    private AplusQSUtil(JSONObject attributes) {
        this.attributes = attributes;
    }

    public static synchronized AplusQSUtil getInstance() throws Exception {
        if (aplusQSUtil == null) {
            File stateFile = new File(getServiceDeskHomeDir() + MEAPLUS_DIR + File.separator + QS_STATE_FILE);
            // Read only on the first call, so later edits to the file are not seen until a
            // restart; a missing file starts an empty state.
            JSONObject saved = stateFile.exists() ? new JSONObject(FileUtils.readFileToString(stateFile, StandardCharsets.UTF_8)) : new JSONObject();
            aplusQSUtil = new AplusQSUtil(saved);
        }
        return aplusQSUtil;
    }

    /**
     * Quick setup owns the analytics settings page from the download until the install is
     * complete, when currentAction becomes "integ".
     */
    public boolean isQuickSetupInProcess() {
        String currentAction = getString("currentAction");
        // No currentAction means the setup never started; the download step sets it, and only
        // "integ" ends the setup.
        return currentAction != null && !"integ".equals(currentAction);
    }

    public synchronized void addAplusAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public synchronized void removeAplusAttribute(String key) {
        attributes.remove(key);
    }

    public synchronized String getString(String key) {
        // Any stored value comes back as text, so true becomes "true" and 5 becomes "5"; an absent
        // key gives null.
        return attributes.has(key) ? String.valueOf(attributes.get(key)) : null;
    }

    public synchronized boolean getBoolean(String key) {
        // An absent key or a non-boolean value gives false; the string "true" also counts as true.
        return attributes.optBoolean(key, false);
    }

    public synchronized void saveToJsonFile() throws Exception {
        File stateFile = new File(getServiceDeskHomeDir() + MEAPLUS_DIR + File.separator + QS_STATE_FILE);
        // Overwrites the whole file with the current attributes, indented by two spaces; FileUtils
        // creates meaplus if it is missing.
        FileUtils.writeStringToFile(stateFile, attributes.toString(2), StandardCharsets.UTF_8);
    }

    /** The saved state as the servlet answers it. */
    public synchronized JSONObject getAttributes() {
        // A copy made through the string form, so the caller cannot change the live attributes.
        return new JSONObject(attributes.toString());
    }

    public static String getOSType() {
        // A name starting with windows gives "windows", one containing linux gives "linux", and
        // any other name is returned lower-cased as it is.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows")) {
            return "windows";
        }
        return osName.contains("linux") ? "linux" : osName;
    }

    /** The server home, ending with a separator. */
    public static String getServiceDeskHomeDir() {
        return SDDataManager.getInstance().getRootDir() + File.separator;
    }

    /** Where the installer lays out APlus: the setting aplusHome, taken from the server home when relative. */
    public static String getAplusHomeDir() {
        File aplusHome = new File(getSetting("aplusHome"));
        // A relative setting such as aplus becomes the server home followed by aplus; an absolute
        // one is used as given.
        if (!aplusHome.isAbsolute()) {
            aplusHome = new File(getServiceDeskHomeDir() + getSetting("aplusHome"));
        }
        return aplusHome.getAbsolutePath();
    }

    public static String getPluginHostName() {
        return getSetting("pluginHostName");
    }

    public boolean isAPlusExist() {
        return new File(getAplusHomeDir()).isDirectory();
    }

    public static void deleteAPlusDir() {
        FileUtils.deleteQuietly(new File(getAplusHomeDir()));
    }

    /** The e-mail of the signed-in administrator who runs the quick setup. */
    public String getAplusAdminEmail() throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
        // Looks up the signed-in user's record in the user cache and returns the first EMAILID of
        // its AaaContactInfo rows.
        return (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
    }

    /**
     * The answer code of the APlus server at the plugin host name and the APlus port, over HTTPS.
     * The server's certificate chain is first taken into the aplusInteg trust store, which the
     * request then trusts, host name check included.
     */
    public int getRequestResponseCode() throws Exception {
        String host = getPluginHostName();
        // A missing or non-numeric aplusPort setting throws NumberFormatException before any
        // connection is made.
        int port = Integer.parseInt(getSetting("aplusPort"));
        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", host, port, false, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, "/").openConnection();
        connection.setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLContext("aplusInteg").getSocketFactory());
        // Both waits are 15 seconds; the disconnect in finally runs whether or not a code came
        // back.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public static synchronized String getSetting(String key) {
        if (settings == null) {
            // Loaded once; if loading fails, settings stays null, so the next call tries again.
            try (InputStream in = AplusQSUtil.class.getResourceAsStream(QS_SETTINGS_RESOURCE)) {
                settings = new JSONObject(new JSONTokener(in));
            } catch (Exception e) {
                throw new IllegalStateException("quick-setup settings " + QS_SETTINGS_RESOURCE + " cannot be read", e);
            }
        }
        return settings.optString(key, null);
    }
}
