/*
 * Serves the admin page that sets up the reporting integration. It first checks the helpdesk
 * licence and the quick-setup state, then runs the POSTed mode (save, saveandsync, resync,
 * removeall or repopulate), reloads the stored configuration into a form, and picks either the
 * config page or the home page. constructZRConfigFormWithZRConfigValues builds the form from
 * request parameters, initDataSync saves it and may start a sync, and getAllConfigurationData with
 * setZRConfiguredValues reads the stored values back for display. Results reach the view as
 * request attributes set by the add*Message helpers, while the per-thread errorMessage carries the
 * latest failure between methods. The static flags ConfigurationInterface.errorCheck and isOauth
 * carry state from one request to the next and decide when the SSL host-name warning appears.
 */
package com.calvodex.zrmeinteg.client.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The four collaborator fields start null and are filled on each request by execute and
 * initVariables, so execute must call initVariables before any helper that uses utility.
 */
public class ZRConfigurationDefAction extends Action {

    /**
     * Gives the upload status ("Running", "Failed") that gates most of execute, and starts syncs
     * in initDataSync.
     */
    private SyncOperations dataSyncer = null;
    private ZRMEFrameWorkHandler zrHandler = null;
    private ConfigurationInterface zrConfigurator = null;
    private Utilities utility = null;
    /** The failure of the request this thread serves; Struts shares one action among all requests. */
    private final ThreadLocal<String> errorMessage = new ThreadLocal<>();

    /**
     * Returns AuthError for a retired or licence-expired helpdesk, aplusQuickSetup while quick
     * setup runs, and otherwise zrConfigPage or zrConfigHome. A request that is not a POST, or has
     * no mode parameter, only displays the stored configuration.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String method = request.getMethod();
        // Fetched before the licence check because getCurrentHelpdeskID is read from it.
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(zrHandler.getCurrentHelpdeskID())) {
            return mapping.findForward("AuthError");
        }
        // Must come before the bundle lookups below, which go through utility.
        this.initVariables();
        ZRLogger.log(Level.INFO, "Inside ZRConfigurationDefAction...................");
        request.setAttribute("tabName", utility.getRequestSDBundle(request, "sdp.header.admin"));
        ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();

        String productName = utility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
        String supportEmail = utility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "ae.robo.support.email" : "sdp.robo.support.email");
        try {
            // If the quick-setup state can't be read, the error is logged and ignored, so the page
            // still renders instead of failing.
            boolean isQSInProcess = AplusQSUtil.getInstance().isQuickSetupInProcess();
            ZRLogger.log(Level.INFO, "isQSInProcess: {0}", isQSInProcess);
            if (isQSInProcess) {
                return mapping.findForward("aplusQuickSetup");
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Inside ZRConfigurationDefAction...................", e);
        }

        String mode = request.getParameter("mode");
        
        dataSyncer = SyncOperations.getInstance();
        zrConfigurator = ConfigurationInterface.getInstance();
        boolean isZRConfigPageReq = false;
        // Boolean.valueOf gives true only for "true", ignoring case, so a missing parameter means
        // false. Once the integration is configured, the stored value below replaces the
        // parameter.
        boolean isZrop = Boolean.valueOf(request.getParameter("isZROP"));
        // Cleared first because pooled request threads keep ThreadLocal values, so a failure left
        // by an earlier request on this thread would otherwise be re-reported at the end of this
        // one.
        errorMessage.set(null);
        if(zrConfigurator.getZRIntegrationStatus()){
            isZrop = zrConfigurator.isZROP();
            zrConfigForm.setZROP(isZrop);
        }
        // Only a POST that has a mode changes state; a GET that carries mode=save just falls
        // through to the display code.
        if (mode != null && "post".equalsIgnoreCase(method)) {
            // While an upload is running, every mode is refused with the already-running message,
            // and nothing is saved, removed or repopulated.
            if (!dataSyncer.getUploadStatus().equalsIgnoreCase("Running")) {
                if ("save".equalsIgnoreCase(mode) || "saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)) {
                    // Forces the zrConfigPage forward at the end even when no root user email is
                    // stored.
                    isZRConfigPageReq = true;
                    this.constructZRConfigFormWithZRConfigValues(request, zrConfigForm);
                    Boolean isSSLEnabled = zrConfigForm.getIsSSLEnabled();
                    if (zrConfigForm.isZROP()) {
                        // Client address, user agent and logged-in user id go with every
                        // trust-store change made in this request.
                        JSONObject paramMap = new JSONObject();
                        paramMap.put("ip_address", request.getRemoteAddr());
                        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
                        paramMap.put("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                        if (isSSLEnabled) {
                            try {
                                // Registers a custom trust store for module aplusInteg, using the
                                // host and port parsed from the submitted URL. Any exception here
                                // is handled as a wrong host name or a refused connection.
                                PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", IntegCommonUtil.getInstance().getHostNameFromURL(zrConfigForm.getURL()),IntegCommonUtil.getInstance().getPortFromURL(zrConfigForm.getURL()), true, paramMap);
                            } catch (Exception e) {
                                // If an aplusInteg trust store exists after the failure, it is
                                // removed, so the module is not left with one for a URL that could
                                // not be reached.
                                if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
                                    PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(), paramMap);
                                }
                                ZRLogger.log(Level.INFO, "host name is wrong or connection refuesd");
                                String helpUrl = zrConfigurator.getPropertyValue("APLUS_SSL_HELP_URL");
                                String htmlTag = "<a href=\""+helpUrl+"\">"+utility.getRequestSDBundle(request, "sdp.home.assets.standalone.clickhere")+"</a>";
                                String hostNameMessage = utility.getRequestSDBundle(request, "sdp.admin.zreports.enablessl.hostnamevalidation",new String[]{productName,htmlTag});
                                // A fresh form is filled from stored values so the page shows the
                                // saved configuration. The rejected URL goes separately in the URL
                                // attribute, together with error code 6013.
                                ZRConfigurationDefForm zrForm = new ZRConfigurationDefForm();
                                this.getAllConfigurationData(zrForm);
                                this.addFailureMessage(request, hostNameMessage, false);
                                request.setAttribute("ZRConfigForm", zrForm);
                                request.setAttribute("ERROR_CODE", IntegrationException.ERRORCODE_6013);
                                request.setAttribute("URL", zrConfigForm.getURL());
                                return mapping.findForward("zrConfigPage");
                            }
                        } else {
                            // With SSL off, any aplusInteg trust store is removed before saving.
                            PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(),paramMap);
                        }
                    }
                    // A resync keeps the stored URL. Save and saveandsync write the form URL under
                    // ZROPInfo first, so it is kept even if the OAuth branch returns early or
                    // initDataSync fails.
                    if (!mode.equalsIgnoreCase("resync")) {
                        ZRConfigurator.getInstance().updateZReportsConfigurationDetails("ZROPInfo", "URL", zrConfigForm.getURL());
                    }
                    // The oauth flag is set by constructZRConfigFormWithZRConfigValues when a
                    // changed key comes with a client secret. Saving then waits for the OAuth flow
                    // whose start URI is in the OauthInitUri attribute, so initDataSync is
                    // skipped.
                    if (zrConfigForm.isOauth()) {
                        request.setAttribute("ZRConfigForm", zrConfigForm);
                        return mapping.findForward("zrConfigPage");
                    }
                    this.initDataSync(zrConfigForm, request, mode);
                } else if ("removeall".equalsIgnoreCase(mode)) {
                    try {
                        zrConfigurator.removeConfigurationDetails();
                        String successMessage = utility.getRequestSDBundle(request, "sdp.admin.zreports.zrconfig.integ.removed.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                        this.addSuccessMessage(request, successMessage);
                        return mapping.findForward("zrConfigHome");
                    } catch (IntegrationException ie) {
                        String keyforMessage = ie.getErrorMessage();
                        // The IntegrationException supplies the bundle key, and the message gets
                        // four arguments: the product name, the email and key labels, and this
                        // product's name.
                        errorMessage.set(utility.getRequestSDBundle(request, keyforMessage, new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label, productName}));
                        this.addFailureMessage(request, errorMessage.get(), false);
                        ZRLogger.log(Level.INFO, "Integration Exception while removing Analytics ::: ", ie);
                    } catch (Exception e) {
                        errorMessage.set(utility.getRequestSDBundle(request, "sdp.admin.zreprts.zreports.integ.remove.error.message", new Object[]{ZRMEHandlerConstant.report_server_product_name}));
                        // An unexpected failure is shown with a time-based error code, while a
                        // known IntegrationException above is shown without one.
                        this.addFailureMessage(request, errorMessage.get(), true);
                        ZRLogger.log(Level.INFO, "Exception in removing zoho reports configuration details", e);
                    }finally{
                        // The finally block also runs when the try block returns zrConfigHome, so
                        // the aplusInteg trust store is removed whether or not the removal
                        // succeeded.
                        JSONObject paramMap = new JSONObject();
                        paramMap.put("ip_address", request.getRemoteAddr());
                        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
                        paramMap.put("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                        PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(),paramMap);
                    }
                    
                } else if ("repopulate".equalsIgnoreCase(mode)) {
                    try {
                        // On success the request goes on to the display code rather than returning
                        // straight away.
                        zrConfigurator.repopulateZReportsandSync();
                        String successMessage = utility.getRequestSDBundle(request, "sdp.admin.zreports.zrconfig.integ.repopulate.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                        this.addSuccessMessage(request, successMessage);
                    } catch (Exception e) {
                        errorMessage.set(utility.getRequestSDBundle(request, "sdp.admin.zreprts.zreports.integ.repopulate.error.message", new Object[]{ZRMEHandlerConstant.report_server_product_name}));
                        this.addFailureMessage(request, errorMessage.get(), true);
                        ZRLogger.log(Level.INFO, "Exception in Repopulating zoho reports configurations", e);
                    }
                }
            } else {
                ZRLogger.log(Level.INFO, "Sync is already running, please try again after some time ");
                this.addFailureMessage(request, utility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.already.running"), false);
            }
        }

        try {
            // Runs after every mode that did not return, so the page always shows the stored
            // state, including what a save just wrote.
            this.getAllConfigurationData(zrConfigForm);
        } catch (IntegrationException ie) {
            String keyforMessage = ie.getErrorMessage();
            errorMessage.set(utility.getRequestSDBundle(request, keyforMessage, new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label, productName}));
            this.addFailureMessage(request, errorMessage.get(), false);
            ZRLogger.log(Level.INFO, "Exception in getting configuration data  ", ie);
        } catch (Exception e) {
            errorMessage.set(utility.getRequestSDBundle(request, "sdp.admin.zreports.display.configuration.failed", new Object[]{ZRMEHandlerConstant.report_server_product_name}));
            this.addFailureMessage(request, errorMessage.get(), true);
            ZRLogger.log(Level.INFO, "Exception in while displaying the ZR Configuration Details", e);
        }

        // errorMessage holds any failure from this request. Re-adding it replaces the
        // operation_failed attribute with a version that has an error code.
        if (errorMessage.get() != null && !dataSyncer.getUploadStatus().equalsIgnoreCase("Running")) {
            this.addFailureMessage(request, errorMessage.get(), true);
        }
        // Worked cases: upload status "Idle" with last status "Failed" shows the stored message as
        // a failure; upload status "Running" with last status "Failed" shows nothing;
        // "OAUTHSUCCESS" is shown whatever the upload status is.
        String lastSyncStatus = dataSyncer.getLastSyncStatus();
        if ((!dataSyncer.getUploadStatus().equalsIgnoreCase("Running") && ((dataSyncer.getUploadStatus().equalsIgnoreCase("Failed")) || "Failed".equalsIgnoreCase(lastSyncStatus))) || "OAUTHSUCCESS".equalsIgnoreCase(lastSyncStatus)) {
            String message = dataSyncer.getLastSyncStatusMessage();

            if (message != null && !message.isEmpty()) {
                if (lastSyncStatus.equalsIgnoreCase("Failed")) {
                        this.addFailureMessage(request, message, true);
                } else
                    if (lastSyncStatus.equalsIgnoreCase("OAUTHSUCCESS")) {
                        this.addSuccessMessage(request, message);
                        // Records OAUTHSUCCESS again with a null message once its success notice
                        // has been shown.
                        DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", null);
                    }
            }
        }

        // errorCheck is a static flag, raised below when isOauth is on and the request ends on the
        // home page. On a later request that has no success message, it shows the SSL host-name
        // warning once and then clears itself.
        if (ConfigurationInterface.errorCheck) {
            if(request.getAttribute("operation_success") == null) {
                request.setAttribute("ERROR_CODE", IntegrationException.ERRORCODE_6013);
                request.setAttribute("URL", ConfigurationInterface.getConfigDetails("URL"));
                String helpUrl = zrConfigurator.getPropertyValue("APLUS_SSL_HELP_URL");
                String htmlTag = "<a href=\""+helpUrl+"\">"+utility.getRequestSDBundle(request, "sdp.home.assets.standalone.clickhere")+"</a>";
            	String message = utility.getRequestSDBundle(request, "sdp.admin.zreports.enablessl.hostnamevalidation",new String[]{productName,htmlTag});
            	ConfigurationInterface.errorCheck = false;
            	this.addFailureMessage(request, message, true);
            }
        }
        // The config page is used when a root user email is known (stored or submitted), when
        // showConfigPage was sent, or when a save mode ran; otherwise the home page.
        if (zrConfigForm.getRootUserEmailID() != null || request.getParameter("showConfigPage") != null || isZRConfigPageReq) {
            request.setAttribute("ZRConfigForm", zrConfigForm);
            // Leaving through the config page clears isOauth, while leaving through the home page
            // keeps it set and raises errorCheck for the next request.
            if(ConfigurationInterface.isOauth){
            	ConfigurationInterface.isOauth =false;
            }
            return mapping.findForward("zrConfigPage");
        } else {
            if(ConfigurationInterface.isOauth){
            	ConfigurationInterface.errorCheck = true ;
            }
            return mapping.findForward("zrConfigHome");
        }
    }

    /**
     * Fetches the three singletons again. execute also fetches dataSyncer and zrConfigurator
     * itself, and initDataSync calls this for ZROP or quick setup.
     */
    void initVariables()throws Exception {
        this.utility  = Utilities.getInstance();
        this.dataSyncer = SyncOperations.getInstance();
        this.zrConfigurator = ConfigurationInterface.getInstance();
    }
    
    /**
     * Copies submitted fields into the form, and a missing parameter leaves its form field as it
     * was. When not ZROP, the clientGrid parameter must be numeric and in range. When
     * fromDate_Display is not "From", fromDate must parse as a long.
     */
    void constructZRConfigFormWithZRConfigValues(HttpServletRequest request, ZRConfigurationDefForm zrConfigForm)
            throws Exception {
        if (request.getParameter("zropURL") != null) {
            String zropURL = request.getParameter("zropURL");
            if (zropURL.contains(":")) {
                int port = IntegCommonUtil.getInstance().getPortFromURL(zropURL);
                String host = IntegCommonUtil.getInstance().getHostNameFromURL(zropURL);
                // The host is passed through removeURLCharacters before it is put back into the
                // URL.
                host = SecurityUtil.getInstance().removeURLCharacters(host);
                zropURL = "https://" + host + ":" + port;
                zrConfigForm.setURL(zropURL);
            }
        }
        ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-constructZRConfigFormWithZRConfigValues] rquest param - isZROP : " + request.getParameter("isZROP"));
        if (request.getParameter("isZROP") != null) {
            zrConfigForm.setZROP(Boolean.valueOf(request.getParameter("isZROP")));
        }
        if (request.getParameter("orgID") != null) {
            zrConfigForm.setOrgID(request.getParameter("orgID"));
        }
        // zrDbname takes precedence, and zrDataBaseName is used only when zrDbname is absent.
        if (request.getParameter("zrDbname") != null) {
            zrConfigForm.setZrDatabaseName(request.getParameter("zrDbname"));
        } else if (request.getParameter("zrDbname") == null && request.getParameter("zrDataBaseName") != null) {
            zrConfigForm.setZrDatabaseName(request.getParameter("zrDataBaseName"));
        }
        String isSSOEnabledStr = request.getParameter("isSSOEnabled");
        if(isSSOEnabledStr!=null){
            zrConfigForm.setIsSSOEnabled(Boolean.valueOf(isSSOEnabledStr));
        }
        
        String isSSLEnabledStr = request.getParameter("aplusintegCustomTrustStore");
        if(isSSLEnabledStr != null){
            // Only the exact value "on", which is what a checked HTML checkbox sends by default,
            // enables SSL; any other value that is sent disables it.
            boolean isSSLEnabled = isSSLEnabledStr.equals("on");
            zrConfigForm.setIsSSLEnabled(isSSLEnabled);
        }
        boolean isZrop = false;
        // Same precedence as in execute: the stored ZROP flag once the integration is configured,
        // otherwise the isZROP parameter.
        if(zrConfigurator.getZRIntegrationStatus()){
            isZrop = zrConfigurator.isZROP();
        }else{
            isZrop = Boolean.valueOf(request.getParameter("isZROP"));
        }
        if (isZrop) {
            ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-constructZRConfigFormWithZRConfigValues] isSSOEnabledStr : " + isSSOEnabledStr);

            // For ZROP, the form's protocol, host and port describe this helpdesk's own web
            // address, with the scheme taken from the current request. The port is set only when
            // that address contains a colon.
            String protocol = request.getScheme();
            String ssoURL = zrHandler.getSDWebURL();
            if (ssoURL.contains(":")) {
                int port = IntegCommonUtil.getInstance().getPortFromURL(ssoURL);
                zrConfigForm.setPort(String.valueOf(port));
            }
            ssoURL = protocol + "://" + ssoURL;
            String host = IntegCommonUtil.getInstance().getHostNameFromURL(ssoURL);
            zrConfigForm.setProtocol(protocol);
            zrConfigForm.setHost(host);
        }
        // ZROP keeps the constant template email, while other setups take it, along with the
        // server and accounts URLs, from the chosen client grid.
        String templateEmailId = ZRMEHandlerConstant.ZROP_TPLT_EMAILID;
        if (!isZrop) {
            JSONArray clientGrids = zrConfigurator.getClientGrids(Boolean.TRUE);
            // clientGrid indexes the array returned by getClientGrids(TRUE). A missing,
            // non-numeric or out-of-range value throws, and initDataSync is then never reached.
            Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
            templateEmailId = clientGrids.getJSONObject(gridIndex).getString("templateUserName");
            String serverUrl = clientGrids.getJSONObject(gridIndex).getString("serverUrl"); 
            String accountsUrl = clientGrids.getJSONObject(gridIndex).getString("accountsUrl");
            zrConfigForm.setURL(serverUrl);
            zrConfigForm.setAccountsURL(accountsUrl);
        }
        if(isZrop){
            zrConfigForm.setAccountsURL(zrConfigForm.getURL() + "/iam");
        }
        zrConfigForm.setTemplateEmailId(templateEmailId);
        // rootUserEmailID takes precedence over emailID, and either is filtered through
        // removeOSCommandInjectionChars.
        if (request.getParameter("rootUserEmailID") != null) {
            zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("rootUserEmailID")));
        } else if (request.getParameter("rootUserEmailID") == null && request.getParameter("emailID") != null) {
            zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("emailID")));
        }
        // The key is replaced and flagged for reset when isATKeyChange is "true", or when
        // rootUserATKey decrypts to a non-empty value.
        Boolean isATKeyChange = "true".equalsIgnoreCase(request.getParameter("isATKeyChange"));
        if (isATKeyChange || (request.getParameter("rootUserATKey") != null && !(zrHandler.decryptPassword(request.getParameter("rootUserATKey")).equals(""))) ) {
            zrConfigForm.setRootUserATKey(zrHandler.decryptPassword(request.getParameter("rootUserATKey")));
            zrConfigForm.setResetATKey(true);
        }
        String fromDate = request.getParameter("fromDate");
        String fromDateDisp = request.getParameter("fromDate_Display");
        // If fromDate_Display still holds "From", no date was chosen and the form keeps its own
        // fromDate.
        if (!"From".equalsIgnoreCase(fromDateDisp)) {
            zrConfigForm.setFromDate(Long.parseLong(fromDate));
        }

        String clientID = request.getParameter("clientID");
        // OAuth setup runs only on a key change whose client ID decrypts to a non-empty value. The
        // form first holds the request values as sent, to build the OAuth JSON, and gets the
        // decrypted values afterwards.
        if(isATKeyChange && (zrHandler.decryptPassword(clientID)!=null) && !(zrHandler.decryptPassword(clientID).equals("")) ) {
            if (clientID != null) {
                zrConfigForm.setClientID(clientID);
            }
            String clientSecret = request.getParameter("clientSecret");
            if (clientSecret != null) {
                zrConfigForm.setClientSecret(clientSecret);
                // Setting oauth here is what makes execute return to the config page without
                // calling initDataSync.
                zrConfigForm.setOauth(true);
            }

            String uri = "&mode=" + request.getParameter("mode");
            // The JSON is URL-encoded as UTF-8 so that it travels as a single query parameter, and
            // the current mode is sent alongside it.
            String oauthinitURI = "/servlet/OauthServlet?module=aainteg" + uri + "&OauthJSON=" + URLEncoder.encode(zrHandler.generateOAUTHJson(zrConfigForm).toString(), "UTF-8");
            request.setAttribute("OauthInitUri", oauthinitURI);
            zrConfigForm.setDataBaseID(zrConfigurator.getZRDataBaseID());
            zrConfigForm.setSyncDetails(this.dataSyncer.getDynamicValues());
            zrConfigForm.setClientID(zrHandler.decryptPassword(clientID));
            zrConfigForm.setClientSecret(zrHandler.decryptPassword(clientSecret));
            // Caches the completed form, with its decrypted credentials, database id and sync
            // details, on the configurator singleton.
            ZRConfigurator.getInstance().setZrConfigFormCache(zrConfigForm);
            String message = this.utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved.oauth");
            this.addWarningMessage(request, message);
        }
    }

    /**
     * The quick-setup flag defaults to false.
     */
    protected void initDataSync(ZRConfigurationDefForm zrConfigForm, HttpServletRequest request, String mode) throws Exception {
        this.initDataSync(zrConfigForm, request, mode, false);
    }

    /**
     * Every exception is caught and turned into a failure message plus errorMessage, so execute
     * goes on to display. A second success message replaces the first, because both use the
     * operation_success attribute.
     */
    protected void initDataSync(ZRConfigurationDefForm zrConfigForm, HttpServletRequest request, String mode, boolean isQuickSetup) throws Exception {
        try {
            //Step 1: Save Configuration details
            zrConfigurator = ConfigurationInterface.getInstance();
            boolean isZrop = false;
            if(zrConfigurator.getZRIntegrationStatus()){
                isZrop = zrConfigurator.isZROP();
            }else{
                isZrop = Boolean.valueOf(request.getParameter("isZROP"));
            }
            // Quick setup is handled as ZROP, and the singletons are fetched again through
            // initVariables before saving.
            if(isZrop || isQuickSetup) {
                isZrop = true ;
                this.initVariables();
            }
            zrConfigurator.saveConfigDetails(zrConfigForm, isQuickSetup);
            this.addSuccessMessage(request, this.utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved"));
            // save stops after the configuration is stored; saveandsync and resync also start an
            // initial sync from the form's fromDate.
            if ("saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)) {
                //Step 2: Initiate Sync
                long fromDate = zrConfigForm.getFromDate();
                this.dataSyncer.doInitialSync(fromDate);
                this.addSuccessMessage(request, this.utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved.andinitiated.upload"));
            }

        } catch (IntegrationException ie) {
            // Computed again here because productName is a local variable of execute.
            String productName = utility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
            ZRLogger.log(Level.INFO, "IntegrationException in saving the zoho reports configuration details", ie);
            String keyforMessage = ie.getErrorMessage();
            errorMessage.set(this.utility.getRequestSDBundle(request, keyforMessage, new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label, productName}));
            this.addFailureMessage(request, errorMessage.get(), false);

        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in saving the zoho reports configuration details", e);
            errorMessage.set(this.utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.notsaved", new Object[]{ZRMEHandlerConstant.report_server_product_name}));
            this.addFailureMessage(request, errorMessage.get(), true);
        }
    }

    /**
     * Loads the stored values into the form and calls resetZRDatabasename every time. When the
     * integration is on, it also adds the database id, users and sync details. A ServerException
     * becomes IntegrationException 6001, an UnknownHostException is only logged so the page shows
     * the stored data, and any other exception becomes a plain Exception.
     */
    void getAllConfigurationData(ZRConfigurationDefForm zrConfigForm) throws Exception {
        HashMap zrConfigMap = this.zrConfigurator.getConfiguredValues();
        this.setZRConfiguredValues(zrConfigForm, zrConfigMap);
        this.zrConfigurator.resetZRDatabasename();

        if (this.zrConfigurator.getZRIntegrationStatus()) {

            zrConfigForm.setDataBaseID(this.zrConfigurator.getZRDataBaseID());
            zrConfigForm.setAplusVersion((String) zrConfigMap.get("APLUSVersion"));
            // The users and licence details are refreshed from the server only when no upload is
            // running.
            if (!"Running".equalsIgnoreCase(this.dataSyncer.getUploadStatus())) {
                try {
                    this.zrConfigurator.refreshUsersInfoAndLicenseDetails();
                } catch (ServerException se) {
                    IntegrationException integEx = new IntegrationException(IntegrationException.ERRORCODE_6001);
                    ZRLogger.log(Level.INFO, "Server Exception in getting shared user and licence details ::: ", se);
                    throw integEx;

                } catch (UnknownHostException uhe) {
                    ZRLogger.log(Level.INFO, "network connetion exception , hot is not reacheable ::: ", uhe);
                } catch (Exception e) {
                    String message = "Exception in getting users info and license info from analyics";
                    ZRLogger.log(Level.INFO, message, e);
                    throw new Exception(message);
                }
            } else {
                // While an upload runs, the ongoing upload type is shown instead of refreshed
                // data.
                zrConfigForm.setUploadType(this.dataSyncer.getOnGoingUploadType());
            }

        // Applies again the SSO and SSL flags that setZRConfiguredValues already set; a missing
        // key gives false.
        Boolean isSSOEnabled = Boolean.valueOf((String) zrConfigMap.get("isSSOEnabled"));
        ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-getAllConfigurationData] isSSOEnabled :" + isSSOEnabled);
        if(isSSOEnabled!=null){
                zrConfigForm.setIsSSOEnabled(isSSOEnabled);
        }
        
        Boolean isSSLEnabled = Boolean.valueOf((String) zrConfigMap.get("isSSLEnabled"));
        ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-getAllConfigurationData] isSSLEnabled :" + isSSLEnabled);
        if(isSSLEnabled!=null){
                zrConfigForm.setIsSSLEnabled(isSSLEnabled);
        }
        
            // orgId is copied only when it is stored, so a submitted orgID is not cleared.
            if ((zrConfigMap.get("orgId")) != null) {
                zrConfigForm.setOrgID(zrConfigMap.get("orgId").toString());
            }
            zrConfigForm.setSyncStatus(this.dataSyncer.getUploadStatus());
            zrConfigForm.setSharedUsers(this.zrConfigurator.getZRUsersDetails());
            HashMap dynamicValue = this.dataSyncer.getDynamicValues();
            zrConfigForm.setSyncDetails(dynamicValue);
            zrConfigForm.setNextUploadTime(this.dataSyncer.getNextUploadTime());
            zrConfigForm.setInstantSyncCount(this.dataSyncer.getInstantSyncCount());
        }
        // Runs whether or not the integration is on, so the form always carries the current upload
        // status.
        zrConfigForm.setSyncStatus(this.dataSyncer.getUploadStatus());
    }

    /**
     * Maps the stored keys to form fields. Missing string keys become null fields and missing
     * flags become false. A missing FromDate becomes -1, and a stored one must parse as a long.
     */
    void setZRConfiguredValues(ZRConfigurationDefForm zrConfigForm, HashMap zrConfigMap) throws Exception {
        Boolean isSSOEnabled = Boolean.valueOf((String) zrConfigMap.get("isSSOEnabled"));
        ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-setZRConfiguredValues] isSSOEnabled : " + isSSOEnabled);
        zrConfigForm.setIsSSOEnabled(isSSOEnabled);

        Boolean isSSLEnabled = Boolean.valueOf((String) zrConfigMap.get("isSSLEnabled"));
        ZRLogger.log(Level.INFO, "[ZRConfigurationDefAction-setZRConfiguredValues] isSSLEnabled : " + isSSLEnabled);
        zrConfigForm.setIsSSLEnabled(isSSLEnabled);
        

        zrConfigForm.setDataBaseID((String) zrConfigMap.get("DBID"));
        zrConfigForm.setRootUserEmailID((String) zrConfigMap.get("EmailID"));
        zrConfigForm.setZrDatabaseName((String) zrConfigMap.get("ZRDatabaseName"));
        zrConfigForm.setURL((String) zrConfigMap.get("URL"));
        zrConfigForm.setAccountsURL((String) zrConfigMap.get("ACCOUNTSURL"));
        zrConfigForm.setZROP(Boolean.valueOf((String) zrConfigMap.get("ZROP")));
        // ATKey is copied only when non-empty, so a blank stored key does not overwrite a key
        // already in the form.
        if (zrConfigMap.get("ATKey") != null && !(zrConfigMap.get("ATKey").equals(""))) {
            zrConfigForm.setRootUserATKey((String) zrConfigMap.get("ATKey"));
        }
        zrConfigForm.setAplusVersion((String) zrConfigMap.get("APLUSVersion"));
        String fromDate = (String) zrConfigMap.get("FromDate");
        zrConfigForm.setRetentionPolicyMonth((String) zrConfigMap.get("EveryMonth"));
        if (fromDate == null) {
            zrConfigForm.setFromDate(-1L);
        } else {
            zrConfigForm.setFromDate(Long.parseLong(fromDate));
        }
        // null or "None" leaves the schedule fields unset. With "@", the second token becomes the
        // time, e.g. "X@10:30" gives type At and time "10:30". Otherwise the value is split on
        // ":", e.g. "X:4" gives type Repeat and hour "4".
        String dayType = (String) zrConfigMap.get("EveryDay");
        if (dayType != null && !dayType.equalsIgnoreCase("None")) {
            if (dayType.contains("@")) {
                zrConfigForm.setEveryDayType("At");
                StringTokenizer st = new StringTokenizer(dayType, "@");
                st.nextElement();
                zrConfigForm.setEveryDayTime((String) st.nextElement());
            } else {
                zrConfigForm.setEveryDayType("Repeat");
                StringTokenizer st = new StringTokenizer(dayType, ":");
                st.nextElement();
                zrConfigForm.setEveryDayHour((String) st.nextElement());
            }
        }

    }

    /**
     * Adds the sdp.success bundle text in front of the message; if that lookup fails, the message
     * is stored without it. It replaces any earlier operation_success attribute.
     */
    void addSuccessMessage(HttpServletRequest request, String message) {
        try {
            message = utility.getRequestSDBundle(request, "sdp.success") + message;
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in gettting message for property key ", e);
        }
        request.setAttribute("operation_success", message);
    }

    /**
     * Same prefixing as addSuccessMessage, using the sdp.info text and the operation_info
     * attribute.
     */
    void addInfoMessage(HttpServletRequest request, String message) {
        try {
            message = utility.getRequestSDBundle(request, "sdp.info") + message;
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in getting message for property key ", e);
        }
        request.setAttribute("operation_info", message);
    }

    /**
     * Stored as given, without a bundle prefix.
     */
    void addWarningMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_warning", message);
    }

    /**
     * Each call replaces operation_failed, so only the last failure is shown. With showErrorCode,
     * the current time in milliseconds is formatted into the sdp.error pattern, and the result is
     * also logged at SEVERE so a code a user reports can be matched in the log. With a plain {0}
     * pattern and a default English locale, 1700000000000 appears as 1,700,000,000,000.
     */
    void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode) {
        if (showErrorCode) {
            long errCode = System.currentTimeMillis();
            try {
                message = message + "<br><br> " + MessageFormat.format(utility.getRequestSDBundle(request, "sdp.error"), errCode);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in message formatting ", e);
            }
        }
        try {
            message = utility.getRequestSDBundle(request, "sdp.failure") + message;
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Excption in getting message for failure ", e);
        }
        request.setAttribute("operation_failed", message);
        ZRLogger.log(Level.SEVERE, message);
    }
}
