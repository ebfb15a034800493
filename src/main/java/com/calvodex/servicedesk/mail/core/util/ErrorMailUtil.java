/*
 * Collects the mails that could not be processed into one zip archive in the system temporary
 * folder. Those mails sit as plain files in the errormails folder under the root directory that
 * SDDataManager reports. The shared instance holds no state, so its method can be called at any
 * time and in any order.
 */
package com.calvodex.servicedesk.mail.core.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The mails that could not be processed are kept as files in the errormails folder under the server home.
 */
public class ErrorMailUtil
{
	private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());
	private static ErrorMailUtil errorMailUtil = new ErrorMailUtil();

	public static ErrorMailUtil getInstance()
	{
		return errorMailUtil;
	}

	/**
	 * Zips the error-mail files (hidden files left out) into a temporary file and returns its path,
	 * or null when there is none.
	 */
	public String createErrorMailZip() throws IOException
	{
		File errorMailDir = new File(SDDataManager.getInstance().getRootDir(), "errormails");
		// listFiles returns null when the folder is missing or cannot be read. The filter leaves
		// out subfolders and hidden files, so an absent folder and an empty one both end in the
		// null return below.
		File[] errorMails = errorMailDir.listFiles(file -> file.isFile() && !file.isHidden());
		if (errorMails == null || errorMails.length == 0)
		{
			logger.log(Level.INFO, "No errormail files in " + errorMailDir);
			return null;
		}
		// A new file with a unique name is made on each call and nothing here deletes it, so the
		// caller that receives the path owns the file.
		File zipFile = File.createTempFile("ErrorMails_", ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			for (File errorMail : errorMails)
			{
				// Each file becomes one entry named by its bare file name, with no folder part.
				// Each entry is closed before the next one is started.
				zos.putNextEntry(new ZipEntry(errorMail.getName()));
				Files.copy(errorMail.toPath(), zos);
				zos.closeEntry();
			}
		}
		logger.log(Level.INFO, errorMails.length + " errormail files zipped into " + zipFile);
		return zipFile.getAbsolutePath();
	}
}
