/*
 * Calls ZRAJaxServlet.doPost directly, with a request built from name/value pairs and a proxy
 * response that only supplies a writer, and checks the text written back for upload, workspace,
 * schedule, retention, trust store, token, menu and banner actions. The setup stores a server URL,
 * an account, a fresh token and a workspace name for every test to use. It also saves the
 * analytics menu setting so it can be restored after the menu tests change it.
 */
package com.calvodex.zrmeinteg.client.servlet;

import static com.calvodex.zrmeinteg.ZRTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.SDStartFilter;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZRAJaxServletTest {

    static ZRConfigurator config = ZRConfigurator.getInstance();
    static GlobalConfigUtil global = GlobalConfigUtil.getInstance();
    static String menu;

    @BeforeAll
    static void configure() throws Exception {
        start();
        String[] rows = {"ZROPInfo", "URL", serverURL, "ZRConfig", "EmailID", "ajax@localhost", "ZRConfig", "ATKey", issueToken("ajax@localhost"), "ZRConfig", "ZRDatabaseName", "Ajax Workspace"};
        for (int i = 0; i < rows.length; i += 3) {
            config.updateZReportsConfigurationDetails(rows[i], rows[i + 1], rows[i + 2]);
        }
        // Saved so that end can put the menu setting back after enableMenu and disableMenu have
        // changed it.
        menu = global.getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH", "ADVANCEDANALYTICPLUS");
    }

    @AfterAll
    static void end() throws Exception {
        restore();
        // The whole category is cleared first, and the saved menu value is added back only if one
        // existed before the tests ran.
        com.calvodex.servicedesk.utils.SDQueryExecutor.execUpdate("DELETE FROM GlobalConfig WHERE CATEGORY = 'ADVANCEDANALYTICPLUS'");
        if (menu != null) {
            global.addOrUpdateGlobalConfig("ADVANCED_ANALYTICS_MENU_TECH", "ADVANCEDANALYTICPLUS", menu);
        }
    }

    static String post(String... params) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // getWriter is the only method the proxy answers; every other response call returns null,
        // so a call whose result is a primitive type would throw.
        new ZRAJaxServlet().doPost(request(new HashMap<>(), params), (HttpServletResponse) Proxy.newProxyInstance(
                ZRAJaxServletTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? writer : null));
        // Runs after every post, so thread state set by one servlet call does not carry over into
        // the next call on the same test thread.
        ServiceDeskUtil.getInstance().clearThreadContext();
        return out.toString();
    }

    static String zr(String parameter) throws Exception {
        return config.getConfigValue("ZRConfig", parameter);
    }

    static String dbExists(String name) {
        return post("action", "isDBExists", "isZROP", "true", "zropURL", serverURL, "emailID", "ajax@localhost", "zrDBName", name);
    }

    @Test
    void uploadNowAndWorkspaceExists() throws Exception {
        // The workspace is reported as missing before any upload has run, and as present
        // afterwards, even when the name is given in lower case.
        assertEquals("false", dbExists("Ajax Workspace"));
        List<String> systemErrors = new ArrayList<>();
        // Collects every log message beginning with "System error" from the integration logger
        // during the first upload request.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("System error")) {
                    systemErrors.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("com.calvodex.zrmeinteg").addHandler(handler);
        try {
            // The reply is the state "Running" followed directly by the message.
            assertEquals("RunningThe upload has started.", post("action", "zrUploadNow"));
        } finally {
            // The handler is removed in finally, so it does not stay attached to the shared logger
            // if the assertion fails.
            Logger.getLogger("com.calvodex.zrmeinteg").removeHandler(handler);
        }
        assertEquals(List.of(), systemErrors);
        // A second request made while the first upload is still running is turned away.
        assertEquals("An upload is running already. Try again when it has ended.", post("action", "zrUploadNow"));
        assertEquals("Success", waitForUpload());
        assertEquals(1, DataSyncer.getInstance().getInstantSyncCount());
        assertEquals("true", dbExists("ajax workspace"));
        // Setting the stored count to 7 reaches the daily limit; the reply still starts with the
        // "Running" state.
        config.updateZReportsConfigurationDetails("SyncStatus", "InstantSyncCount", "7");
        assertTrue(post("action", "zrUploadNow").startsWith("RunningToday's instant uploads have reached their limit"));
    }

    @Test
    void scheduleAndRetention() throws Exception {
        // An At schedule is stored as "E:@" plus the time, and the next upload time is set to that
        // minute.
        assertEquals("The schedule was saved.", post("action", "zrSaveScheduleInfo", "everyDayType", "At", "everyDayTime", "23:59"));
        assertEquals("E:@23:59", zr("EveryDay"));
        assertTrue(DataSyncer.getInstance().getNextUploadTime().endsWith("23:59:00"));
        post("action", "zrSaveScheduleInfo", "everyDayType", "Repeat", "everyDayHour", "6");
        assertEquals("E:6", zr("EveryDay"));
        // Repeat with the hour None turns the schedule off, stores "None" and clears the next
        // upload time.
        assertEquals("The scheduled upload is off.", post("action", "zrSaveScheduleInfo", "everyDayType", "Repeat", "everyDayHour", "None"));
        assertEquals("None Not Scheduled", zr("EveryDay") + " " + DataSyncer.getInstance().getNextUploadTime());
        post("action", "zrSaveRetentionPolicy", "month", "12");
        assertEquals("12", zr("EveryMonth"));
    }

    @Test
    void savedAtScheduleSetGoingAtStart() throws Exception {
        config.updateZReportsConfigurationDetails("ZRConfig", "EveryDay", "E:@23:58");
        // The running schedule is cleared while "E:@23:58" stays stored, so only the startup
        // filter's init can set it going again.
        DataSyncer.getInstance().scheduleTheUpload("None", null);
        new SDStartFilter().init(null);
        assertTrue(DataSyncer.getInstance().getNextUploadTime().endsWith("23:58:00"));
    }

    static boolean trusted() {
        return PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg");
    }

    @Test
    void serverUrlTrustStoreAndToken() throws Exception {
        // A false isSSLEnabled leaves no custom trust store, which is checked before the true
        // request adds one for aplusInteg.
        assertTrue(post("action", "getZROPUrl", "zropURL", serverURL, "isSSLEnabled", "false").startsWith("The certificate of the analytics server is not trusted"));
        assertFalse(trusted());
        assertEquals(serverURL + "/iam", post("action", "getZROPUrl", "zropURL", serverURL, "isSSLEnabled", "true"));
        assertTrue(trusted());
        String token = zr("ATKey");
        // The URL is passed without its scheme. The saved token is written back afterwards so that
        // other tests still have one.
        post("action", "deleteZROPAtKey", "zropURL", serverURL.substring(8));
        assertNull(zr("ATKey"));
        config.updateZReportsConfigurationDetails("ZRConfig", "ATKey", token);
    }

    @Test
    void menuAndBanner() throws Exception {
        assertEquals("{\"adv_analytics_menu\":\"true\"}", post("module", "advAnalyticPlus", "action", "enableMenu"));
        assertEquals("{\"adv_analytics_menu\":\"false\"}", post("module", "advAnalyticPlus", "action", "disableMenu"));
        post("action", "disableOauthAABanner");
        assertEquals("false", config.getConfigValue("Banner", "showOauthAABanner"));
    }
}
