/*
 * A checked exception that carries an integer code callers branch on, alongside the message and,
 * where one is given, the cause. The code is set once by either constructor and is only read
 * afterwards; any int is kept as given.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Failure of a mail server operation. The error code tells the callers which answer to give:
 * 401 the error folder is empty, 402 the error folder cannot be accessed, 403 the error folder is not enabled,
 * 405 the mail server is not configured, 406 the mail server cannot be reached, refuses the operation or fails it,
 * 407 the mailbox is empty.
 */
public class MailException extends Exception
{
	private int errorCode;

	public MailException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public MailException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
