/*
 * Covers the APlus quick setup. The servlet, called first, only forwards to the auth error page,
 * and the Installer steps after it are called directly in the servlet's order. The tests run in
 * @Order sequence and share state: the AplusQSUtil attributes, the files under server.home/meaplus
 * and the APlus process started by a later step, so each test starts from what the one before
 * left. setUp serves the files of stubs/aplus on the port of the downloadUrl setting with the JDK
 * HttpServer and sets user id 1; tearDown stops that server, ends spawned processes and removes
 * files, trust store and attributes. The last tests cover Windows result codes, the poll limits
 * and which attributes a retry clears.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.servlet.AplusQuickSetupServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The servlet refuses behind the licence stand-in; the quick-setup jobs behind it are called
 * directly in the order the servlet would run them, then the rules of the polls.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallerTest {
    static final String HOME = System.getProperty("server.home");
    /**
     * Deleted before and after the class, so every run starts without an earlier installation.
     */
    static final File MEAPLUS = new File(HOME, "meaplus");
    static HttpServer downloads;
    static AplusQSUtil qs;

    @BeforeAll
    static void setUp() throws Exception {
        PersistenceInitializer.initializeDB(HOME + File.separator + "conf");
        PersistenceInitializer.initializeMickey(true);
        FileUtils.deleteDirectory(MEAPLUS);
        qs = AplusQSUtil.getInstance();
        // Removes every stored attribute so no earlier run's quick-setup state leaks in.
        qs.getAttributes().keySet().forEach(qs::removeAplusAttribute);
        // the download URL of the settings, served from stubs/aplus as the README's file server does
        URL url = new URL(AplusQSUtil.getSetting("downloadUrl"));
        // Bound to the port of the configured download URL; each request path is read from under
        // stubs/aplus and sent with status 200.
        downloads = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        downloads.createContext("/", ex -> {
            byte[] body = Files.readAllBytes(Path.of(HOME, "stubs", "aplus", ex.getRequestURI().getPath()));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        downloads.start();
        // Sets user id 1 in the thread context; tearDown clears it.
        ServiceDeskUtil.getInstance().setUserId(1L);
    }

    @AfterAll
    static void tearDown() throws Exception {
        downloads.stop(0);
        stopAplus();
        FileUtils.deleteDirectory(MEAPLUS);
        PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", null, null);
        new File(HOME, "custom_truststore").delete();
        qs.getAttributes().keySet().forEach(qs::removeAplusAttribute);
        ServiceDeskUtil.getInstance().clearThreadContext();
    }

    static void stopAplus() throws Exception {
        // Finds this JVM's descendant processes whose command line names standin.AnalyticsServer,
        // and destroys each one and waits for its exit before files are deleted; a process with no
        // visible command line is skipped.
        for (ProcessHandle p : ProcessHandle.current().descendants().toArray(ProcessHandle[]::new)) {
            if (p.info().commandLine().orElse("").contains("standin.AnalyticsServer")) {
                p.destroy();
                p.onExit().get();
            }
        }
    }

    static String aplusHome() {
        return AplusQSUtil.getAplusHomeDir();
    }

    @Test
    @Order(0)
    void servletAnswersAuthErrorAndDoesNothing() throws Exception {
        List<String> forwards = new ArrayList<>();
        // getParameter answers "download" for every name, and each dispatcher call records its
        // method name together with the path asked of getRequestDispatcher.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (p, m, a) -> switch (m.getName()) {
                case "getParameter" -> "download";
                case "getRequestDispatcher" -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RequestDispatcher.class},
                    (d, f, b) -> forwards.add(f.getName() + " " + a[0]));
                default -> null;
            });
        // The response is null, so the test also shows that this path never touches it.
        new AplusQuickSetupServlet().doPost(request, null);
        assertEquals(List.of("forward /jsp/zreports/AuthError.jsp"), forwards);
        // no installer, no response file, no state file
        assertFalse(MEAPLUS.exists());
    }

    @Test
    @Order(1)
    void installRunsTheDownloadedInstaller() throws Exception {
        // getInstance runs before the static initiateDownload, and once the download is started
        // the quick setup counts as in process.
        Downloader.getInstance();
        Downloader.initiateDownload();
        assertTrue(qs.isQuickSetupInProcess());
        Installer.getInstance().install();
        assertTrue(qs.getBoolean("isChmodCmdSuccess"));
        assertTrue(qs.getBoolean("isInstallCmdExecuted"));
        assertTrue(qs.getBoolean("install_init_status"));
        assertTrue(new File(qs.getString("executablePath")).canExecute());
        // Attributes are also written to aplusQuickSetup.json, which must show the install command
        // as executed.
        String saved = Files.readString(Path.of(MEAPLUS.getPath(), "aplusQuickSetup.json"));
        assertTrue(saved.contains("\"isInstallCmdExecuted\": true"));
    }

    @Test
    @Order(2)
    void progressFindsTheLinuxLogAndFailsOnAnErrorLine() throws Exception {
        Installer.getInstance().getInstallationProgressStatus();
        assertTrue(qs.getBoolean("install_progress_status"));
        String log = qs.getString("installLogFilePath");
        assertTrue(log.contains("_CalvoDex_APlus_installation" + File.separator + "Logs"));
        // The log found under the installation's Logs folder is copied to
        // meaplus/aplusInstall.log.
        assertEquals(Files.readString(Path.of(log)), Files.readString(Path.of(MEAPLUS.getPath(), "aplusInstall.log")));

        // A line with Status: ERROR appended to the log makes the next poll fail.
        Files.writeString(Path.of(log), "Install File: bin/app_ctl.sh    Status: ERROR\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        // Cleared so the assertion below sees only what the second poll sets.
        qs.removeAplusAttribute("install_progress_status");
        Installer.getInstance().getInstallationProgressStatus();
        assertFalse(qs.getBoolean("install_progress_status"));
        assertEquals("ERROR", qs.getString("linuxInstallStatus"));
        assertEquals(Installer.errMsg, qs.getString("APLUS_INSTALL_MESSAGE"));
    }

    @Test
    @Order(3)
    void lockCheckThenStartWritesTheAdminEmailAndStartsAplus() throws Exception {
        assertTrue(Installer.getInstance().isAPlusLockFileCreated());
        assertTrue(new File(aplusHome(), "quicksetup.lock").exists());
        Installer.getInstance().checkAndStartAplus();
        assertTrue(qs.getBoolean("isAplusStarted"));
        String installTxt = Files.readString(Path.of(aplusHome(), "conf", "install.txt"));
        // The admin's address must be written as a whole line of install.txt.
        assertTrue(installTxt.contains("user.emailid=administrator@localhost\n"));
    }

    @Test
    @Order(4)
    void completeWaitsForTheServerOverHttps() throws Exception {
        // Checks once a second, at most 30 times, until the server answers.
        for (int i = 0; i < 30 && !qs.getBoolean("install_complete_status"); i++) {
            Thread.sleep(1000);
            Installer.getInstance().isInstallationComplete();
        }
        assertTrue(qs.getBoolean("install_complete_status"));
        assertEquals("integ", qs.getString("currentAction"));
        assertEquals(AplusQSUtil.successMessage, qs.getString("APLUS_INSTALL_MESSAGE"));
        assertFalse(qs.isQuickSetupInProcess());
    }

    @Test
    @Order(5)
    void retryDeletesTheInstallAndDownloadsAgain() throws Exception {
        stopAplus();
        File exe = new File(qs.getString("executablePath"));
        // A modification time of 0 lets the check below see that a fresh executable replaced this
        // one.
        assertTrue(exe.setLastModified(0));
        Installer.getInstance().tryDownloadAndInstallAgain();
        assertFalse(new File(aplusHome()).exists());
        assertNull(qs.getString("isInstallCmdExecuted"));
        assertNull(qs.getString("install_complete_status"));
        assertEquals("download", qs.getString("currentAction"));
        assertTrue(exe.exists() && exe.lastModified() > 0);
        assertTrue(qs.getBoolean("isDownloadCompleted"));
    }

    @Test
    @Order(6)
    void windowsResultCodes() throws Exception {
        Path log = Path.of(MEAPLUS.getPath(), "aplusInstall.log");
        qs.addAplusAttribute("installLogFilePath", log.toString());
        Installer installer = Installer.getInstance();
        // A result code of 0 after the section header is stored as "0" and marks progress as good.
        Files.writeString(log, "[ResponseResult]\nResultCode=0\n");
        installer.getWindowsInstallResultCode();
        assertEquals("0", qs.getString("windowsInstallResultCode"));
        assertTrue(qs.getBoolean("install_progress_status"));

        qs.removeAplusAttribute("install_init_status");
        // For -1 the stored value is the whole line "ResultCode=-1", install_init_status stays
        // unset and errMsg mentions the prerequisites.
        Files.writeString(log, "ResultCode=-1\n");
        installer.getWindowsInstallResultCode();
        assertEquals("ResultCode=-1", qs.getString("windowsInstallResultCode"));
        assertNull(qs.getString("install_init_status"));
        assertTrue(Installer.errMsg.contains("prerequisites"));

        Files.writeString(log, "ResultCode=-3\n");
        installer.getWindowsInstallResultCode();
        assertEquals("-3", qs.getString("windowsInstallResultCode"));
        assertTrue(Installer.errMsg.contains("install APlus on " + AplusQSUtil.getPluginHostName()));
    }

    @Test
    @Order(7)
    void pollsFailOnlyPastTheirLimits() throws Exception {
        // no install log, no lock file and nothing listening on the APlus port
        qs.addAplusAttribute("installLogFilePath", new File(MEAPLUS, "missing.log").getPath());
        // Each counter starts one below its limit, so the first pass still succeeds and the second
        // goes over: instPrgChkCount goes 299, 300, 301 and fails only at 301.
        qs.addAplusAttribute("instPrgChkCount", 299);
        qs.addAplusAttribute("instCompCount", 49);
        qs.addAplusAttribute("chkAplusAccessCount", 89);
        for (int poll = 0; poll < 2; poll++) {
            String expected = poll == 0 ? AplusQSUtil.successMessage : Installer.errMsg;
            // Reset to the success message before each call, so each assertion reflects that call
            // alone.
            qs.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
            Installer.getInstance().getInstallationProgressStatus();
            assertEquals(expected, qs.getString("APLUS_INSTALL_MESSAGE"));
            qs.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
            Installer.getInstance().checkAndStartAplus();
            assertEquals(expected, qs.getString("APLUS_INSTALL_MESSAGE"));
            qs.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
            Installer.getInstance().isInstallationComplete();
            assertEquals(poll == 0, qs.getString("APLUS_INSTALL_MESSAGE").equals(AplusQSUtil.successMessage));
        }
        assertEquals("301", qs.getString("instPrgChkCount"));
        assertEquals("51", qs.getString("instCompCount"));
        assertTrue(qs.getString("APLUS_INSTALL_MESSAGE").startsWith("APlus did not start."));
    }

    @Test
    @Order(8)
    void removeInstallSpecificAttributesKeepsTheDownload() throws Exception {
        Installer installer = Installer.getInstance();
        // All set to "1" first, so the assertions below prove each key is removed rather than
        // never set.
        String[] keys = {"install_init_status", "isInstallCmdExecuted", "install_cmd_resp", "install_progress_status", "isApluslockCreated",
            "isInstallTxtUpdated", "instPrgChkCount", "instCompCount", "windowsInstallResultCode", "isAplusStarted", "chkAplusAccessCount"};
        for (String key : keys) {
            qs.addAplusAttribute(key, "1");
        }
        qs.addAplusAttribute("APLUS_INSTALL_MESSAGE", "failed");
        installer.removeInstallSpecificAttributes();
        for (String key : keys) {
            assertNull(qs.getString(key), key);
        }
        assertEquals(AplusQSUtil.successMessage, qs.getString("APLUS_INSTALL_MESSAGE"));
        // The downloaded executable is left in place, so a retry of the install need not download
        // again.
        assertTrue(new File(qs.getString("executablePath")).exists());
    }
}
