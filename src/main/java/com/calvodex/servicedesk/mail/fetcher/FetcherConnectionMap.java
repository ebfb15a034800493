/*
 * Probes the incoming mail server once and keeps what it found in fields for the getters to read
 * afterwards. connect opens the store through MailUtilities, counts the inbox read-only, checks
 * the quota and then, when enabled, looks at the error folder. It closes the store on every path
 * once the store was opened. The getters only mean something after connect has run; before that
 * they return 0 or null.
 */
package com.calvodex.servicedesk.mail.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Quota;
import jakarta.mail.QuotaAwareStore;
import jakarta.mail.Store;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the mail fetcher found when it last connected to the incoming server: the connection result (1 connected,
 * else the MailException code), the inbox count and, with the error folder enabled, the error folder's result
 * (1, or 402 when it is missing or cannot be read) and count. An error reading the inbox after connecting is 406.
 * A mailbox at its quota is noted in the cache as RECOVERABLE_QUOTA_NOTIFICATION.
 */
public class FetcherConnectionMap
{
	private static Logger logger = Logger.getLogger(FetcherConnectionMap.class.getName());

	private long connectionResult;
	private int pendingCount;
	/**
	 * Stays null when the error folder is disabled or the probe stopped earlier, which tells
	 * callers apart from the 1 and 402 codes.
	 */
	private Long errorConnectionResult = null;
	private int errorMailsCount;

	public void connect() throws Exception
	{
		MailUtilities mailUtil = MailUtilities.getInstance();
		Store store;
		try
		{
			// A MailException here means no store was opened, so the method returns with only the
			// code set and nothing to close.
			store = mailUtil.connectStore(mailUtil.getMailServerSettings("INCOMING", null, null, null));
		}
		catch (MailException me)
		{
			logger.log(Level.INFO, "Unable to connect to the incoming mail server: " + me.getMessage());
			connectionResult = me.getErrorCode();
			return;
		}
		try
		{
			try
			{
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				// The inner finally closes the inbox without expunging, even when counting fails,
				// before the failure is turned into 406.
				try
				{
					pendingCount = inbox.getMessageCount();
				}
				finally
				{
					inbox.close(false);
				}
			}
			catch (MessagingException ex)
			{
				logger.log(Level.INFO, "Unable to read the inbox of the incoming mail server", ex);
				connectionResult = 406L;
				return;
			}
			// Set only after the inbox was read, so 1 means both the login and the inbox count
			// worked.
			connectionResult = 1L;
			// Runs after the result is set. It swallows its own MessagingException, so a server
			// without quota support does not change the result.
			checkQuota(store);
			if (Boolean.TRUE.equals(mailUtil.getCommonMailProperty("ERRORFOLDERENABLED")))
			{
				try
				{
					// The folder is not opened, because Folder allows getMessageCount on a closed
					// folder.
					Folder errorFolder = store.getFolder((String) mailUtil.getCommonMailProperty("ERRORFOLDERNAME"));
					if (errorFolder.exists())
					{
						errorMailsCount = errorFolder.getMessageCount();
						errorConnectionResult = 1L;
					}
					else
					{
						errorConnectionResult = 402L;
					}
				}
				catch (MessagingException ex)
				{
					logger.log(Level.INFO, "Unable to read the error folder of the incoming mail server", ex);
					errorConnectionResult = 402L;
				}
			}
		}
		finally
		{
			// Runs on every path after a successful connect, the 406 return included.
			store.close();
		}
	}

	private void checkQuota(Store store)
	{
		if (!(store instanceof QuotaAwareStore))
		{
			return;
		}
		try
		{
			boolean outOfQuota = false;
			for (Quota quota : ((QuotaAwareStore) store).getQuota("INBOX"))
			{
				for (Quota.Resource resource : quota.resources)
				{
					// A limit of 0 or less counts as no limit. Usage 1024 against limit 1024 marks
					// the mailbox as full while 1023 does not, and one such resource in any quota
					// root is enough.
					outOfQuota = outOfQuota || (resource.limit > 0 && resource.usage >= resource.limit);
				}
			}
			if (outOfQuota)
			{
				// The value is the time the full mailbox was seen; the next probe that finds room
				// removes the entry again.
				CacheUtil.addToCache("RECOVERABLE_QUOTA_NOTIFICATION", System.currentTimeMillis());
			}
			else
			{
				CacheUtil.removeFromCache("RECOVERABLE_QUOTA_NOTIFICATION");
			}
		}
		catch (MessagingException ex)
		{
			logger.log(Level.FINE, "The incoming mail server reports no quota", ex);
		}
	}

	public long getConnectionResult()
	{
		return connectionResult;
	}

	public int getPendingCount()
	{
		return pendingCount;
	}

	public Long getErrorConnectionResult()
	{
		return errorConnectionResult;
	}

	public int getErrorMailsCount()
	{
		return errorMailsCount;
	}
}
