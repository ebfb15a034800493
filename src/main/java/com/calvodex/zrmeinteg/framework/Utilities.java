/*
 * Thin helpers over the service desk's own utilities. The signed-in user comes from the thread
 * context, which reloadCredentials sets from a request. Messages for pages come from a bundle
 * built for each request, and messages for logs always come from the US English
 * ApplicationResources bundle.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user and the messages of the integration's pages.
 */
public class Utilities {

    private static final Utilities INSTANCE = new Utilities();

    public static Utilities getInstance() {
        return INSTANCE;
    }

    /** The thread's signed-in user, or -1. */
    public Long getUserId() {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    /** Puts the request's signed-in user on the thread again; false when nobody signed in. */
    public boolean reloadCredentials(HttpServletRequest request) throws Exception {
        // Order matters: the user id is read only after the request's context is on the thread.
        ServiceDeskUtil.getInstance().setThreadContext(request);
        return getUserId() != -1L;
    }

    public String getRequestSDBundle(HttpServletRequest request, String key) {
        // A new bundle is built from the request on every call.
        return new SDResourceBundle(request).getString(key);
    }

    public String getRequestSDBundle(HttpServletRequest request, String key, Object[] args) {
        return new SDResourceBundle(request).getString(key, args);
    }

    /** The message in US English, for the logs. */
    public String getUSResourceBundleString(String key) {
        return ResourceBundle.getBundle("ApplicationResources", Locale.US).getString(key);
    }

    /** Records an error of the module for the administrator, in the integration's log. */
    public void populateSystemError(String module, String subModule, String message) {
        // The three values fill the {0}, {1} and {2} placeholders of the message in that order.
        ZRLogger.log(Level.WARNING, "System error of {0}/{1}: {2}", new Object[]{module, subModule, message});
    }
}
