/*
 * A fluent builder: each setter stores one value and returns the same builder so calls can chain,
 * and build copies the current values into a new OutgoingMail.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail: recipients (comma separated), content type, body and subject.
 */
public class OutgoingMailBuilder
{
	private String toAddress;
	/**
	 * Only the content type has a default. Recipients, body and subject stay null unless set, and
	 * build does not check them.
	 */
	private String contentType = "text/plain";
	private String description;
	private String title;

	public OutgoingMailBuilder setToAddress(String toAddress)
	{
		this.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType)
	{
		this.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title)
	{
		this.title = title;
		return this;
	}

	public OutgoingMail build()
	{
		return new OutgoingMail(toAddress, contentType, description, title);
	}
}
