/*
 * A servlet filter that does start-up work in init and per-request thread setup in doFilter.
 * Persistence must come up first: a failure there throws ServletException and stops the filter,
 * while a failure in scheduling the upload is only logged. doFilter sets the user context and the
 * helpdesk id before passing the request on. Its finally clears both, so a reused thread does not
 * keep them for the next request.
 */
package com.calvodex.servicedesk.server;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The start of the web application. When the container loads it, it initialises persistence from
 * the server home's conf folder, as DBMaintenance does, and sets the saved analytics upload
 * schedule going; for each request it puts the signed-in user and the helpdesk on the thread and
 * clears them afterwards.
 */
public class SDStartFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SDStartFilter.class.getName());
    /** This installation serves a single helpdesk. */
    private static final Long HELPDESK_ID = 1L;

    public void init(FilterConfig filterConfig) throws ServletException {
        // The conf folder path is built from the same root directory that SDDataManager gives the
        // rest of the code.
        String confFileDir = SDDataManager.getInstance().getRootDir() + File.separator + "conf";
        try {
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(true);
            LOGGER.log(Level.INFO, "Persistence initialized from " + confFileDir);
        } catch (Exception e) {
            throw new ServletException("Persistence could not be initialized from " + confFileDir, e);
        }
        try {
            // EveryDay is E:@HH:mm (At), E:<hours> (Repeat) or None
            String everyDay = ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.EVERYDAY);
            // The null check covers a setting that was never saved, and a value with neither
            // prefix, such as None, schedules nothing. Only the part after the prefix is passed
            // on: the time for an At setting, the hour count for a Repeat setting.
            if (everyDay != null && everyDay.startsWith(ZRMEHandlerConstant.EVERYAT)) {
                SyncOperations.getInstance().scheduleTheUpload(ZRMEHandlerConstant.AT, everyDay.substring(ZRMEHandlerConstant.EVERYAT.length()));
            } else if (everyDay != null && everyDay.startsWith(ZRMEHandlerConstant.EVERYHOUR)) {
                SyncOperations.getInstance().scheduleTheUpload(ZRMEHandlerConstant.REPEAT, everyDay.substring(ZRMEHandlerConstant.EVERYHOUR.length()));
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the application still starts with
            // persistence ready but no upload scheduled.
            LOGGER.log(Level.WARNING, "The saved analytics upload schedule could not be set going", e);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            // The cast takes every request to be HTTP. The context is set before chain.doFilter,
            // so the user is available to everything further down the chain on this thread.
            ServiceDeskUtil.getInstance().setThreadContext((HttpServletRequest) request);
            MDHThreadLocal.setHelpdesk(HELPDESK_ID);
            chain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            // IO and servlet exceptions pass through unchanged. Any other exception, runtime ones
            // included, is wrapped in ServletException, since doFilter may throw only these two
            // types.
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Runs even when the chain throws, so the thread's user and helpdesk do not carry over
            // to the next request served on the same thread.
            ServiceDeskUtil.getInstance().clearThreadContext();
            MDHThreadLocal.clear();
        }
    }

    public void destroy() {
    }
}
