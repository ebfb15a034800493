/*
 * Wraps one outgoing server row and sends a test mail through it. getInstance looks the row up
 * through MailUtilities. The sample subject and body come from the default-locale resource bundle,
 * with the row's host and port filled in. sendSampleMail builds a fresh session from the row on
 * each call, sends, and returns a JSON success response; any send failure becomes a MailException
 * with code 406.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends mails through one outgoing (SMTP) server of the mail server settings.
 */
public class MailSender
{
	private static Logger logger = Logger.getLogger(MailSender.class.getName());

	/**
	 * The row every method reads: HOSTNAME, PORT, TIMEOUT, USERNAME, PASSWORD and EMAILADDRESS.
	 */
	private Row server;

	private MailSender(Row server)
	{
		this.server = server;
	}

	/**
	 * A sender over the outgoing server of that id (the first one when null) matching the server type and
	 * authentication type. 405 when there is none.
	 */
	public static MailSender getInstance(String mailServer, String authType, Long accountId) throws Exception
	{
		return new MailSender(MailUtilities.getInstance().getMailServerSettings("OUTGOING", mailServer, authType, accountId));
	}

	public String getSampleSubject()
	{
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.admin.testmail.subject");
	}

	public String getSampleMailContent()
	{
		// The host name and the port as text fill the message's first two arguments.
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.admin.testmail.content", new Object[] { server.get("HOSTNAME"), String.valueOf(server.get("PORT")) });
	}

	/**
	 * Sends the mail from the server's address. 406 when the server cannot be reached or refuses the mail.
	 */
	public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", server.get("HOSTNAME"));
		props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
		// One TIMEOUT value serves both connect and read. Port and timeout go in as strings
		// because Properties.getProperty, which the mail session reads through, returns null for
		// values that are not strings.
		props.put("mail.smtp.connectiontimeout", String.valueOf(server.get("TIMEOUT")));
		props.put("mail.smtp.timeout", String.valueOf(server.get("TIMEOUT")));
		// Authentication is asked for only when the row has a user name; with none, the null
		// credentials pass through to Transport.send below.
		props.put("mail.smtp.auth", String.valueOf(server.get("USERNAME") != null));
		try
		{
			// Session.getInstance makes a new session rather than the shared default one, so each
			// call takes the current row's settings.
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress((String) server.get("EMAILADDRESS")));
			// InternetAddress.parse splits the comma-separated list, so several recipients get one
			// message. A malformed list throws AddressException, which is a MessagingException and
			// so also ends as 406.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(outgoingMail.getToAddress()));
			message.setSubject(outgoingMail.getTitle(), "UTF-8");
			message.setContent(outgoingMail.getDescription(), outgoingMail.getContentType() + "; charset=UTF-8");
			message.setSentDate(new Date());
			// This overload of send connects with the given user and password for this one message
			// and closes the connection afterwards.
			Transport.send(message, (String) server.get("USERNAME"), (String) server.get("PASSWORD"));
		}
		catch (MessagingException ex)
		{
			throw new MailException(406, "Unable to send the mail through " + server.get("HOSTNAME") + ":" + server.get("PORT"), ex);
		}
		logger.log(Level.INFO, "Sample mail sent to " + outgoingMail.getToAddress());
		JSONObject result = new JSONObject();
		// The response_status entry holds the success message with the recipients filled in.
		result.put("response_status", MailUtilities.constructResponseMessage("success", SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.admin.testmail.outgoing.success", new Object[] { outgoingMail.getToAddress() })));
		return result;
	}
}
