/*
 * Runs a quick-setup install of the aplus component in stages. install launches a silent installer
 * as an operating-system process, and separate polling calls then read the installer's log, look
 * for lock files, rewrite install.txt and start the service, and probe its HTTP response. Stages
 * share state through the static fields and through attributes kept by AplusQSUtil and written out
 * with saveToJsonFile, so each poll sees the counters and flags left by earlier polls. getInstance
 * must run before any other method, because it sets bnd, errMsg, aplusQSUtil and zrHandler and
 * reloads the counters. Each polling method raises its own counter and stores a failure message in
 * APLUS_INSTALL_MESSAGE once its threshold is passed; it does not throw.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;

public class Installer implements AplusQSConstants {
	/**
	 * Loaded once, when the singleton is first built, and used for every message the class stores.
	 */
	static SDResourceBundle bnd = null;
    /**
     * Number of progress polls. It starts at -1, so the first poll raises it to 0, which the
     * Windows path uses to add a one-time pause. getInstance reloads it from the stored attribute
     * on each call, so the count carries over between calls.
     */
    static int instPrgChkCount = -1;
    /**
     * Number of checkAndStartAplus polls. Once it passes 50 without the lock flag set, a failure
     * message is stored.
     */
    static int instCompCount = -1;
    /**
     * Number of reachability probes in isInstallationComplete. The thresholds 5, 20, 90 and 100
     * there are compared against it.
     */
    static int chkAplusAccessCount = -1;
    /**
     * Path of the installer's log. On Linux, setLogFileForLinux replaces it with a file from the
     * installer's own Logs directory once one appears.
     */
    static String logFileName = null;
    static Installer installer = null;
    static AplusQSUtil aplusQSUtil = null;
    /**
     * Failure text that is stored when a stage fails. getInstance sets it only when building the
     * singleton, and checkInstallPrgInWindows replaces it with more specific text. Because it is
     * static, a replacement stays in effect for every later failure.
     */
    static String errMsg = "";
    static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * The singleton is created on the first call. Every call re-reads the util instance, the log
     * path, the three counters and the framework handler, so values stored by an earlier request
     * are picked up. A missing counter becomes -1, and a non-numeric stored value makes
     * Integer.parseInt throw out of this method.
     */
    public static Installer getInstance() throws Exception {
        if (installer == null) {
            installer = new Installer();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            errMsg = bnd.getString("qsetup.install.failed") + " " + bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
        }
        aplusQSUtil = AplusQSUtil.getInstance();
        logFileName = aplusQSUtil.getString("installLogFilePath");
        // Example: a stored "3" gives 3, and the next progress poll raises it to 4 and stores it
        // again.
        instPrgChkCount = aplusQSUtil.getString("instPrgChkCount") != null ? Integer.parseInt(aplusQSUtil.getString("instPrgChkCount")) : -1;
        instCompCount = aplusQSUtil.getString("instCompCount") != null ? Integer.parseInt(aplusQSUtil.getString("instCompCount")) : -1;
        chkAplusAccessCount = aplusQSUtil.getString("chkAplusAccessCount") != null ? Integer.parseInt(aplusQSUtil.getString("chkAplusAccessCount")) : -1;

        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();

        return installer;
    }

    /**
     * Resets the status attributes, clears any old log, starts the installer for the detected OS
     * and saves the attributes. On an OS type other than "windows" or "linux", no process is
     * started, but the attributes are still saved.
     */
    public void install() throws Exception {
        ZRLogger.log(Level.INFO, "[QSinstall] install method invoked..");

        // isInstallationComplete later changes this to "integ", and tryDownloadAndInstallAgain
        // changes it to "download".
        aplusQSUtil.addAplusAttribute("currentAction", "install");

        // Starts the run from the success message. Each failure path replaces it with errMsg or a
        // more specific text.
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);

        aplusQSUtil.addAplusAttribute("installInitTime", System.currentTimeMillis());

        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",  bnd.getString("qsetup.install.init"));
        String executableFileName = aplusQSUtil.getString("executablePath");
        String issFileName = aplusQSUtil.getString("issLocation") + aplusQSUtil.getString("issFileName");

        // A null path is rejected before any process starts. The error message is stored, but it
        // is not saved here.
        if (logFileName == null) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: ***  initiation failed  due to aplusinstall log filename is set as null");
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
            throw new Exception("[QSinstallError]aplus install log file is set as null");
        }
        // Removes the previous log so that progress polls do not read a ResultCode or ERROR line
        // left by an earlier run. A failed delete is only logged, and the install goes on.
        try {
            File installLog = new File(logFileName);
            if (installLog.exists()) {
                FileUtils.forceDelete(installLog);
            }
            ZRLogger.log(Level.INFO, "[QSinstall] *** installLog file chk and delete done. ");
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: initiation check failed due to...", e);
        }

        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",  bnd.getString("qsetup.install.prg.txt"));

        if ("windows".equals(AplusQSUtil.getOSType()) ) {
            initInstallInWindows();
        } else if ("linux".equals(AplusQSUtil.getOSType())) {
            initInstallInLinux(executableFileName, issFileName);
        }
        
        // On Windows this can run before the launcher thread has saved its own flag.
        aplusQSUtil.saveToJsonFile();
    }

    /**
     * Starts the installer on a background thread and returns at once. Progress is then read from
     * the log by getInstallationProgressStatus.
     */
    private void initInstallInWindows() throws Exception {
        // The iss file and the log path are given relative to the working directory that exec
        // receives below, the meaplus directory one level above the current directory.
        String installCmd = "cmd /C " + aplusQSUtil.getString("sourceFile") + " -s -a -s -f1." + File.separator + aplusQSUtil.getString("issFileName") + " -f2." + File.separator + "aplusInstall.log";
        ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd:::");
        try {
        	// exec returns without waiting for the installer. A command that cannot be started sets
        	// APLUS_INSTALL_MESSAGE from inside this thread; the catch below sees only a failure to
        	// start the thread.
        	new Thread(() -> {
        	    try {
        	        ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd::: thread going to be invoked ");
        	        // exec does not wait for the installer, and the process's output is not read.
        	        Runtime.getRuntime().exec(installCmd, null, new File("." + File.separator + ".." + File.separator + "meaplus"));
        	        zrHandler.logRemoteCommand("SDPHome/meaplus INSTALL_APLUS CMD");
        	        // The executed flag is set and saved as soon as the process starts, not when
        	        // the installer finishes.
        	        setInstallationCmdExecuted(true);
        	        ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd successfully executed..{0}", System.currentTimeMillis());

        	        aplusQSUtil.saveToJsonFile();

        	    } catch (IOException e1) {
        	        // Only an IOException from exec replaces the message with errMsg. Other
        	        // exceptions are printed only, and the message stays unchanged.
        	        e1.printStackTrace();
        	        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
        	    } catch (Exception e1) {
        	        e1.printStackTrace();
        	    }

        	}).start();
        } catch (Exception e) {
            // Reached only if the thread cannot be created or started. Failures inside the thread
            // are handled there.
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
            throw e;
        }
    }

    /**
     * Makes the installer executable and then runs it silently, reading its output in this thread.
     * A failure to start either command stores errMsg and rethrows the IOException.
     */
    private void initInstallInLinux(String executableFileName, String issFileName) throws Exception {
        String chmodCmd = "chmod 755 " + AplusQSUtil.getServiceDeskHomeDir()+"meaplus" + File.separator + aplusQSUtil.getString("sourceFile");
        ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux chmod cmd:::");
        boolean isChmodCmdSuccess = false;
        try {
            // Reading stdout to its end blocks until chmod closes the stream, so this method waits
            // for chmod to finish.
            Process chmodProcess = Runtime.getRuntime().exec(chmodCmd);
            zrHandler.logRemoteCommand("chmod 755 <SDPHome>/meaplus/SRC_FILE");
            String respOutput = "", errOutput = "";
            String s = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(chmodProcess.getInputStream()));
            while ((s = br.readLine()) != null)
                respOutput += s + "\n";
            ZRLogger.log(Level.INFO, "[QSinstall]-init linux chmod cmd response output:: {0} ", respOutput);
            aplusQSUtil.addAplusAttribute("install_chmod_resp", respOutput);
            // Stderr is read only while ready() reports buffered data, so lines not yet available
            // are skipped.
            BufferedReader br2 = new BufferedReader(new InputStreamReader(chmodProcess.getErrorStream()));
            while (br2.ready() && (s = br2.readLine()) != null)
                errOutput += s;
            br.close();
            br2.close();
            ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux chmod cmd response errOutput:: {0} ", errOutput);
            aplusQSUtil.addAplusAttribute("install_chmod_err", errOutput);
            // Set after the command has run and its streams were read without an IOException. The
            // chmod exit status is not examined.
            isChmodCmdSuccess = true;
        } catch (IOException ex) {
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
            ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: linux chmod cmd response output: ", ex);
            throw ex;
        }
        aplusQSUtil.addAplusAttribute("isChmodCmdSuccess", isChmodCmdSuccess);
        if (isChmodCmdSuccess) {
            // Silent-mode command: the executable, -f with the full iss path, then -i silent.
            String installCmd = executableFileName + " -f " + issFileName + " -i silent";
            try {
                Process process = Runtime.getRuntime().exec(installCmd);
                zrHandler.logRemoteCommand("SDPHome/meaplus INSTALL_APLUS CMD");
                ZRLogger.log(Level.INFO, "[QSinstall]-init  *** linux installCmd successfully executed");
                setInstallationCmdExecuted(true);

                // Saved before the pause so that pollers reading the JSON see isInstallCmdExecuted
                // even while this thread is still waiting.
                aplusQSUtil.saveToJsonFile();

                // Pauses 7 seconds before reading. The readLine loop that follows then blocks
                // until the installer closes its stdout, so install() can return much later.
                Thread.sleep(7000);

                String respOutput = "";
                String errOutput = "";
                String s = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((s = br.readLine()) != null)
                    respOutput += s;
                br.close();
                ZRLogger.log(Level.INFO, "[QSinstall]-init  *** linux aplusinstall cmd response output:: {0}", respOutput);
                // When the output starts with this text, the run is discarded: attributes are
                // cleared, the executable and the aplus directory are deleted, and a new download
                // begins. Otherwise the output is recorded.
                if (respOutput.startsWith("The included VM could not be")) {
                    tryDownloadAndInstallAgain();
                } else {
                    aplusQSUtil.addAplusAttribute("install_cmd_resp", respOutput);
                    BufferedReader br2 = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (br2.ready() && (s = br2.readLine()) != null)
                        errOutput += s;
                    br2.close();
                    ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux aplusinstall cmd response errOutput:: {0} ", errOutput);
                    aplusQSUtil.addAplusAttribute("install_cmd_err", errOutput);
                    
                    aplusQSUtil.saveToJsonFile();
                    
                    // install_init_status becomes true only when the aplus directory exists and
                    // nothing was read from stderr. Otherwise it stays unset.
                    if (aplusQSUtil.isAPlusExist()) {
                        if ("".equals(errOutput)) {
                            aplusQSUtil.addAplusAttribute("install_init_status", true);
                        }
                    }
                }
            } catch (IOException ex) {
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
                ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: ***linux aplusinstall cmd response output: ", ex);
                throw ex;
            }
        }
    }

    /**
     * One progress poll. Every exception, including those thrown on purpose below, is caught at
     * the end. That catch stores errMsg without saving, so the caller never sees an exception.
     */
    public void getInstallationProgressStatus() {
        ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus called..");
        try {
            // After a fresh start the counter goes from -1 to 0 on the first poll, 1 on the
            // second, and so on.
            instPrgChkCount++;
            aplusQSUtil.addAplusAttribute("instPrgChkCount", instPrgChkCount);

            // Once the aplus directory exists on Linux, the poll switches to the installer's own
            // log inside it.
            if ("linux".equals(AplusQSUtil.getOSType()) && aplusQSUtil.isAPlusExist()) {
                setLogFileForLinux();
            }
            if (logFileName == null) {
                throw new Exception("[QSinstall]Err: logFileName is null!!");
            }
            try {
                File installLog = new File(logFileName);
                if (installLog.exists()) {
                    if ("windows".equals(AplusQSUtil.getOSType())) {
                        if (instPrgChkCount == 0) {
                            ZRLogger.log(Level.INFO, "[QSinstall] instPrgChkCount ==0 ");
                            // Only the first Windows poll waits 7 seconds before reading the log.
                            Thread.sleep(7000);
                        }
                        checkInstallPrgInWindows(installLog);
                    } else if ("linux".equals(AplusQSUtil.getOSType())) {
                        checkInstallPrgInLinux(installLog);
                    }

                    ZRLogger.log(Level.INFO, "**********INSTALL PROGRESS SUCCESS**********");
                } else {
                    // A missing log is tolerated until the counter exceeds 300. From -1, that
                    // happens on the 302nd poll, which raises the counter to 301.
                    if (instPrgChkCount > 300) {
                        ZRLogger.log(Level.SEVERE, "The log file is not yet created...Hence unable to check progress status..");
                        throw new Exception("[QSinstall]Err: Installation was unsuccesful since the log file is not at all created!!");
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            // Saved only when the poll completes without an exception.
            aplusQSUtil.saveToJsonFile();
        } catch (Exception ex) {
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: Exception in getting install prg status..", ex);
        }
    }

    /**
     * Runs the Windows result-code check without touching the poll counter. A failing code is only
     * logged here, but the attributes and errMsg set before the throw stay in place.
     */
    public void getWindowsInstallResultCode() {
        ZRLogger.log(Level.INFO, "[QSinstall] getWindowsInstallResultCode installLog called..{0}", logFileName);
        if (logFileName != null) {
            try {
                File installLog = new File(logFileName);
                if (installLog.exists()) {
                    checkInstallPrgInWindows(installLog);
                    ZRLogger.log(Level.INFO, "[QSinstall] getWindowsInstallResultCode invoked");
                }
            } catch (Exception ex) {
                ZRLogger.log(Level.SEVERE, "[QSinstallERR] getWindowsInstallResultCode installLog exists..{0}", logFileName);
            }
        }
    }

    /**
     * Reads the log for the first line that starts with "ResultCode=". A zero code marks progress.
     * A non-zero code records the code, replaces errMsg and throws. Without such a line, only
     * install_init_status is set.
     */
    private void checkInstallPrgInWindows(File installLog) throws Exception {
        BufferedReader bfr = null;
        String line = null;
        String resultCode = null;

        // The product name and prerequisite link depend on the build type. Both are inserted into
        // the failure messages below.
        String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
        String prereqlink = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.qsetup.prereq.link") : bnd.getString("qsetup.prereq.link");
        try {
            bfr = new BufferedReader(new InputStreamReader(new FileInputStream(installLog), "UTF-8"));
            while ((line = bfr.readLine()) != null) {
                if (line.startsWith("ResultCode=")) {
                    ZRLogger.log(Level.INFO, "[QSinstall]-checkInstallPrgInWindows :: line.startsWith(ResultCode=): {0} :", line);

                    resultCode = line;
                    // Traces: "ResultCode=0" stores "0" and marks progress. "ResultCode=-3" stores
                    // "-3" and the never-notify message. "ResultCode=1" stores the whole line and
                    // the prerequisite-link message.
                    if (!resultCode.contains("ResultCode=0")) {
                        if (resultCode.contains("ResultCode=-3")) {
                            aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "-3");
                            // This errMsg is static, so failures in later polls show this text
                            // too.
                            errMsg = bnd.getString("qsetup.install.failed") + ". " + bnd.getString("qsetup.set.nevernotify.info", new Object[] { AplusQSUtil.getPluginHostName(), prereqlink, "_blank" }) + " " + bnd.getString("qsetup.err.msg.tosupp", new Object[] { "/jsp/SupportLoading.jsp", "_blank", productName });
                            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS****silent installation inputs are not sufficient to proceed with the executable");
                            throw new Exception("[QSinstall]Err:Problem with silent installation of aplus. Check the iss file is compatible with download url");
                        }
                        aplusQSUtil.addAplusAttribute("windowsInstallResultCode", resultCode);
                        errMsg = bnd.getString("qsetup.install.failed") + ". " + bnd.getString("qsetup.err.msg.prereqlink", new Object[] { prereqlink, "_blank" }) + " " + bnd.getString("qsetup.err.msg.tosupp", new Object[] { "/jsp/SupportLoading.jsp", "_blank", productName });
                        ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS********Problem with silent installation:: resultCode received is :: {0} ", resultCode);
                        throw new Exception("[QSinstall]Err:Problem with silent installation:: resultCode received is : " + resultCode);
                    }
                    aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "0");

                    aplusQSUtil.addAplusAttribute("install_progress_status", true);
                    aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));
                    aplusQSUtil.saveToJsonFile();
                    ZRLogger.log(Level.INFO, "[QSinstall] -getInstallationProgressStatus ****SUCCESS****");
                    // Only the first ResultCode line is considered, and the rest of the log is not
                    // read.
                    break;
                }
            }
            // Reached whenever the log was read without a failing code, whether or not a
            // ResultCode line appeared. If none appeared, install_progress_status stays unset and
            // later polls read the log again.
            aplusQSUtil.addAplusAttribute("install_init_status", true);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in closing bufferedreader..", e);
                }
            }
        }
    }

    /**
     * Copies the log into the plugin's meaplus directory as aplusInstall.log, where a copy failure
     * is only logged. It then scans the log for a line containing " Status: ERROR".
     */
    private void checkInstallPrgInLinux(File installLog) throws Exception {
        try {
            ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus going to copy linux install txt in meaplus dir..");
            FileUtils.copyFile(new File(logFileName), new File(aplusQSUtil.getString("pluginHomeDir") + "meaplus" + File.separator + "aplusInstall.log"));
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus prob in copying linux install txt in meaplus dir due to ", e);
        }

        BufferedReader bfr = null;
        String line = null;
        String extractedCode = null;
        try {
            bfr = new BufferedReader(new InputStreamReader(new FileInputStream(installLog), "UTF-8"));
            while ((line = bfr.readLine()) != null) {
                if (line.contains(" Status: ERROR")) {
                    extractedCode = line;
                    aplusQSUtil.addAplusAttribute("linuxInstallStatus", "ERROR");
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS**   **Problem with silent installation::result line is : {0}, check the file:{1} ", new Object[] { line, logFileName });
                    // The first error line stops the scan. The whole line goes into the exception
                    // message, and the poll's outer catch stores errMsg.
                    throw new Exception("[QSinstall]Err: APLUS:Problem with silent installation:: resultCode received is : " + extractedCode);
                }
            }

            // Having no error line counts as progress as soon as the log exists, even if the
            // installer is still writing it.
            aplusQSUtil.addAplusAttribute("install_progress_status", true);
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: closing buffreader..", e);
                }
            }
        }
    }

    /**
     * Creates quicksetup.lock in the aplus home directory if that directory exists. An existing
     * file is left alone, and IO errors are only logged.
     */
    private void createPluginLockFileInAplus() {
        String aplushome = AplusQSUtil.getAplusHomeDir();
        ZRLogger.log(Level.INFO, "[QSinstall]-createPluginLockFileInAplus in {0}", aplushome);
        File aplusFolder = new File(aplushome);
        if (aplusFolder.exists() && aplusFolder.isDirectory()) {
            File pluginLockFile = new File(aplushome + File.separator + "quicksetup.lock");
            try {
                if (!pluginLockFile.exists()) {
                    pluginLockFile.createNewFile();
                }
                ZRLogger.log(Level.INFO, "[QSinstall]-quicksetup.lock successfully created LOCKFILE CREATIONS SUCCESS! ");
            } catch (IOException e) {
                ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in creating quicksetup.lock under aplushome..", e);
            }
        }
    }

    /**
     * Looks under the aplus home for a directory whose name matches the prefix and suffix checked
     * below, then takes the first file in its Logs subdirectory as the log to read.
     */
    private void setLogFileForLinux() {
        String aplushome = AplusQSUtil.getAplusHomeDir();
        File aplusFolder = new File(aplushome);
        if (aplusFolder.exists() && aplusFolder.isDirectory()) {
            File[] aplusFolderFiles = aplusFolder.listFiles();
            for (File f : aplusFolderFiles) {
                if (f.isDirectory() && f.getName().startsWith("_CalvoDex") && f.getName().endsWith("installation")) {
                    String installDirName = f.getName();
                    File logFilesDir = new File(aplushome + File.separator + installDirName + File.separator + "Logs");
                    File[] list = logFilesDir.listFiles();
                    // the Logs directory may not exist yet while the installer is still starting
                    if (list != null && list.length > 0) {
                        // listFiles gives no guaranteed order, so with several files the one
                        // chosen can vary. The path is also stored as installLogFilePath, which
                        // getInstance reloads on later calls.
                        logFileName = list[0].getAbsolutePath();
                        aplusQSUtil.addAplusAttribute("installLogFilePath", logFileName);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reports whether the aplus installer has written aplugin.lock. When it has, this sets
     * isApluslockCreated, updates the loader text and writes this plugin's own lock file. The
     * attributes are saved in every case.
     */
    public boolean isAPlusLockFileCreated() {
        boolean status = false;
        try {
            String aplusInstallCompleteChkLogFile = AplusQSUtil.getAplusHomeDir() + File.separator + "aplugin.lock";
            File f = new File(aplusInstallCompleteChkLogFile);
            if (f.exists()) {
                ZRLogger.log(Level.INFO, "[QSinstall]-isAPlusLockFileCreated ***  is true. ");
                status = true;
                aplusQSUtil.addAplusAttribute("isApluslockCreated", true);
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.completing.txt"));
                createPluginLockFileInAplus();
            }
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: isAPlusLockFileCreated *** aplusinstall initiation  check failed due to...", e);
        } finally {
            try {
                aplusQSUtil.saveToJsonFile();
            } catch (Exception e1) {
                ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in write json", e1);
            }
        }
        return status;
    }

    /**
     * One start poll. The service is started at most once. The start needs the lock flag from
     * isAPlusLockFileCreated, and it happens only in the same call that rewrites install.txt.
     * Errors are logged and stored as errMsg, and the attributes are saved in the finally block.
     */
    public void checkAndStartAplus() {
        ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus method invoked..");
        instCompCount++;
        aplusQSUtil.addAplusAttribute("instCompCount", instCompCount);
        try {
            // Proceeds only after the lock file has been seen and before the service has been
            // marked started.
            if (aplusQSUtil.getBoolean("isApluslockCreated") && !aplusQSUtil.getBoolean("isAplusStarted")) {
                aplusQSUtil.addAplusAttribute("isAplusStarted", false);

                ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus  Aplus install :: aplugin.lock file found and waiting for 2 seconds..");

                Thread.sleep(2000);

                // Once install.txt has been rewritten, the flag makes later polls skip this whole
                // block.
                if (!aplusQSUtil.getBoolean("isInstallTxtUpdated")) {
                    boolean isEmailUpdatedInInstallTxt = rewriteAPlusInstallTxt();
                    if (isEmailUpdatedInInstallTxt) {
                        String directory = AplusQSUtil.getAplusHomeDir() + File.separator + "bin" + File.separator;
                        if ((AplusQSUtil.getOSType()).equals("windows")) {
                            // Runs wrapper.exe from the bin directory against conf/wrapper.conf,
                            // one level up. exec does not wait for it.
                            Runtime.getRuntime().exec("cmd /C wrapper.exe -t .." + File.separator + "conf" + File.separator + "wrapper.conf", null, new File(directory));
                            ZRLogger.log(Level.INFO, "[QSinstall] -*checkAndStartAplus* APlus service start is initiated in windows");
                            zrHandler.logRemoteCommand("cmd /C wrapper.exe -t .." + File.separator + "conf" + File.separator + "wrapper.conf");
                        } else if (AplusQSUtil.getOSType().equals("linux")) {
                            // The service keeps running in the foreground; its console output is
                            // discarded so that a full pipe never stops it.
                            new ProcessBuilder("sh", "app_ctl.sh", "run").directory(new File(directory)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                            ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus APlus service is start initiated in linux");
                            zrHandler.logRemoteCommand("sh app_ctl.sh run");
                        }
                        // Set when the start command was issued, not when the service answers.
                        // Answering is checked by isInstallationComplete.
                        aplusQSUtil.addAplusAttribute("isAplusStarted", true);
                        
                        aplusQSUtil.saveToJsonFile();
                    }
                }
            } else {
                // This branch is taken whenever the condition above fails. A failure message is
                // stored once the counter passes 50.
                if (instCompCount > 50) {
                    throw new Exception("[QSinstall]Err: unable to start as the installation is not done properly. apluslock file is not at all created");
                }
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: checkAndStartAplus::", ex);
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
        } finally {
            try {
                aplusQSUtil.saveToJsonFile();
            } catch (Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in writing json", e);
            }
        }
    }

    /**
     * Copies conf/install.txt line by line into installtemp.txt, replacing each line that starts
     * with "user.emailid=" with the admin email. It then copies the temp file over the original
     * and deletes the temp file. Lines are rewritten with "\n" endings.
     */
    boolean rewriteAPlusInstallTxt() throws Exception {
        ZRLogger.log(Level.INFO, "[QSinstall]rewriteAPlusInstallTxt  invoked..");
        boolean isOverWritten = false;
        String srcFileName = AplusQSUtil.getAplusHomeDir() + File.separator + "conf" + File.separator + "install.txt";
        String tempFileName = AplusQSUtil.getAplusHomeDir() + File.separator + "conf" + File.separator + "installtemp.txt";

        File srcFile = new File(srcFileName);
        File destFile = new File(tempFileName);
        BufferedReader bfr = null;

        FileWriter fw = null;
        try {
            // Write the updated content to a temp file, which is later copied over the original file.
            bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "UTF-8"));

            String line = null;
            fw = new FileWriter(destFile);

            while ((line = bfr.readLine()) != null) {
                if (line.startsWith("user.emailid=")) {
                    // Example: "user.emailid=old@x" becomes "user.emailid=" followed by the value
                    // from getAplusAdminEmail. The other lines are copied unchanged.
                    line = "user.emailid=" + aplusQSUtil.getAplusAdminEmail();
                    ZRLogger.log(Level.INFO, "[QSinstall]rewriteAPlusInstallTxt emailid rewritten as :::: {0}", line);
                }
                fw.write(line + "\n");
            }
            
            fw.flush();
            fw.close();
            bfr.close();

            Thread.sleep(5000);
            FileUtils.copyFile(destFile, srcFile);
            destFile.delete();
            isOverWritten = true;
            aplusQSUtil.addAplusAttribute("isInstallTxtUpdated", true);
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err:-rewriteAPlusInstallTxt-Unable to write to issFile type due to :::", e);
            aplusQSUtil.addAplusAttribute("INSTALL_TXT_UPDATED_MESSAGE", "Unable to write installTxt due to " + e.getMessage());
            throw new Exception("[QSinstall]Err: Unable to write installTxt");
        } finally {
            if (bfr != null) {
                bfr.close();
            }
            if (fw != null) {
                fw.close();
            }
        }
        return isOverWritten;
    }
    
    /**
     * One reachability probe of the started service. It marks the install complete on HTTP 200, or
     * on 403 once more than 20 probes have run. Connection failures and other errors only store a
     * message after their thresholds. Handshake failures store an SSL message on any probe.
     */
    public void isInstallationComplete() throws Exception {
        ZRLogger.log(Level.INFO, "[QSinstall] isInstallationComplete invoked..");
        chkAplusAccessCount++;
        aplusQSUtil.addAplusAttribute("chkAplusAccessCount", chkAplusAccessCount);
        int respCode = 0;

        String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
        String prereqlink = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.qsetup.prereq.link") : bnd.getString("qsetup.prereq.link");
        // Cleared on every probe, so the SSL message remains only while handshakes keep failing.
        aplusQSUtil.removeAplusAttribute("SSL_FAILED_MESSAGE");

        try {
            respCode = AplusQSUtil.getInstance().getRequestResponseCode();
            ZRLogger.log(Level.INFO, "[QSinstall] isInstallationComplete respCode:: {0} ", respCode);
            // From the fifth probe on, the loader text switches to the startup-complete message.
            if (chkAplusAccessCount >= 5) {
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.aplus.startup.complete.txt"));
            }
            // Example: a 403 on probe 15 is ignored, while a 403 on probe 21 completes the
            // install. A 200 completes it on any probe.
            if (respCode == 200 || (chkAplusAccessCount > 20 && respCode == 403)) {
                aplusQSUtil.addAplusAttribute("install_complete_status", true);
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
                aplusQSUtil.addAplusAttribute("currentAction", "integ");
                aplusQSUtil.saveToJsonFile();
                ZRLogger.log(Level.INFO, "[QSinstall]  INSTALL COMPLETE!!");
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "[QSinstall] - isInstallationComplete - err....", e);
            // Refused connections are expected while the service starts up. Up to probe 90 they
            // are only logged, and after that the not-started message is stored.
            if (e instanceof ConnectException && chkAplusAccessCount > 90) {
                ZRLogger.log(Level.SEVERE, "[QSinstall] - ConnectException - chkAplusAccessCount > 90");
                String aplusNotStartedMsg= bnd.getString("qsetup.aplus.not.started", new Object[] { "/jsp/SupportLoading.jsp", "_blank", productName });
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", aplusNotStartedMsg);
            } else if ( e instanceof SSLHandshakeException){
            	ZRLogger.log(Level.SEVERE, "[QSinstall] Err: chkAplusAccessCount > 100");
            	// The help URL comes from configuration and is wrapped in an anchor inserted into
            	// the hostname-validation message.
            	String helpUrl= ConfigurationInterface.getInstance().getPropertyValue("APLUS_SSL_HELP_URL");
            	String htmlTag = "<a href=\""+helpUrl+"\">"+bnd.getString("sdp.common.link")+"</a>";
            	String message = bnd.getString("sdp.admin.zreports.qsetup.hostnamevalidation",new String[] {htmlTag});
            	aplusQSUtil.addAplusAttribute("SSL_FAILED_MESSAGE", message);
            }else {
                // Any other error stores the verification-failed message only after more than 100
                // probes.
                if (chkAplusAccessCount > 100) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall] Err: chkAplusAccessCount > 100");
                    aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.verify.install.status.failed") + " " + bnd.getString("qsetup.err.msg.prereqlink", new Object[] { prereqlink, "_blank" }) + " " + bnd.getString("qsetup.err.msg.tosupp", new Object[] { "/jsp/SupportLoading.jsp", "_blank", productName }));
                }
            }
        } finally {
            try {
                aplusQSUtil.saveToJsonFile();
            } catch (Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSinstall] - aplusjsonwrite - err....", e);
            }
        }
    }

    /**
     * Starts over from the download stage. It clears the download and install attributes, sets the
     * action to download and saves, then deletes the downloaded executable and the aplus
     * directory. A failed delete of the executable is only logged. Finally it starts a new
     * download.
     */
    public void tryDownloadAndInstallAgain() throws Exception {
        ZRLogger.log(Level.INFO, "[QSinstall] tryDownloadAndInstallAgain method invoked..");
        Downloader.getInstance().removeDownloadSpecificAttributes();
        removeInstallSpecificAttributes();
        aplusQSUtil.addAplusAttribute("currentAction","download");
        try {
            aplusQSUtil.saveToJsonFile();
            FileUtils.forceDelete(new File(aplusQSUtil.getString("executablePath")));
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSinstall] - tryDownloadAndInstallAgain err: ", e);
        }
        AplusQSUtil.deleteAPlusDir();
        ZRLogger.log(Level.INFO, "[QSinstall] tryDownloadAndInstallAgain -  deleteAPlusDir done..");

        // The returned instance is not kept. The call only makes sure the Downloader singleton
        // exists before the static initiateDownload.
        Downloader.getInstance();
        Downloader.initiateDownload();
    }

    /**
     * Stores the flag and saves it at once, so a poll that reads the JSON next sees it.
     */
    public void setInstallationCmdExecuted(boolean status) throws Exception {
        aplusQSUtil.addAplusAttribute("isInstallCmdExecuted", status);
        aplusQSUtil.saveToJsonFile();
    }

    /**
     * Clears every attribute written by the install stages, in three groups, and leaves
     * APLUS_INSTALL_MESSAGE at the success message.
     */
    public void removeInstallSpecificAttributes() {
        ZRLogger.log(Level.INFO, "[QSinstall] going to remove specific attributes..@{0}", System.currentTimeMillis());

        removeInitAttributes();
        removePrgAttributes();
        removeCompleteAttributes();

        aplusQSUtil.removeAplusAttribute("tryDownloadAndInstallAgain");
        aplusQSUtil.removeAplusAttribute("removeAllInstallAttributes");

        ZRLogger.log(Level.INFO, "[QSinstall] specific all attributes removed..");

    }

    /**
     * Clears what install and the OS launch methods wrote. windowsInstallResultCode is also
     * cleared by removePrgAttributes.
     */
    public void removeInitAttributes() {
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("install_init_status");
        aplusQSUtil.removeAplusAttribute("isInstallCmdExecuted");
        aplusQSUtil.removeAplusAttribute("installInitTime");
        aplusQSUtil.removeAplusAttribute("install_chmod_resp");
        aplusQSUtil.removeAplusAttribute("install_chmod_err");
        aplusQSUtil.removeAplusAttribute("install_cmd_resp");
        aplusQSUtil.removeAplusAttribute("install_cmd_err");
        aplusQSUtil.removeAplusAttribute("isChmodCmdSuccess");
        aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");

        ZRLogger.log(Level.INFO, "[QSinstall] init attributes removed..");
    }

    /**
     * Clears what the progress, lock and start polls wrote. The in-memory counters keep their
     * values until the next getInstance call, which then reads them back as -1.
     */
    public void removePrgAttributes() {
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("install_progress_status");
        aplusQSUtil.removeAplusAttribute("APLUS_INSTALL_LOADER_MSG");
        aplusQSUtil.removeAplusAttribute("install_complete_status");
        aplusQSUtil.removeAplusAttribute("isApluslockCreated");
        aplusQSUtil.removeAplusAttribute("isInstallTxtUpdated");
        aplusQSUtil.removeAplusAttribute("instPrgChkCount");
        aplusQSUtil.removeAplusAttribute("instCompCount");
        aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");

        ZRLogger.log(Level.INFO, "[QSinstall] progress attributes removed..");
    }

    /**
     * Clears the started flag and the probe counter, so after the next getInstance probes count
     * again from -1.
     */
    public void removeCompleteAttributes() {
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("isAplusStarted");
        aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");

        ZRLogger.log(Level.INFO, "[QSinstall] complete attributes removed..");
    }

    /**
     * Uses the singleton directly, so getInstance must already have run. The stored probe counter
     * is removed, but isInstallationComplete increments the in-memory value and stores it again.
     */
    public void checkInstallComplete() throws Exception {
        aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
        installer.isInstallationComplete();
    }

}
