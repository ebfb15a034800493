/*
 * Builds download headers. The Content-Disposition value carries the file name twice, once quoted
 * as is and once percent-encoded in UTF-8, and the content type is guessed from the file
 * extension.
 */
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
	 * The Content-Disposition value for saving the file as an attachment: the plain name and the UTF-8 encoded
	 * one. The caller's user agent and inline flag (always false) change nothing.
	 */
	public String getFileName(String fileName, String userAgent, boolean inline) throws UnsupportedEncodingException
	{
		// URLEncoder uses form encoding, which turns spaces into +, and filename* would keep a +
		// as it is, so + is rewritten as %20. For example, "a b.pdf" gives a%20b.pdf. A real plus
		// sign was already encoded as %2B, so it is not affected.
		String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		// Double quotes are removed from the plain name so that they cannot end the quoted value
		// early.
		return "attachment; filename=\"" + fileName.replace("\"", "") + "\"; filename*=UTF-8''" + encodedName;
	}

	/**
	 * The content type of files with the extension, application/octet-stream when it is not known.
	 */
	public String getContentType(String extension)
	{
		// The guess uses the JDK's table of file names to types; for example, txt gives
		// text/plain.
		String contentType = URLConnection.guessContentTypeFromName("file." + extension);
		return contentType != null ? contentType : "application/octet-stream";
	}
}
