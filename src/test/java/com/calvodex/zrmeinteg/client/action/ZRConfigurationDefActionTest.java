/*
 * Drives the settings action of the analytics integration against the environment that start()
 * prepares once and restore() undoes at the end, checking how request values are cleaned into the
 * form, how uploads start and report their status, and what the schedule parsing, error-code
 * lookup, instant-upload limit and URL helpers return. The tests share stored settings through the
 * ZRConfigurator and DataSyncer instances. Each upload is followed by waitForUpload before its
 * status or files are read, so one upload has ended before the next step starts.
 */
package com.calvodex.zrmeinteg.client.action;

import static com.calvodex.zrmeinteg.ZRTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import java.io.File;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZRConfigurationDefActionTest {

    /**
     * Reads and writes the stored integration settings that every test here depends on, so a row
     * written by one test stays visible to the others.
     */
    ZRConfigurator config = ZRConfigurator.getInstance();

    @BeforeAll
    static void begin() throws Exception {
        start();
    }

    @AfterAll
    static void end() throws Exception {
        restore();
    }

    /** The settings page: the licence stand-in answers AuthError; behind it the page's steps run directly. */
    @Test
    void settingsPage() throws Exception {
        // The mapping knows only the AuthError forward, and execute gets a null form and response,
        // which is enough because the expected outcome is that forward.
        ZRConfigurationDefAction action = new ZRConfigurationDefAction();
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("AuthError", "/AuthError.jsp", false));
        Map<String, Object> attributes = new HashMap<>();
        String token = issueToken("admin@localhost");
        HttpServletRequest request = request(attributes, "mode", "saveandsync", "isZROP", "true",
                "zropURL", serverURL.substring(8) + "/x?y", "isSSOEnabled", "true", "aplusintegCustomTrustStore", "on",
                "rootUserEmailID", "admin@localhost; rm -rf /", "rootUserATKey", Base64.getEncoder().encodeToString(token.getBytes()),
                "fromDate", "1700000000000", "zrDbname", "Desk Analytics");
        assertEquals("AuthError", action.execute(mapping, null, request, null).getName());

        // With execute stopped at AuthError, the remaining steps are called one by one, starting
        // with initVariables before any form is built.
        action.initVariables();
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        action.constructZRConfigFormWithZRConfigValues(request, form);
        assertEquals(serverURL + " " + serverURL + "/iam", form.getURL() + " " + form.getAccountsURL());
        assertTrue(form.getIsSSOEnabled() && form.getIsSSLEnabled() && form.isResetAtKey());
        // The semicolon and spaces are stripped from "admin@localhost; rm -rf /", giving
        // "admin@localhostrm-rf/", and the Base64 value is read back as the raw token.
        assertEquals("admin@localhostrm-rf/ " + token, form.getRootUserEmailID() + " " + form.getRootUserATKey());
        // The token was issued for admin@localhost, so the cleaned address is set back before
        // syncing with it.
        form.setRootUserEmailID("admin@localhost");

        // Messages go into the attributes map that the request was built over, which is how the
        // result of initDataSync is read back.
        action.initDataSync(form, request, "saveandsync");
        assertTrue(((String) attributes.get("operation_success")).contains("upload of the data has started"));
        assertEquals("Success", waitForUpload());
        config.saveSchedule("Repeat", "6");
        ZRConfigurationDefForm shown = new ZRConfigurationDefForm();
        action.getAllConfigurationData(shown);
        // The expected values are the request's fromDate, the hour just saved, the workspace name,
        // admin listed as Administrator, the last upload status, and a database id that is
        // present.
        assertEquals("1700000000000 6 Desk Analytics Administrator Success true", shown.getFromDate() + " " + shown.getEveryDayHour() + " "
                + shown.getZrDatabaseName() + " " + shown.getSharedUsers().get("admin@localhost") + " " + shown.getSyncStatus() + " " + (shown.getDataBaseID() != null));

        config.repopulateZReportsandSync();
        // repopulateZReportsandSync starts an upload that reports its type as Initial, and that
        // upload must also end in Success.
        assertEquals("Initial Success", DataSyncer.getInstance().getOnGoingUploadType() + " " + waitForUpload());
        // An invalid token makes the resync fail, and the refusal text goes into operation_failed.
        form.setRootUserATKey("not-a-token");
        action.initDataSync(form, request, "resync");
        assertTrue(((String) attributes.get("operation_failed")).contains("refused the e-mail id or the auth token"));
        config.removeConfigurationDetails();
        assertFalse(config.getZRIntegrationStatus());

        ZRConfigurationDefForm cloud = new ZRConfigurationDefForm();
        // With isZROP false, the URL and template e-mail come from somewhere other than this
        // request, which carries neither of them.
        action.constructZRConfigFormWithZRConfigValues(request(attributes, "isZROP", "false", "clientGrid", "1", "fromDate_Display", "From"), cloud);
        assertEquals("https://localhost:8444 template@reports.example", cloud.getURL() + " " + cloud.getTemplateEmailId());

        action.addSuccessMessage(request, "s");
        action.addInfoMessage(request, "i");
        action.addWarningMessage(request, "w");
        action.addFailureMessage(request, "f", true);
        // Success and info messages get a label, and the warning message does not. The true flag
        // adds an error code to the failure, and [0-9,]+ also accepts digits that are grouped with
        // commas.
        assertTrue((attributes.get("operation_success") + "|" + attributes.get("operation_info") + "|" + attributes.get("operation_warning") + "|"
                + attributes.get("operation_failed")).matches("Success: s\\|Information: i\\|w\\|Failure: f<br><br> Error code: [0-9,]+"));
    }

    @Test
    void initialUploadFromDateLeavesOlderRequestsOut() throws Exception {
        // Triples of table, key and value. The stored FromDate of 2000 falls between the
        // CREATEDTIME values 1000 and 3000 of the rows inserted below.
        String[] rows = {"ZROPInfo", "URL", serverURL, "ZRConfig", "EmailID", "from@localhost", "ZRConfig", "ATKey", issueToken("from@localhost"), "ZRConfig", "ZRDatabaseName", "From Workspace", "ZRConfig", "FromDate", "2000"};
        for (int i = 0; i < rows.length; i += 3) {
            config.updateZReportsConfigurationDetails(rows[i], rows[i + 1], rows[i + 2]);
        }
        SDQueryExecutor.execUpdate("INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME) VALUES (9100001, 'old', 1000), (9100002, 'new', 3000)");
        try {
            SDQueryExecutor.execUpdate("INSERT INTO WorkOrder_Fields (WORKORDERID) VALUES (9100001), (9100002)");
            DataSyncer.getInstance().doInitialSync(2000);
            assertEquals("Success", waitForUpload());
            File temp = new File(System.getProperty("server.home"), "stubs/zreports/uploadtool/temp");
            String sent = FileUtils.readFileToString(new File(temp, "WorkOrder.csv"), "UTF-8") + FileUtils.readFileToString(new File(temp, "WorkOrder_Fields.csv"), "UTF-8");
            // split with limit -1 keeps trailing empty pieces, so a length of 3 means 9100002
            // starts a line twice, once in each CSV, and a length of 1 means 9100001 starts no
            // line at all.
            assertEquals("3 1", sent.split("\n9100002", -1).length + " " + sent.split("\n9100001", -1).length);
            // Upload Now keeps the stored from date
            DataSyncer.getInstance().doInstantSync();
            assertEquals("Success", waitForUpload());
            sent = FileUtils.readFileToString(new File(temp, "WorkOrder.csv"), "UTF-8") + FileUtils.readFileToString(new File(temp, "WorkOrder_Fields.csv"), "UTF-8");
            assertEquals("3 1", sent.split("\n9100002", -1).length + " " + sent.split("\n9100001", -1).length);
        } finally {
            SDQueryExecutor.execUpdate("DELETE FROM WorkOrder WHERE WORKORDERID IN (9100001, 9100002)");
        }
    }

    @Test
    void errorCodesToKeysAnUnknownCodeKeeps6001sKey() {
        assertEquals(IntegrationException.ERRORCODE_6002_MESSAGE, new IntegrationException(6002).getErrorMessage());
        // 9999 has no message of its own, so the 6001 message is used.
        assertEquals(IntegrationException.ERRORCODE_6001_MESSAGE, new IntegrationException(9999).getErrorMessage());
    }

    @Test
    void everyDayReadsAsAtRepeatOrNothing() throws Exception {
        ZRConfigurationDefAction action = new ZRConfigurationDefAction();
        HashMap<String, String> values = new HashMap<>(Map.of("EveryDay", "E:@10:30"));
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        action.setZRConfiguredValues(form, values);
        // "E:@10:30" reads as At with time 10:30. With no FromDate in the map, the from date reads
        // -1.
        assertEquals("At 10:30 -1", form.getEveryDayType() + " " + form.getEveryDayTime() + " " + form.getFromDate());
        values.put("EveryDay", "E:6");
        action.setZRConfiguredValues(form, values);
        assertEquals("Repeat 6", form.getEveryDayType() + " " + form.getEveryDayHour());
        // A fresh form is needed here, because the old one would still hold Repeat from the
        // previous call.
        form = new ZRConfigurationDefForm();
        values.put("EveryDay", "None");
        action.setZRConfiguredValues(form, values);
        assertNull(form.getEveryDayType());
    }

    @Test
    void instantSyncLimitCountsTodayOnly() throws Exception {
        config.updateZReportsConfigurationDetails("SyncStatus", "InstantSyncCount", "6");
        config.updateZReportsConfigurationDetails("SyncStatus", "InstantSyncDate", LocalDate.now().toString());
        // A count of 6 for today is still under the limit; elsewhere, a count of 7 reaches it.
        assertFalse(DataSyncer.getInstance().isInstantSyncCountLimitReached());
        config.updateZReportsConfigurationDetails("SyncStatus", "InstantSyncDate", LocalDate.now().minusDays(1).toString());
        // A stored date from yesterday makes the count read 0, so only today's uploads are
        // counted.
        assertEquals(0, DataSyncer.getInstance().getInstantSyncCount());
    }

    @Test
    void requestValuesAreCleanedAndURLsSplit() {
        // The characters ; | ` $ ( ), the space and the newline are all removed, leaving the bare
        // address.
        assertEquals("abcde@x.com", ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().removeOSCommandInjectionChars("a;b|c`d$(e)@x.com \n"));
        IntegCommonUtil u = IntegCommonUtil.getInstance();
        String url = "https://u@reports.example:8444/p?q";
        // The user part, path and query are dropped from the host. An explicit port is kept, and a
        // value without a scheme still splits into host and port.
        assertEquals("reports.example 8444 localhost 8096", u.getHostNameFromURL(url) + " " + u.getPortFromURL(url) + " " + u.getHostNameFromURL("localhost:8096") + " " + u.getPortFromURL("localhost:8096"));
        // Without a port, https gives 443 and http gives 80.
        assertEquals("443 80", u.getPortFromURL("https://reports.example") + " " + u.getPortFromURL("http://reports.example/x"));
    }
}
