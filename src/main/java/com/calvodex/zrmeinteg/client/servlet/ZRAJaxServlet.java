/*
 * Serves the integration's AJAX calls through one POST handler that picks a task from the action
 * parameter, or from module for the analytics menu toggle. After making sure a logged-in user is
 * loaded, each branch calls the configurator, sync or utility singletons and writes a short
 * localized message, a true/false value or JSON to the response. Most failures become a localized
 * message plus a system error entry; anything left unhandled yields status 500.
 */
package com.calvodex.zrmeinteg.client.servlet;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAJaxServlet extends HttpServlet{
	private static ConfigurationInterface zrConfigurator = null;
	private static SyncOperations dataSync = null;
	private Utilities utility = null;
		
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		// If any lookup fails the exception is only logged and handling continues, so a missing
		// reference surfaces later as an exception in the outer catch and a 500 status.
		try{
			zrConfigurator = ConfigurationInterface.getInstance();
			utility = Utilities.getInstance();	
			dataSync = SyncOperations.getInstance();
		}catch(Exception e1){
			ZRLogger.log(Level.INFO ,"Exception initializing references ", e1);
		}
		ZRLogger.log(Level.INFO ," ZRAJaxServlet's doPost called ... ");
		try{
			String action = request.getParameter("action");
			String module = request.getParameter("module");
			// A user id of -1 means no user is loaded for this call; the servlet tries to rebuild
			// it from the request and, if that fails, invalidates the session and returns with an
			// empty body.
			if (utility.getUserId() == -1L) {
				if(!utility.reloadCredentials(request)){
					ZRLogger.log(Level.SEVERE,"AjaxFilter - unable to reload user credential - NOT proceeding further");
					request.getSession().invalidate();
					return;
				}
			}
			ZRLogger.log(Level.FINE,"ZRAjaxServlet - post reload - loggeduserid is "+utility.getUserId());
			// Every branch except the menu one replies as text/xml in UTF-8, although the bodies
			// written are plain strings.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();			
			String message = null;
			// Actions are compared after trimming, and the branches form one else-if chain, so the
			// first match wins and the module check is reached only when action matches none of
			// the earlier names.
			if(action != null && action.trim().equals("zrUploadNow")){
				try{
					ZRLogger.log(Level.INFO ,"ZRAjaxServlet >> zrUploadNow");
					String uploadStatus = dataSync.getUploadStatus();
					// An upload already reported as Running is not started again; the client just
					// gets the already-running message.
					if(!uploadStatus.equalsIgnoreCase("Running")){
						message = invokeInstantSyncRegularUpload(request);
						// The prefix is added to whatever the helper returns, including the
						// limit-reached text, so a returned text S is sent as "RunningS".
						message = "Running" + message; //prepend running status to success message
					}
					else{
						message = utility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.already.running");
					}
				}catch(ServerException se){
					
					// Each failure type maps to its own localized message, and every one also
					// records the same system error entry before the message is written.
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.invalid.credentials");
					String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho Analytics credentials are configured, please check the root user email , "
							+ "Auth Token key and proxy details";
					ZRLogger.log(Level.INFO, errorMessage, se);
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in invoking regular sync");
				}catch(UnknownHostException uhe){
					
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.network.connection.error");
					String errorMessage = "There is a problem with your internet connection, please try again later.";
					ZRLogger.log(Level.INFO, errorMessage, uhe);
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in invoking regular sync");
				}catch(IntegrationException integEx){
					String keyForMessage =  integEx.getErrorMessage() ;
					// The product name depends on whether this is an asset build and fills the
					// argument of the message named by the exception's key; the log gets the
					// US-English text of that key.
					String productName = utility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
					message = utility.getRequestSDBundle(request, keyForMessage, new Object[] {productName});
					String errorMessage = utility.getUSResourceBundleString(keyForMessage) ;
					ZRLogger.log(Level.INFO, errorMessage, integEx);
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in invoking regular sync");
				}catch(Exception e){
					
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.error.tool.invocation");
					ZRLogger.log(Level.INFO, "Exception while invoking zoho reports upload tool" , e);
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in invoking regular sync");
				}
				out.print(message);
				out.close();

			}else if(action != null && action.trim().equals("zrSaveScheduleInfo")){
				try{
					ZRLogger.log(Level.INFO ,"ZRAjaxServlet >> zrSaveScheduleInfo");				
					String type = request.getParameter("everyDayType");
					String time = request.getParameter("everyDayTime");
					String hour = request.getParameter("everyDayHour");								

					// Trace: At with time None stores null; Repeat with hour 3 replaces time with
					// "3"; Repeat with hour None stores null; any other type keeps the time
					// parameter unchanged.
					if("At".equalsIgnoreCase(type)){
						if("None".equalsIgnoreCase(time)){
							time = null;
						}	
					}else if("Repeat".equalsIgnoreCase(type)){
						if("None".equalsIgnoreCase(hour)){
							time = null;
						}else{
							time = hour;
						}
					}				
					ZRLogger.log(Level.INFO ,"Storing ZR schedule info in Zoho reports configuraiton Table");
					// The schedule is persisted before the upload is rescheduled, so if saving
					// throws, the running schedule is left as it was.
					zrConfigurator.saveSchedule(type,time);				
					dataSync.scheduleTheUpload(type, time);

					// A null time, or a type other than At or Repeat, is reported as the schedule
					// being disabled.
					if((("Repeat".equalsIgnoreCase(type))||("At".equalsIgnoreCase(type))) && (time != null)){
						message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success");
					}else{
						message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.disabled.success.messsage");
					}
					out.print(message);
					out.close();				
				}catch(Exception e){
					ZRLogger.log(Level.INFO ,"Exception in saving scheudle info ",e );
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ", "Exception in saving scheudle info");
					out.print(message);
					out.close();
				}
			
				
			}else if(action != null && action.trim().equals("zrSaveRetentionPolicy")){
				try{
					ZRLogger.log(Level.INFO ,"ZRAjaxServlet >> zrSaveRetentionScheduleInfo");
					zrConfigurator.scheduleTheRetentionPolicy(request.getParameter("month"));
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success");
					out.print(message);
					out.close();
				}catch(Exception e){
					ZRLogger.log(Level.INFO, "Exception in saving retention policy  ",e);
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ", "Exception in saving retention policy");
					out.print(message);
					out.close();
				}
			}			
			else if(action != null && action.trim().equals("isDBExists")){
				try{
					ZRLogger.log(Level.INFO ,"ZRAjaxServlet >> isDBExists");				
					String emailID = request.getParameter("emailID");
					String atKey = request.getParameter("atKey");
					String zrDatabaseName = request.getParameter("zrDBName");
					String isKeyChange = request.getParameter("isKeyChange");
					String isZROP = request.getParameter("isZROP");
					String URL = "";
					String accountsUrl  = null;
					// Unless the request says the key changed, the submitted key is ignored and
					// the stored ATKey is used.
					if("false".equalsIgnoreCase(isKeyChange) || isKeyChange == null){
						atKey = ConfigurationInterface.getConfigDetails("ATKey");
					}
					
					// Only the exact lowercase string false selects a client grid; any other
					// value, including a missing parameter, takes the server URL from zropURL and
					// leaves accountsUrl null.
					if("false".equals(isZROP)) {
						JSONArray clientGrids = zrConfigurator.getClientGrids();
						// clientGrid is 1-based, so clientGrid=1 reads index 0 of the grid array;
						// a missing or non-numeric value throws and is answered with the generic
						// message below.
						Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
						URL = clientGrids.getJSONObject(gridIndex-1).getString("serverUrl");
						accountsUrl = clientGrids.getJSONObject(gridIndex-1).getString("accountsUrl");
					}
					else {
						URL = request.getParameter("zropURL");
					}
					
					boolean isExists = zrConfigurator.isZRDatabaseExists(emailID,atKey,isZROP,URL,accountsUrl,zrDatabaseName);
					out.print(Boolean.toString(isExists));
					out.close();				
				}catch(Exception e){
					message = utility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					utility.populateSystemError("ZAnalytics", "ZAnalytics_Integ", "Exception in checking the database name is already exists or not ");
					ZRLogger.log(Level.INFO ,"Exception in checking the database name is already exists or not ::: ",e);
					out.print(message);
					out.close();
				}
			}
			else if(action != null && action.trim().equals("deleteZROPAtKey")){
				
				// This branch writes no body, so the client gets an empty response unless deletion
				// throws.
				String URL = request.getParameter("zropURL");
				ZRConfigurator.getInstance().deleteAuthToken(URL);
			}
			else if(action != null && action.trim().equals("getZROPUrl")) {
				
				String zropServerURL = request.getParameter("zropURL");
				String isSSLEnabledStr = request.getParameter("isSSLEnabled");
				// Boolean.valueOf is true only for "true" in any case, so a missing or other value
				// removes the custom trust store instead of enabling SSL.
				boolean isSSLEnabled = Boolean.valueOf(isSSLEnabledStr);
				if(isSSLEnabled){
					IntegCommonUtil.getInstance().enableSSL(zropServerURL);
				}else{
					PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(), null);
				}	
				if(zropServerURL != null){
					String customerId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMETrackerID();
					// Without a tracker id the request ends in SDP_CUSTOMER_ID=0.
					if(customerId == null){
						customerId = "0";
					}
					String urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";
					Properties props = null;
					try {
						// Host and port are parsed from the given URL and queried on the
						// ZROPUtility path; the reply's message property is written back as the
						// accounts URL.
						props = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(zropServerURL), IntegCommonUtil.getInstance().getPortFromURL(zropServerURL), (urlParam+customerId));
						String accountsUrl = props.getProperty("message");
						 out.print(accountsUrl); 
						 out.close();
					} catch (IntegrationException e) {
						// Only integration errors become a message here; other exceptions reach
						// the outer catch and produce a 500.
						message = utility.getRequestSDBundle(request, e.getErrorMessage());
						ZRLogger.log(Level.INFO ,message); 
						out.print(message);
						out.close();
					}    
				} 
			}
			else if(module != null && module.equals("advAnalyticPlus")){
				String category = "ADVANCEDANALYTICPLUS"; 
				String paramKey = "ADVANCED_ANALYTICS_MENU_TECH";
				String isMenuEnabled = "false";
				// Here action is compared untrimmed and must be exactly enableMenu or disableMenu
				// to change anything; other values just report the current setting.
				if(action.equals("enableMenu")){
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(paramKey, category, "true");
					isMenuEnabled = "true";
				}
				if(action.equals("disableMenu")){
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(paramKey, category, "false");
				}
				// The value is read back from the global config after any write, so the JSON
				// reports what is stored, e.g. {"adv_analytics_menu":"true"} after enableMenu.
				isMenuEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(paramKey, category);
				JSONObject respDetails = new JSONObject();
				respDetails.put("adv_analytics_menu",isMenuEnabled);
				response.setContentType("application/json");
				out.print(respDetails);
				out.close();
			}
			else if(action != null && action.trim().equals("disableOauthAABanner")) {
				// Like the delete branch, this writes no response body.
				ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Banner", "showOauthAABanner", "false");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			ZRLogger.log(Level.INFO ,"Exception in handling zrajaxservert ss::: ", e);
			// Any exception not handled inside a branch ends here, and the client receives status
			// 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Runs an instant sync only while the instant sync limit is not reached and returns the
	 * localized outcome; exceptions from the sync propagate to the caller's catch blocks, which
	 * choose the error message.
	 */
	String invokeInstantSyncRegularUpload(HttpServletRequest request) throws Exception{	
		boolean isReached = dataSync.isInstantSyncCountLimitReached();
		if(!isReached){
			dataSync.doInstantSync();
			return utility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.success");
		}
		return utility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.limit.reached");
	}	

}
