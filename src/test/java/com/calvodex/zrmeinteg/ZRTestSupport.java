/*
 * Shared setup for the integration tests. start initialises the database only once, picks a free
 * port and launches standin.AnalyticsServer there, then on every call saves and empties six
 * ZRConfigurator categories and adds a trust store entry for the server under module aplusInteg.
 * restore waits for a running upload, removes that trust store, schedules the upload with "None"
 * and writes the saved categories back. issueToken, waitForUpload and request give tests a login
 * token, an upload wait and a proxy servlet request.
 */
package com.calvodex.zrmeinteg;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

/** The stand-in server on a free port; the settings restored after a test class. */
public class ZRTestSupport {

    /**
     * Null until the first start, and the null check makes the database setup and server launch
     * happen only once per JVM.
     */
    public static String serverURL;
    private static final ZRConfigurator CONFIG = ZRConfigurator.getInstance();
    private static final Map<String, Map<String, String>> SAVED = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (serverURL == null) {
            PersistenceInitializer.initializeDB(System.getProperty("server.home") + "/conf");
            PersistenceInitializer.initializeMickey(true);
            // The socket is opened on port 0 only to learn a free port and is closed right away,
            // before the server is launched on that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                serverURL = "https://localhost:" + socket.getLocalPort();
            }
            standin.AnalyticsServer.main(new String[]{serverURL.substring(18)});
        }
        for (String category : new String[]{"ZROPInfo", "ZRConfig", "SyncStatus", "LicenseInfo", "Banner", "Installation"}) {
            SAVED.put(category, CONFIG.getCategoryValues(category));
            // Each category's values are saved before it is emptied, so restore can rebuild it.
            CONFIG.deleteZReportsConfigurationDetails(category, null);
        }
        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", "localhost", Integer.parseInt(serverURL.substring(18)), true, null);
    }

    public static void restore() throws Exception {
        // Waits for any running upload before the trust store and settings are changed.
        waitForUpload();
        PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", null, null);
        DataSyncer.getInstance().scheduleTheUpload("None", null);
        for (Map.Entry<String, Map<String, String>> category : SAVED.entrySet()) {
            // The category is emptied before the saved rows are written back, so keys added during
            // the test do not survive.
            CONFIG.deleteZReportsConfigurationDetails(category.getKey(), null);
            for (Map.Entry<String, String> row : category.getValue().entrySet()) {
                CONFIG.updateZReportsConfigurationDetails(category.getKey(), row.getKey(), row.getValue());
            }
        }
    }

    public static String issueToken(String email) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(serverURL + "/iam/token?email=" + email).openConnection();
        connection.setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLContext("aplusInteg").getSocketFactory());
        connection.setRequestMethod("POST");
        // (?s) lets . match newlines, and the greedy prefix makes the capture take the word
        // characters after the last "token="; a body without "token=" is returned unchanged.
        return new String(connection.getInputStream().readAllBytes()).replaceAll("(?s).*token=(\\w+).*", "$1");
    }

    public static String waitForUpload() throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, and returns whatever status
        // holds at the end, Running included.
        for (int i = 0; i < 300 && "Running".equals(DataSyncer.getInstance().getUploadStatus()); i++) {
            Thread.sleep(100);
        }
        return DataSyncer.getInstance().getUploadStatus();
    }

    public static HttpServletRequest request(Map<String, Object> attributes, String... params) {
        Map<String, String> map = new HashMap<>();
        // params are read as name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // attributes is the caller's own map, so values the code under test sets can be read back
        // by the test.
        return (HttpServletRequest) Proxy.newProxyInstance(ZRTestSupport.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter": return map.get((String) a[0]);
                case "getAttribute": return attributes.get((String) a[0]);
                case "setAttribute": return attributes.put((String) a[0], a[1]);
                case "getScheme": return "https";
                case "getRemoteUser": return "administrator";
                case "getLocale": return java.util.Locale.ENGLISH;
                default: return null;
            }
        });
    }
}
