/*
 * Defines a checked exception that carries an integer error code and a matching message string. A
 * static table, built lazily by the first constructor call, maps each of the thirteen declared
 * codes to its message constant. Each constructor and setErrorCode call resolves the message from
 * that table. A code with no entry keeps whatever message was already set, so code and message can
 * disagree.
 */
package com.calvodex.zrmeinteg.common;

import java.util.HashMap;

public class IntegrationException extends Exception{
	
	public static final int ERRORCODE_6001 = 6001;
	public static final String ERRORCODE_6001_MESSAGE = "sdp.admin.zreports.invalid.credentials";
	
	
	public static final int ERRORCODE_6002 = 6002;
	public static final String ERRORCODE_6002_MESSAGE = "sdp.admin.zreports.network.connection.error";
	
	
	public static final int ERRORCODE_6003 = 6003;
	public static final String ERRORCODE_6003_MESSAGE = "sdp.admin.zreports.config.save.license.error";
	
	
	public static final int ERRORCODE_6004 = 6004;
	public static final String ERRORCODE_6004_MESSAGE = "sdp.admin.mereports.atkey.error";
	
	
	public static final int ERRORCODE_6005 = 6005;
	public static final String ERRORCODE_6005_MESSAGE = "sdp.admin.mereports.advanceanalytics.error";
	
	
	public static final int ERRORCODE_6006= 6006;
	public static final String ERRORCODE_6006_MESSAGE = "sdp.admin.zreports.error.tool.invocation";
	
	
	public static final int ERRORCODE_6011= 6011;
	public static final String ERRORCODE_6011_MESSAGE = "sdp.admin.zreports.sso.config.error";
	
	
	public static final int ERRORCODE_6007= 6007;
	public static final String ERRORCODE_6007_MESSAGE = "sdp.admin.zreports.reconcilable.copytableview.subject";
	
	public static final int ERRORCODE_6008= 6008;
	public static final String ERRORCODE_6008_MESSAGE = "sdp.admin.zreports.access.error";
	
	public static final int ERRORCODE_6009= 6009;
	public static final String ERRORCODE_6009_MESSAGE = "sdp.admin.zreports.invalid.schema";
	
	
	public static final int ERRORCODE_6010= 6010;
	public static final String ERRORCODE_6010_MESSAGE = "sdp.admin.zreports.dbexists.confirm.message";
	
	public static final int ERRORCODE_6012= 6012;
	public static final String ERRORCODE_6012_MESSAGE = "sdp.admin.zreports.enablesso.errortitle";
	
	public static final int ERRORCODE_6013= 6013;
	public static final String ERRORCODE_6013_MESSAGE = "sdp.admin.zreports.enablessl.hostnamevalidation";
	
	/**
	 * These defaults are set before the constructor body runs. An unmapped code therefore leaves
	 * the 6001 message in place: new IntegrationException(7000) reports code 7000 together with
	 * the invalid-credentials message.
	 */
	int errorCode = ERRORCODE_6001;
	String errorMessage = ERRORCODE_6001_MESSAGE;
	
	/**
	 * No message is passed to the Exception superclass, so the inherited getMessage() returns
	 * null. The text is reachable only through getErrorMessage.
	 */
	public IntegrationException(int code)
	{
		// The table is filled only once, under the class lock. Every later instance reuses the same entries.
		synchronized (IntegrationException.class) {
		if (errorMap==null) {
			errorMap = new HashMap<>();
			errorMap.put(ERRORCODE_6001, ERRORCODE_6001_MESSAGE);
			errorMap.put(ERRORCODE_6002, ERRORCODE_6002_MESSAGE);
			errorMap.put(ERRORCODE_6003, ERRORCODE_6003_MESSAGE);
			errorMap.put(ERRORCODE_6004, ERRORCODE_6004_MESSAGE);
			errorMap.put(ERRORCODE_6005, ERRORCODE_6005_MESSAGE);
			errorMap.put(ERRORCODE_6006, ERRORCODE_6006_MESSAGE);
			errorMap.put(ERRORCODE_6007, ERRORCODE_6007_MESSAGE);
			errorMap.put(ERRORCODE_6008, ERRORCODE_6008_MESSAGE);
			errorMap.put(ERRORCODE_6009, ERRORCODE_6009_MESSAGE);
			errorMap.put(ERRORCODE_6010, ERRORCODE_6010_MESSAGE);
			errorMap.put(ERRORCODE_6011, ERRORCODE_6011_MESSAGE);
			errorMap.put(ERRORCODE_6012, ERRORCODE_6012_MESSAGE);
			errorMap.put(ERRORCODE_6013, ERRORCODE_6013_MESSAGE);
		}
		errorCode=code;
		setErrorMessage(code);
		}
	}
	/**
	 * The code is always replaced, but the message changes only when the new code has a table
	 * entry. Otherwise the message left over from the previous code stays attached.
	 */
	public void setErrorCode(int error)
	{
		this.errorCode=error;
		setErrorMessage(error);
	}
	public int getErrorCode()
	{
		return this.errorCode;
	}
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
	/**
	 * Does a lookup in the shared table and overwrites the message only on a hit. A miss leaves
	 * the current message as it was rather than clearing it.
	 */
	public void setErrorMessage(int errorCode)
	{
		if(errorMap.get(errorCode)!=null)
		{
			this.errorMessage=errorMap.get(errorCode);
		}
	}
	
	/**
	 * This table is shared by every instance. It stays null until the first constructor call fills
	 * it, and after that it holds exactly the thirteen entries added there.
	 */
	static HashMap<Integer,String> errorMap;
	
}
