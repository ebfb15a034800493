/*
 * The servlet's download action calls getInstance and then initiateDownload. The step clears the
 * last outcome and marks currentAction as download, then fetches the installer and writes the
 * response file. It records the installer's paths and the completion flag in the shared
 * AplusQSUtil state, which is saved to disk whether the step succeeds or fails.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * First step of the quick setup: downloads the APlus installer for this system from its download
 * URL in the quick-setup settings into meaplus under the server home, writes the silent-install
 * response file beside it, and records the paths the Installer reads. getInstance must run before
 * initiateDownload, because it sets aplusQSUtil.
 */
public class Downloader implements AplusQSConstants {
    static Downloader downloader = null;
    static AplusQSUtil aplusQSUtil = null;

    public static Downloader getInstance() throws Exception {
        if (downloader == null) {
            downloader = new Downloader();
        }
        // Refreshed on every call, even when the Downloader instance already exists.
        aplusQSUtil = AplusQSUtil.getInstance();
        return downloader;
    }

    public static void initiateDownload() throws Exception {
        ZRLogger.log(Level.INFO, "[QSdownload] initiateDownload invoked..");
        // each try starts with a clean outcome: no earlier completion or failure message
        downloader.removeDownloadSpecificAttributes();
        // Set before the attempt, so isQuickSetupInProcess reports true from now on even if the
        // download fails.
        aplusQSUtil.addAplusAttribute("currentAction", "download");
        aplusQSUtil.addAplusAttribute("downloadInitTime", System.currentTimeMillis());

        String pluginHomeDir = AplusQSUtil.getServiceDeskHomeDir();
        String meaplusDir = pluginHomeDir + MEAPLUS_DIR + File.separator;
        // Any OS other than Windows uses the Linux file name and URL.
        String sourceFile = AplusQSUtil.getSetting("windows".equals(AplusQSUtil.getOSType()) ? "windowsSourceFile" : "linuxSourceFile");
        String downloadUrl = AplusQSUtil.getSetting("windows".equals(AplusQSUtil.getOSType()) ? "windowsDownloadUrl" : "downloadUrl");
        String issFileName = AplusQSUtil.getSetting("issFileName");
        try {
            // Waits at most 10 seconds to connect and 60 seconds between reads; FileUtils creates
            // meaplus when absent and overwrites an earlier download.
            FileUtils.copyURLToFile(new URL(downloadUrl), new File(meaplusDir + sourceFile), 10000, 60000);
            // The response file gives the silent install its directory and the APlus server's port.
            String issContent = "USER_INSTALL_DIR=" + AplusQSUtil.getAplusHomeDir() + "\n" + "APLUS_PORT=" + AplusQSUtil.getSetting("aplusPort") + "\n";
            FileUtils.writeStringToFile(new File(meaplusDir + issFileName), issContent, StandardCharsets.UTF_8);

            // Recorded only once both files of this attempt are written.
            aplusQSUtil.addAplusAttribute("pluginHomeDir", pluginHomeDir);
            aplusQSUtil.addAplusAttribute("sourceFile", sourceFile);
            aplusQSUtil.addAplusAttribute("executablePath", meaplusDir + sourceFile);
            aplusQSUtil.addAplusAttribute("issLocation", meaplusDir);
            aplusQSUtil.addAplusAttribute("issFileName", issFileName);
            // The Windows installer writes this log; on Linux the Installer finds the installer's
            // own log on each progress poll and copies it here.
            aplusQSUtil.addAplusAttribute("installLogFilePath", meaplusDir + "aplusInstall.log");
            // The last attribute set, so its presence means every path above is in place.
            aplusQSUtil.addAplusAttribute("isDownloadCompleted", true);
            ZRLogger.log(Level.INFO, "[QSdownload] download completed..");
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSdownload]Err: download failed due to...", e);
            // The message stays in the state for the servlet's answer, and the exception is still
            // rethrown so the servlet replies 500.
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", "Unable to download the installer due to " + e.getMessage());
            throw e;
        } finally {
            // Saved on success and failure alike, so the outcome survives a restart and is what
            // AplusQSUtil.getInstance reads back.
            aplusQSUtil.saveToJsonFile();
        }
    }

    /** The recorded paths stay, so a retry can still delete the executable they name. */
    public void removeDownloadSpecificAttributes() {
        aplusQSUtil.removeAplusAttribute("isDownloadCompleted");
        aplusQSUtil.removeAplusAttribute("downloadInitTime");
        aplusQSUtil.removeAplusAttribute("APLUS_DOWNLOAD_MESSAGE");
    }
}
