/*
 * Looks up mail server rows by direction and optional filters, then opens a JavaMail Store on the
 * chosen incoming server. Two operations run on that store: reading the inbox's newest mail and
 * moving the error folder's mails into the inbox. Each opens its folders and closes them, and the
 * store, in finally blocks. Failures travel as MailException codes (401 to 407), and
 * getMailErrorMessage and getErrorFolderExceptionMessage turn these codes into localized text. The
 * static helpers build and write the JSON status answers for the settings pages.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The mail server settings (table MailServerSettings: one row a server, INCOMING or OUTGOING), the common
 * mail properties (table CommonMailProperty), connections to the incoming server and the JSON answers of
 * the mail settings pages.
 */
public class MailUtilities
{
	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
	private static MailUtilities mailUtilities = new MailUtilities();

	public static MailUtilities getInstance()
	{
		return mailUtilities;
	}

	public static JSONObject constructResponseMessage(String status, String message)
	{
		return constructResponseMessage(status, message, null);
	}

	/**
	 * Builds a new answer holding status and message. The detail key is added only when detail is
	 * non-null, so callers can test whether the key is present.
	 */
	public static JSONObject constructResponseMessage(String status, String message, String detail)
	{
		JSONObject responseMessage = new JSONObject();
		responseMessage.put("status", status);
		responseMessage.put("message", message);
		if (detail != null)
		{
			responseMessage.put("detail", detail);
		}
		return responseMessage;
	}

	/**
	 * This method and the two after it overwrite status and message in a result the caller already
	 * holds, and keep any other keys the caller put there.
	 */
	public static void writeSuccess(JSONObject result, String message)
	{
		result.put("status", "success");
		result.put("message", message);
	}

	public static void writeFailure(JSONObject result, String message)
	{
		result.put("status", "failure");
		result.put("message", message);
	}

	public static void writeInfo(JSONObject result, String message)
	{
		result.put("status", "info");
		result.put("message", message);
	}

	public static void writeResponse(HttpServletResponse response, JSONObject result)
	{
		try
		{
			// The content type is set before getWriter is called so that the writer uses UTF-8.
			// Once the writer has been obtained, the servlet container ignores a charset set
			// later.
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result.toString());
		}
		catch (IOException ex)
		{
			// A write failure is only logged, and the caller gets no signal.
			logger.log(Level.SEVERE, "Exception while writing the response", ex);
		}
	}

	/**
	 * The settings row of the first server in that direction that matches the given server type, authentication
	 * type and id (each left out when null). 405 when there is none.
	 */
	public Row getMailServerSettings(String direction, String serverType, String authType, Long serverId) throws Exception
	{
		// Direction is always a condition. The other filters are added only when they are given,
		// so passing null for all three matches any server in that direction.
		Criteria criteria = new Criteria(Column.getColumn("MailServerSettings", "DIRECTION"), direction, Criteria.EQUAL);
		if (serverType != null)
		{
			// The false argument makes the match ignore case, so imap and IMAP select the same
			// rows.
			criteria = criteria.and(new Criteria(Column.getColumn("MailServerSettings", "SERVERTYPE"), serverType, Criteria.EQUAL, false));
		}
		if (authType != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("MailServerSettings", "AUTHTYPE"), authType, Criteria.EQUAL, false));
		}
		if (serverId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("MailServerSettings", "SERVERID"), serverId, Criteria.EQUAL));
		}
		SelectQuery query = new SelectQueryImpl(new Table("MailServerSettings"));
		query.setCriteria(criteria);
		// Ascending SERVERID order means that when several servers match, the row returned is the
		// one with the lowest id.
		query.addSortColumn(new SortColumn(Column.getColumn("MailServerSettings", "SERVERID"), true));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (dataObject.isEmpty())
		{
			// For example, direction INCOMING gives the message "No incoming mail server is
			// configured".
			throw new MailException(405, "No " + direction.toLowerCase() + " mail server is configured");
		}
		return dataObject.getFirstRow("MailServerSettings");
	}

	/**
	 * Connects to the incoming server of the settings row. 406 when it cannot be reached or refuses the login.
	 */
	public Store connectStore(Row server) throws MailException
	{
		// The lower-cased SERVERTYPE is used as the JavaMail protocol name. For example, IMAP
		// becomes imap, which gives the property keys mail.imap.connectiontimeout and
		// mail.imap.timeout.
		String protocol = ((String) server.get("SERVERTYPE")).toLowerCase();
		String host = (String) server.get("HOSTNAME");
		int port = ((Number) server.get("PORT")).intValue();
		Properties props = new Properties();
		// The same TIMEOUT value sets both the connect timeout and the read timeout. JavaMail
		// reads these values as milliseconds.
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(server.get("TIMEOUT")));
		props.put("mail." + protocol + ".timeout", String.valueOf(server.get("TIMEOUT")));
		try
		{
			// A new session with no authenticator is created on each call, and the credentials go
			// straight to connect. The caller owns the returned store and must close it.
			Store store = Session.getInstance(props).getStore(protocol);
			store.connect(host, port, (String) server.get("USERNAME"), (String) server.get("PASSWORD"));
			return store;
		}
		catch (MessagingException ex)
		{
			// Every MessagingException becomes 406 with host:port in the message. That includes
			// NoSuchProviderException for an unknown protocol as well as a refused login.
			throw new MailException(406, "Unable to connect to " + host + ":" + port + " : " + ex.getMessage(), ex);
		}
	}

	/**
	 * The connection status and mail counts of the incoming server, from a new connection (its caller always
	 * asks for a refresh).
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean refresh) throws Exception
	{
		// Each call builds and connects a new FetcherConnectionMap, and nothing is kept between
		// calls.
		FetcherConnectionMap connectionMap = new FetcherConnectionMap();
		connectionMap.connect();
		return connectionMap;
	}

	/**
	 * A column of the common mail properties: ERRORFOLDERENABLED (Boolean), ERRORFOLDERNAME.
	 */
	public Object getCommonMailProperty(String property) throws Exception
	{
		// Reads the whole table with no criteria and takes the column from the first row.
		DataObject dataObject = DataAccessUtil.getInstance().get(new SelectQueryImpl(new Table("CommonMailProperty")));
		return dataObject.getFirstValue("CommonMailProperty", property);
	}

	public String getMailErrorMessage(int errorCode)
	{
		SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		// Codes 405 and 406 get their own text. Any other code uses the generic message with the
		// code filling {0}; for example, 407 gives mail.unknown.error formatted with "407".
		switch (errorCode)
		{
			case 405:
				return bnd.getString("mail.incoming.server.notconfigured");
			case 406:
				return bnd.getString("mail.incoming.server.unreachable");
			default:
				return bnd.getString("mail.unknown.error", new Object[] { String.valueOf(errorCode) });
		}
	}

	public String getErrorFolderExceptionMessage(Integer errorCode)
	{
		SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		// null means the error folder has not been checked. 402 is the code moveMailsToInbox uses
		// when the folder cannot be reached or opened.
		if (errorCode == null)
		{
			return bnd.getString("mail.error.folder.notchecked");
		}
		if (errorCode.intValue() == 402)
		{
			return bnd.getString("mail.error.folder.unopened");
		}
		return bnd.getString("mail.unknown.error", new Object[] { String.valueOf(errorCode) });
	}

	/**
	 * Records an operation on the mail settings, with the values before and after it where it changed any.
	 */
	public void populateMailConfigHistory(Map<String, Object> oldValues, Map<String, Object> newValues, HashMap<String, Object> paramsMap) throws Exception
	{
		// Each call inserts a new MailConfigHistory row and never updates an earlier one.
		Row row = new Row("MailConfigHistory");
		row.set("OPERATION", paramsMap.get("operation"));
		row.set("MODULE", paramsMap.get("module"));
		// DETAILS holds the whole params map as JSON, so operation and module appear there as well
		// as in their own columns.
		row.set("DETAILS", new JSONObject(paramsMap).toString());
		if (oldValues != null)
		{
			row.set("OLDVALUE", new JSONObject(oldValues).toString());
		}
		if (newValues != null)
		{
			row.set("NEWVALUE", new JSONObject(newValues).toString());
		}
		// Outside a request thread, getUserId gives -1, and that value is stored.
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dataObject = new DataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().update(dataObject);
	}

	/**
	 * The newest mail of the inbox of the incoming server matching the server type and authentication type.
	 * 405 not configured, 406 cannot connect, 407 the inbox is empty.
	 */
	public HashMap<String, String> getSampleMail(String mailServer, String authType) throws Exception
	{
		// The store is connected before the try, so a 405 or 406 from the lookup or the connect
		// leaves with no store to close.
		Store store = connectStore(getMailServerSettings("INCOMING", mailServer, authType, null));
		try
		{
			Folder inbox = store.getFolder("INBOX");
			// The inbox is opened read-only so that reading the sample leaves the folder and its
			// mails unchanged.
			inbox.open(Folder.READ_ONLY);
			try
			{
				// Message numbers run from 1 to count, so the message at count is the last one,
				// taken as the newest; for example, 12 mails gives message 12.
				int count = inbox.getMessageCount();
				if (count == 0)
				{
					// This is thrown after the folder was opened, so the inner finally still
					// closes the folder and the outer finally closes the store.
					throw new MailException(407, "The mailbox is empty");
				}
				Message message = inbox.getMessage(count);
				HashMap<String, String> mail = new HashMap<String, String>();
				mail.put("from", InternetAddress.toString(message.getFrom()));
				mail.put("to", InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
				mail.put("subject", message.getSubject());
				// When the server gives no received date, the sent date is used instead. If both
				// are missing, String.valueOf gives the text "null".
				mail.put("receivedDate", String.valueOf(message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate()));
				// content is null when the mail has no text part at any depth.
				mail.put("content", getText(message));
				return mail;
			}
			finally
			{
				// The folder is closed without expunging and before the outer finally closes the
				// store, so the folder always closes first.
				inbox.close(false);
			}
		}
		catch (MessagingException | IOException ex)
		{
			throw new MailException(406, "Unable to read the newest mail of the inbox : " + ex.getMessage(), ex);
		}
		finally
		{
			store.close();
		}
	}

	private String getText(Part part) throws MessagingException, IOException
	{
		if (part.isMimeType("text/*"))
		{
			// A missing charset parameter falls back to us-ascii, the MIME default. javaCharset
			// maps MIME charset names to Java charset names.
			String charset = new ContentType(part.getContentType()).getParameter("charset");
			// getInputStream yields the bytes with the transfer encoding, such as base64, already
			// removed.
			return new String(part.getInputStream().readAllBytes(), MimeUtility.javaCharset(charset != null ? charset : "us-ascii"));
		}
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				String text = getText(multipart.getBodyPart(i));
				if (text != null)
				{
					return text;
				}
			}
		}
		return null;
	}

	/**
	 * Moves every mail of the error folder to the inbox of the incoming server and answers the moved count and
	 * the inbox count. 403 the error folder is not enabled, 402 it cannot be accessed, 401 it is empty.
	 */
	public HashMap<String, Integer> moveMailsToInbox() throws Exception
	{
		// Boolean.TRUE.equals treats a null column value as not enabled.
		if (!Boolean.TRUE.equals(getCommonMailProperty("ERRORFOLDERENABLED")))
		{
			throw new MailException(403, "The error folder is not enabled");
		}
		String errorFolderName = (String) getCommonMailProperty("ERRORFOLDERNAME");
		Store store;
		try
		{
			// Uses any incoming server, which is the one with the lowest SERVERID. A missing
			// server (405) or a failed connect (406) is reported as 402, the same code as a folder
			// that cannot be opened.
			store = connectStore(getMailServerSettings("INCOMING", null, null, null));
		}
		catch (MailException me)
		{
			throw new MailException(402, me.getMessage(), me);
		}
		try
		{
			Folder errorFolder = store.getFolder(errorFolderName);
			try
			{
				// READ_WRITE is needed to set the DELETED flag below and to expunge when the
				// folder closes.
				errorFolder.open(Folder.READ_WRITE);
			}
			catch (MessagingException ex)
			{
				throw new MailException(402, "Unable to open the error folder " + errorFolderName + " : " + ex.getMessage(), ex);
			}
			try
			{
				Message[] messages = errorFolder.getMessages();
				if (messages.length == 0)
				{
					throw new MailException(401, "The error folder " + errorFolderName + " is empty");
				}
				Folder inbox = store.getFolder("INBOX");
				// The mails are copied first and only flagged afterwards. They leave the error
				// folder only when it closes with expunge, so if copyMessages throws, the mails
				// stay where they were.
				errorFolder.copyMessages(messages, inbox);
				errorFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
				logger.log(Level.INFO, messages.length + " mails moved from the error folder to the inbox");
				HashMap<String, Integer> countMap = new HashMap<String, Integer>();
				countMap.put("movedCount", messages.length);
				// The inbox count is read after the copy.
				countMap.put("inboxCount", inbox.getMessageCount());
				return countMap;
			}
			finally
			{
				// close(true) expunges the flagged mails. This also runs after a 401, when no mail
				// was flagged.
				errorFolder.close(true);
			}
		}
		catch (MessagingException ex)
		{
			// MessagingException from getFolder, copyMessages, setFlags or close is reported as
			// 406 and names the error folder.
			throw new MailException(406, "Unable to move the mails of the error folder " + errorFolderName + " : " + ex.getMessage(), ex);
		}
		finally
		{
			store.close();
		}
	}
}
