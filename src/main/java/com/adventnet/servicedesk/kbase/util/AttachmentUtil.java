package com.adventnet.servicedesk.kbase.util;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Headers for downloading files.
 */
public class AttachmentUtil
{
	private static AttachmentUtil attachmentUtil = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return attachmentUtil;
	}

	/**
	 * The Content-Disposition value for the file, shown inline or saved as an attachment. Internet Explorer
	 * reads only a URL-encoded filename; other browsers get the plain name and the UTF-8 encoded one.
	 */
	public String getFileName(String fileName, String userAgent, boolean inline) throws UnsupportedEncodingException
	{
		String disposition = inline ? "inline" : "attachment";
		String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident")))
		{
			return disposition + "; filename=\"" + encodedName + "\"";
		}
		return disposition + "; filename=\"" + fileName.replace("\"", "") + "\"; filename*=UTF-8''" + encodedName;
	}

	/**
	 * The content type of files with the extension, application/octet-stream when it is not known.
	 */
	public String getContentType(String extension)
	{
		String contentType = URLConnection.guessContentTypeFromName("file." + extension);
		return contentType != null ? contentType : "application/octet-stream";
	}
}
