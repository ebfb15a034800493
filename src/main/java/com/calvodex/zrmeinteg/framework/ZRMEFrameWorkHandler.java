/*
 * Gathers in one shared instance the service-desk hooks the integration relies on: the
 * thread-bound helpdesk and user, the request's web address, and small transforms of the values
 * the settings page posts. generateOAUTHJson turns a saved form into the data for a grant request.
 * getMETrackerID keeps a per-installation id in the same configuration table that ZRConfigurator
 * manages.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * What the integration asks of the service desk it runs in: the helpdesk, the web address, this
 * installation's id, and the cleaning and decoding of values the settings page sends.
 */
public class ZRMEFrameWorkHandler {

    private static final ZRMEFrameWorkHandler INSTANCE = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return INSTANCE;
    }

    public Long getCurrentHelpdeskID() {
        return MDHThreadLocal.getHelpdesk();
    }

    /** host:port of the service desk as the current request reached it. */
    public String getSDWebURL() {
        return ServiceDeskUtil.getInstance().getSDWebUrl();
    }

    /**
     * Drops the characters a shell gives a meaning to (separators, pipes, redirections,
     * substitutions, quotes, globs and white space), since such values end up in the upload tool's
     * parameters.
     */
    public String removeOSCommandInjectionChars(String value) {
        // Example: a b;c|d becomes abcd. Only the listed characters and white space go; letters,
        // digits, dots, colons, slashes, hyphens and at signs stay.
        return value == null ? null : value.replaceAll("[;&|`$<>(){}\\[\\]\\\\'\"!*?~#\\s]", "");
    }

    /** The page sends secrets Base64-encoded; null stays null. */
    public String decryptPassword(String value) {
        // Surrounding white space is trimmed before decoding; text that is not valid Base64 throws
        // IllegalArgumentException.
        return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }

    /** What the OAuth servlet needs to ask the accounts server for a grant. */
    public JSONObject generateOAUTHJson(ZRConfigurationDefForm form) {
        JSONObject json = new JSONObject();
        json.put(ZRMEHandlerConstant.CLIENTID, form.getClientID());
        json.put(ZRMEHandlerConstant.CLIENTSECRET, form.getClientSecret());
        // Both endpoints are the form's accounts URL with fixed suffixes appended.
        json.put(ZRMEHandlerConstant.OAUTHAUTHURL, form.getAccountsURL() + ZRMEHandlerConstant.OAUTHAUTHURL_VALUE);
        json.put(ZRMEHandlerConstant.OAUTHTOKENURL, form.getAccountsURL() + ZRMEHandlerConstant.OAUTHTOKENURL_VALUE);
        // The requested scope depends on whether the form is for an on-premise server.
        json.put(ZRMEHandlerConstant.OAUTHSCOPE, form.isZROP() ? ZRMEHandlerConstant.APLUS_OAUTHSCOPE_VALUE : ZRMEHandlerConstant.OAUTHSCOPE_VALUE);
        json.put(ZRMEHandlerConstant.EMAILID, form.getRootUserEmailID());
        json.put(ZRMEHandlerConstant.URL, form.getURL());
        return json;
    }

    /** This installation's id, made and stored on first use. */
    public String getMETrackerID() throws Exception {
        ZRConfigurator configurator = ZRConfigurator.getInstance();
        String trackerId = configurator.getConfigValue("Installation", "METrackerID");
        // The first call stores a random UUID in the Installation category, and every later call
        // returns that same value; removeConfigurationDetails does not clear that category.
        if (trackerId == null) {
            trackerId = UUID.randomUUID().toString();
            configurator.updateZReportsConfigurationDetails("Installation", "METrackerID", trackerId);
        }
        return trackerId;
    }

    /** Audits a command run on this machine for the signed-in user. */
    public void logRemoteCommand(String command) {
        // The user id comes from the thread context, so it is -1 when nobody is signed in on this
        // thread.
        ZRLogger.log(Level.INFO, "Command run on the server for user {0}: {1}", new Object[]{ServiceDeskUtil.getInstance().getUserId(), command});
    }
}
