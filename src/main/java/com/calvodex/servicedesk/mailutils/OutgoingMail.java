/*
 * An immutable holder of one mail's recipients, content type, body and subject. The constructor is
 * package-private, so code outside this package gets instances only from OutgoingMailBuilder, and
 * no field changes after construction.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail to be sent, as built by OutgoingMailBuilder.
 */
public class OutgoingMail
{
	private String toAddress;
	private String contentType;
	private String description;
	private String title;

	OutgoingMail(String toAddress, String contentType, String description, String title)
	{
		this.toAddress = toAddress;
		this.contentType = contentType;
		this.description = description;
		this.title = title;
	}

	public String getToAddress()
	{
		return toAddress;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTitle()
	{
		return title;
	}
}
