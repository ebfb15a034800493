/*
 * Handles the admin mail-server test actions over HTTP. GET picks a handler from the command
 * parameter: fetch a sample mail, report inbox and error-folder counts, move error-folder mails
 * back to the inbox, or download a zip of error mails. POST only sends a sample mail. Each handler
 * builds a JSONObject, turns MailException error codes into localized success, info or failure
 * text from SDResourceBundle, and writes it with MailUtilities.writeResponse. The zip download
 * instead streams the file bytes and then removes the file, and any unknown command goes to
 * notfound.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet which handles mail server test operations
 */
public class TestMailServlet extends HttpServlet
{

	/**
	 * Static, so every request and thread logs through this one logger.
	 */
	private static Logger logger = Logger.getLogger(TestMailServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.log(Level.INFO, "Inside doGet of testmail servlet");
		
		// A missing command is null, and null fails every equals test. An admin with no command
		// therefore reaches notfound, and anyone else gets the 403.
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "inside TestMailServlet doGet method. command ::" + commandStr);
		// Only the pending count is open to every signed-in user; the other commands need SDAdmin.
		if (!"getPendingCount".equalsIgnoreCase(commandStr) && !request.isUserInRole("SDAdmin")){
			logger.log(Level.INFO, "UnAuthorized User");
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
			return;
		}

		// This command is matched case-sensitively, unlike the GET commands below, so
		// "geterrormailzip" falls through to notfound.
		if ("getErrorMailZip".equals(commandStr))
		{
			try {
				getErrorMailZip(request, response);
			}
			catch (Exception ex) {
				
				JSONObject failure = new JSONObject();
				MailUtilities.writeFailure(failure, "Failed to generate errormail logs zip for download");
				MailUtilities.writeResponse(response, failure);
				
				ex.printStackTrace();
			}
		}
		else if("fetchSampleMail".equalsIgnoreCase(commandStr))
		{
			try
			{
				// fetchSampleMail writes its own response for bridge and mail errors. Exceptions
				// that still escape, such as from building the bundle or writing the response, are
				// only printed here and no body is written.
				fetchSampleMail(request, response);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if ("getPendingCount".equalsIgnoreCase(commandStr))
		{
			// Needs no try block: getPendingCount declares no checked exceptions and writes a JSON
			// body even when the lookup fails.
			getPendingCount(request, response);
		}
		else if ("moveMails".equalsIgnoreCase(commandStr))
		{
			try {
				moveMails(request, response);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		else
		{
			notfound(request, response);
		}
	
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// The role is checked before the command is read, so every POST command is admin-only.
		if (!request.isUserInRole("SDAdmin")){
			logger.log(Level.INFO, "UnAuthorized User");
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
			try
			{
				request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("sdp.common.header.autherror"));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return;
		}
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "inside TestMailServlet doPost method. command ::" + commandStr);

		// Matched case-sensitively; any other value, including null, goes to notfound.
		if ("sendSampleMail".equals(commandStr)) 
		{
			try
			{
				sendSampleMail(request, response);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			notfound(request, response);
		}
	}
	

	/**
	 * Method to retrieve sample mail in the mailbox
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void fetchSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "inside fetchSampleMail");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String mailServer = request.getParameter("mailServer");
		String authType = request.getParameter("authType");
		JSONObject result = new JSONObject();
		try
		{
			// The bridge is loaded by class name and instantiated on each call. A loading or
			// instantiation failure lands in the generic catch below and is reported as a failure
			// with its message.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			HashMap<String, String> mail = sdpBridge.getSampleMail(mailServer, authType);
			result.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.incoming.success")));
			result.put("samplemail", mail);
			
		}
		catch (MailException me)
		{
			me.printStackTrace();
			int errorCode = me.getErrorCode();
			// Code 407 is reported as success with the empty-mailbox text, so the response still
			// says the connection worked. 406 and 405 are failures with their own detail text, and
			// any other code is a generic failure.
			switch (errorCode)
			{
				
				case 407:
					logger.log(Level.INFO, "Mailbox is empty");
					result.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.mailbox.empty")));
					
					break;
					
				case 406:
					logger.log(Level.INFO, "Failed to connect to the inbox");
					result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), me.getMessage()));
					
					break;
					
				case 405:
					logger.log(Level.FINE, "Mail server is not configured");
					result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.nomailserver")));
					
					break;
					
				default:
					logger.log(Level.INFO, "Error occurred while fetching sample mail");
					String message = me.getMessage();
					// When the exception wraps a cause, the cause's message replaces the wrapper's
					// in the detail text.
					if(me.getCause() != null)
					{
						message = me.getCause().getMessage();
					}
					result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.error") + " " + message));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error occurred while fetching sample mail", ex);
			result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.error") + " " + ex.getMessage()));
		}
		
		// Every branch above has set response_status, so a body is always written once control
		// gets here.
		MailUtilities.writeResponse(response, result);

	}

	/**
	 * Method to send sample mail to the mentioned email address
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void sendSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		logger.log(Level.INFO, "inside sendSampleMail");
		String mailServer = request.getParameter("mailServer");
		String authType = request.getParameter("authType");
		String toAddress = request.getParameter("testMailAddress");
		String accountIdStr = request.getParameter("accountId");
		
		// An accountId of "12" becomes 12L, while "0" becomes null, the same as no parameter. A
		// non-numeric value throws NumberFormatException before the try, so doPost only prints it
		// and no JSON is written.
		Long accountId = null;
		if(accountIdStr != null){
			accountId = Long.valueOf(accountIdStr);
		}
		if(accountId != null && accountId.equals(0L)){
			accountId = null;
		}
	
		JSONObject result = new JSONObject();
		
		// Only null and the empty string are rejected here; a whitespace-only address still goes
		// on to the sender.
		if (toAddress == null || "".equals(toAddress))
		{
			logger.log(Level.SEVERE, "Invalid toaddress");
			result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.invalidto")));
			
			
		}
		else
		{
			MailSender mailSender = null;
			try
			{			
				mailSender = MailSender.getInstance(mailServer, authType, accountId);
					
				// The body and subject come from the sender's sample content, and the body is sent
				// as HTML.
				OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(toAddress).setContentType("text/html").setDescription(mailSender.getSampleMailContent()).setTitle(mailSender.getSampleSubject()).build();
				// result is replaced wholesale by the sender's JSON. Only MailException is caught
				// below; any other exception leaves the method and no body is written.
				result = mailSender.sendSampleMail(outgoingMail);
				
			}
			catch(MailException me) {
				me.printStackTrace();
				int errorCode = me.getErrorCode();
				// 405 gets the not-configured text. Any other code gets the generic error text,
				// using the cause's message when there is one.
				if(errorCode == 405) {
					logger.log(Level.FINE, "Mail server is not configured");
					result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.nomailserver") ));
				}
				else {
					me.printStackTrace();
					logger.log(Level.INFO, "Error occurred while sending sample mail");
					String message = me.getMessage();
					if(me.getCause() != null)
					{
						message = me.getCause().getMessage();
					}
					result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.error") + " " + message));
				}
				
			}
			
		}
		
		MailUtilities.writeResponse(response, result);

	}

	private void getPendingCount(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultObj = new JSONObject();
		SDResourceBundle bnd = null; 
		try
		{
			bnd = new SDResourceBundle(request);
			// Force a fresh connection to get the current status
			FetcherConnectionMap connMap = MailUtilities.getInstance().getIncomingConnectionMap(true);
			JSONObject inbox = new JSONObject();
			JSONObject additionalwarning = new JSONObject();
			// Only the value 1 counts as connected. Any other result is passed as an int to
			// getMailErrorMessage to build the failure text.
			long conRes = connMap.getConnectionResult();
			Boolean errorFolderOption = (Boolean) MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED");
			if (conRes != 1L)
			{
				MailUtilities.writeFailure(inbox, bnd.getString("mail.inbox.folder.connectivity", new String[] { MailUtilities.getInstance().getMailErrorMessage((int) conRes) }));
			}
			else
			{
				// The quota warning goes into a separate top-level additionalwarning object, next
				// to inbox, and is checked only when the inbox connection succeeded.
				if(CacheUtil.getFromCache("RECOVERABLE_QUOTA_NOTIFICATION") != null) {
					MailUtilities.writeFailure(additionalwarning , bnd.getString("mail.recoverable.outofquota.warning", new String[] {bnd.getString("mail.recoverable.outofquota.notif.kb")}));
					resultObj.put("additionalwarning", additionalwarning);
				}
				inbox.put("status", "success");
				inbox.put("pendingCount", connMap.getPendingCount());
															
				// The error-folder section appears only when the error-folder option is on and the
				// inbox connection succeeded.
				if(errorFolderOption) {
					JSONObject errorFolder = new JSONObject();
					Long errRes = connMap.getErrorConnectionResult();	
					// A null result counts as failure, and the null is passed on to
					// getErrorFolderExceptionMessage instead of being converted to a number.
					if(errRes != null && errRes.longValue() == 1L)
					{
						errorFolder.put("status", "success");
						errorFolder.put("errorMailsCount", connMap.getErrorMailsCount());					
					}
					else
					{						
						MailUtilities.writeFailure(errorFolder, bnd.getString("mail.error.folder.connectivity", new String[] { MailUtilities.getInstance().getErrorFolderExceptionMessage(errRes == null ? null : Integer.valueOf(errRes.intValue()))}));
					}
					
					resultObj.put("errorFolder", errorFolder);
				}
				
			}
			
			resultObj.put("inbox", inbox);
			
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception occurred while getting pending mail count");
			JSONObject inbox = new JSONObject();
			// bnd is still null only when the SDResourceBundle constructor itself failed, which is
			// why the fixed English fallback exists. Keys already added, such as additionalwarning
			// or errorFolder, stay in resultObj, while inbox is replaced.
			MailUtilities.writeFailure(inbox, bnd != null ? bnd.getString("mail.pending.count.error") : "Unknown error occurred while getting pending count");
			resultObj.put("inbox", inbox);
			
		}
		
		MailUtilities.writeResponse(response, resultObj);
	
	}
	
	private void moveMails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject resultObj = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(request);
		// These parameters are recorded in the mail-config history after the move.
		// movemails_result is 1 on success and becomes 4, 2 or 3 on a MailException.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("operation", "edit");
		paramsMap.put("module", "common_mail_property");
		paramsMap.put("action", "movemails");
		int result = 1;
		try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			HashMap<String, Integer> countMap = sdpBridge.moveMailsToInbox();
			resultObj.put("count", countMap);
			MailUtilities.writeSuccess(resultObj, bnd.getString("mail.error.folder.move.success"));			
		}
		catch(MailException me) {
			me.printStackTrace();
			int errorCode = me.getErrorCode();
			// Code 401 maps to result 4 with an info message. 402 maps to 2 (folder inaccessible),
			// 403 maps to 3, and any other code maps to 2 with a generic failure.
			switch(errorCode) {
				case 401:
					result = 4;
					MailUtilities.writeInfo(resultObj, bnd.getString("mail.error.folder.move.info.1"));
					break;
				case 402:
					result = 2;
					MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure.inaccessible"));
					break;
				case 403:
					result = 3;
					MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure.1"));
					break;
				default:
					result = 2;
					MailUtilities.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure"));
					break;
			}
		}
		
		paramsMap.put("movemails_result", result);
		// History is written both after a successful move and after a MailException. Other
		// exceptions, such as a bridge loading failure, skip both the history and the response and
		// are printed by doGet.
		MailUtilities.getInstance().populateMailConfigHistory(null, null, paramsMap);
		MailUtilities.writeResponse(response, resultObj);
	}
	
	
	private void getErrorMailZip(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// ErrorMailUtil is reached by reflection. Its no-arg getInstance is invoked first, then
		// createErrorMailZip on the returned object, which gives the zip path or null.
		Class<?> errorMailUtilClass = Class.forName("com.calvodex.servicedesk.mail.core.util.ErrorMailUtil");
		Method getInstanceMethod = errorMailUtilClass.getMethod("getInstance");
		Object utilObject = getInstanceMethod.invoke(errorMailUtilClass);
		Method getErrorMailsZipMethod = errorMailUtilClass.getMethod("createErrorMailZip");
		String errorMailZip = (String) getErrorMailsZipMethod.invoke(utilObject);
		// A null path produces an info JSON. A non-null path whose file does not exist goes
		// through neither branch, so no body is written.
		if (errorMailZip != null)
		{
			File errorMailZipFile = new File(errorMailZip);
			if (errorMailZipFile.exists())
			{
				try
				{
					downloadFile(errorMailZipFile, request, response);
				}
				catch (Exception ex)
				{
					throw ex;
				}
				finally
				{
					// The zip is removed whether the download finished or threw, if it still
					// exists at that point.
					if (errorMailZipFile.exists())
					{
						errorMailZipFile.delete();
					}
				}
			}
		}
		else
		{
			JSONObject resultObj = new JSONObject();
			MailUtilities.writeInfo(resultObj, "No errormail files available to generate zip file");
			MailUtilities.writeResponse(response, resultObj);
		}
	}

	private void downloadFile(File f, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ServletOutputStream outs = null;
		BufferedInputStream bis = null;
		try
		{
			if (f.exists())
			{
				String fileName = f.getName(); 
				int BUF_LEN = 4096;
				byte[] bufr = new byte[BUF_LEN];
				int c = 0;
				
				// The file length is narrowed to int for setContentLength.
				int fileLength = (int) f.length();
				bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);
				response.setDateHeader("Expires", 0);
				response.setHeader("Pragma", "noCache");
				if (request.getProtocol().equals("HTTP/1.1"))
				{
					response.setHeader("Cache-Control", "no-cache");
				}
				String agent = request.getHeader("USER-AGENT");
				
				// "errors.zip" gives "zip". A name with no dot gives lastIndexOf -1, plus 1 is 0,
				// so the whole name is used as the extension.
				String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
		
				// AttachmentUtil builds the disposition value from the file name and the
				// User-Agent; a trailing ";" is appended.
				String encodedFileName = AttachmentUtil.getInstance().getFileName(fileName, agent, false);
				response.setHeader("Content-Disposition", encodedFileName + ";");
		
				response.setHeader("Pragma", "public");
				response.setHeader("Cache-Control", "max-age=0");
				response.setContentType(AttachmentUtil.getInstance().getContentType(extension));
				response.setContentLength(fileLength);
		
				outs = response.getOutputStream();
				// Copies in chunks of up to 4096 bytes; a 10000-byte file is written as 4096, 4096
				// and 1808.
				while ((c = bis.read(bufr, 0, BUF_LEN)) != -1)
				{
					outs.write(bufr, 0, c);
				}
				// The file access is logged with the request path, name, size, parent directory,
				// user id, an "Email Settings" label and the client IP. This runs before the
				// delete, so length and parent are still read from the existing file.
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), f.getName(), f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), "Email Settings", SDPAPIUtil.getClientIP(request), false);
				// Deleted only after a full copy and the log entry; the caller's finally handles
				// the file when the copy throws.
				f.delete();
			}
			
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Runs on success and on failure. The input is closed first, then the output is
			// flushed and closed, and each only if it was opened.
			if (bis != null)
			{
				bis.close();
			}

			if (outs != null)
			{
				outs.flush();
				outs.close();
			}
		}

	}
	
	/**
	 * Writes an operation-not-supported failure. If building or writing it throws, the exception
	 * is only printed and the response may stay empty.
	 */
	private void notfound(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			SDResourceBundle bnd = new SDResourceBundle(request);
			JSONObject result = new JSONObject();
			result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.api.errormessage.operation.notsupported")));
			MailUtilities.writeResponse(response, result);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
		
}
