/*
 * Each request runs at most one quick-setup step, chosen by its action parameter, and always
 * answers with the state left in AplusQSUtil. The Installer methods' return values are ignored, so
 * any outcome they report has to be stored as attributes.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.servlet;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Installer;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Start of the quick setup: the action parameter (download, install, progress, lockcheck, start,
 * complete, retry, status) calls the matching step and the answer is the saved state as JSON.
 * A step that throws answers 500 with the state it left; an unknown action answers 400.
 * The quick setup is reached otherwise only through the analytics settings page, so a retired or
 * licence-expired helpdesk gets that page's AuthError page before any action.
 */
public class AplusQuickSetupServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly as POST, so polling can use either method.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID())) {
            request.getRequestDispatcher("/jsp/zreports/AuthError.jsp").forward(request, response);
            return;
        }
        String action = request.getParameter("action");
        ZRLogger.log(Level.INFO, "[QSservlet] action: {0}", action);
        int status = HttpServletResponse.SC_OK;
        try {
            if ("download".equals(action)) {
                // The two calls stay in this order, because the static initiateDownload relies on
                // what getInstance prepares.
                Downloader.getInstance();
                Downloader.initiateDownload();
            } else if ("install".equals(action)) {
                Installer.getInstance().install();
            } else if ("progress".equals(action)) {
                Installer.getInstance().getInstallationProgressStatus();
            } else if ("lockcheck".equals(action)) {
                Installer.getInstance().isAPlusLockFileCreated();
            } else if ("start".equals(action)) {
                Installer.getInstance().checkAndStartAplus();
            } else if ("complete".equals(action)) {
                Installer.getInstance().isInstallationComplete();
            } else if ("retry".equals(action)) {
                Installer.getInstance().tryDownloadAndInstallAgain();
            } else if (!"status".equals(action)) {
                status = HttpServletResponse.SC_BAD_REQUEST;
            }
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSservlet]Err: action " + action + " failed", e);
            // A failed step still falls through to write the state, so the caller sees the failure
            // message the step stored.
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        String state;
        try {
            state = AplusQSUtil.getInstance().getAttributes().toString();
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSservlet]Err: state cannot be read", e);
            // Without a state there is nothing to answer, so this error carries no JSON body.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // Set only after the state is read, so the 200, 400 or 500 chosen above goes out with the
        // JSON body.
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(state);
    }
}
