/*
 * Gathers the constants shared by the integration code: key names for stored settings, status and
 * schedule labels, OAuth paths and scopes, and relative file paths built with the platform
 * separator. Most entries are compile-time literals. Three public static Strings are chosen once,
 * at class load, by two static blocks. Each block asks ServiceDeskUtil whether an MSP or an SCP
 * license is active. Because the MSP check runs first, it wins when both report true. These
 * license-dependent values are fixed for the life of the class loader. The three non-final label
 * Strings further down can also be reassigned by any caller.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;

public class ZRMEHandlerConstant {

	/**
	 * These are boxed Long values, so compare them with equals. The == operator compares
	 * references and only happens to work here because small Long values are cached.
	 */
	public final static Long OPERATION_ADD=1L;
	public final static Long OPERATION_UPDATE=2L;
	public final static Long OPERATION_DELETE=3L;
	
	/**
	 * This value is EVERYHOUR followed by ATSYMBOL. Both pieces are also defined on their own, so
	 * a prefix can be built or matched either way.
	 */
	public static final String EVERYAT="E:@";
	public static final String EVERYHOUR="E:";
	public static final String AT="At";
	public static final String REPEAT="Repeat";
	public static final String EMAILID="EmailID";
	public static final String MODULENAME="aplusInteg";
	public static final String ATKEY="ATKey";
	public static final String IS_SSO_ENABLED = "isSSOEnabled";
	public static final String ORG_ID = "orgId";
	public static final String FROMDATE="FromDate";	   
	public static final String URL="URL";
	/**
	 * Unlike most members here, these three labels are not final, so a later assignment anywhere
	 * changes the text every reader sees.
	 */
	public static String report_server_product_name = "Zoho Analytics";
    public static String zr_email_label = "Zoho Email Id";
    public static String zr_atkey_label = "Auth Token key";
	public static final String ACCOUNTS_URL="ACCOUNTSURL";
	public final static String ZROP="ZROP";
	public static final String DAYTIME="DayTime";
	public static final String EVERYDAY="EveryDay";
	public static final String ATSYMBOL="@";
	public static final String COLON=":";
	public static final String QUERY="Query";
	public static final String TPLT_EMAILID="TPLT_EmailID";
	public static final String TPLT_DBKEY="TPLT_DBKey";
	public static final String DATABASEID="DBID";
	public static final String NONE="None";
	/**
	 * The lowercase l makes this a long literal. It is not a numeral 1 tacked onto -1.
	 */
	public static final long NEGATIVEONE=-1l;
	public static final String APLUSVERSION="APLUSVersion";
	public static final String APLUSCOMPACTVERSION="APLUSCompactVersion";
	public static final String EMPTYSTRING="";
	public static final String HOUR="Hours";
	public static final String ZRSCHEDULETEMPLATENAME="ZRScheduleDataUploaderTemplate";
	/**
	 * This is a SimpleDateFormat-style pattern: MM is the month, mm the minutes, and HH a 24-hour
	 * value from 00 to 23. Switching to hh would give 12-hour values that lose the AM/PM
	 * distinction.
	 */
	public static final String STARTDATEFORMAT="yyyy-MM-dd HH:mm:ss";
	public static final String RUNNING="Running";
	public static final String SCHEDULED="Scheduled";
	public static final String FAILED="Failed";
	public static final String SUCCESS="Success";
	public static final String OAUTH_SUCCESS="OAUTHSUCCESS";
	public static final String TRUNCATEADD="TRUNCATEADD";	
	public static final String UPDATEADD="UPDATEADD";	
	public static final String NOT_SCHEDULED = "Not Scheduled";
	public final static int INSTANT_SYNC_FEATURE_LIMIT = 7;
	public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
	public static final String UPLOAD = "upload";
	public static final String STATUS = "status";
	public final static String ERRORCODE = "errorcode";	
	public final static String EXITTIMEVALUE = "Minutes";	
	public static final String EVERYMONTH="EveryMonth";
	public static final String HUGEDATAMONTHLIMIT="HugeDataMonthLimit";
	public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
	public static final String ZRCLEANUPSCHEDULE = "ZRCleanUpSchedule";
	public final static String USEPROXY = "USEPROXY";
	public final static String PROXYHOST = "PROXYHOST";
	public final static String PROXYPORT = "PROXYPORT";
	public final static String ZRDATABASENAME = "ZRDatabaseName";
	public final static String CREDENTIALID = "CredentialID";
	
	public final static String PROXYUSERNAME = "PROXYUSERNAME";
	public final static String PROXYPASSWORD = "PROXYPASSWORD";

	/**
	 * This field is not final because the static block below has to choose its value from the
	 * license type.
	 */
	public static String ME_SERVICEDESK_PLUS_ANALYTICS;
	public static final String ME_ASSETEXPLORER_ANALYTICS = "ME AssetExplorer Analytics";
	static {
    	// The order of checks matters. An installation reporting both MSP and SCP gets the MSP
    	// label, and the plain label is used only when neither check is true.
    	if(ServiceDeskUtil.isMSPLicense()) {
    		ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus MSP Analytics";
    	}
    	else if(ServiceDeskUtil.isSCPLicense()){
    		ME_SERVICEDESK_PLUS_ANALYTICS = "ME SupportCenter Plus Analytics";
    	}else {
    		ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus Analytics";
    	}
    }

	public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
	public final static String INITIAL_UPLOAD = "Initial";
	public final static String REGULAR_UPLOAD = "Regular";
	public final static String APLUS_SERVER_URL = "APLUS_SERVER_HOST";
	public final static String INTEGRATED_AP = "INTEGRATED_AP";
	public final static String INTEGRATED_ZA = "INTEGRATED_ZA";
	public final static String PORTAL_IDS = "PORTAL_IDS";
	public final static String API_CALLS_LIMIT = "API_CALLS_LIMIT";
	public final static Long API_CALLS_WAIT_TIME = 60000L;
	public final static String NETWORK_CONNECTION_ERROR = "100001";
	/**
	 * This holds the text "6001" as a String. It is a separate value from the int
	 * IntegrationException.ERRORCODE_6001, whose message concerns credentials, and comparing the
	 * two needs a conversion.
	 */
	public final static String DB_SIZE_LIMIT_ERROR = "6001";
	public final static int DATABASE_FOUND_ERROR = 7103;
	public final static int SCHEDULE_TIME_OUT = 600;
	public final static int REGULAR_SYC_FAILURE_HOURS = 96;
	public final static long LOG_READER_SYNC_INTERVAL = 1;
	public final static String REPORTS_SUPPORT_MAILID = "ZOHO_SUPPORT_MAILID";
	public final static String ZOHO_REPORT_SUPPORT_MAILID = "support@analytics.example";
	public final static String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
	public final static String VALUES = "Values";

	
	public final static String CLEARLISTTIME = "ClearListTime";
	/**
	 * On Unix-like systems this evaluates to /sync/conf/ZRMEModules.xml, and on Windows the
	 * separators are backslashes. The leading separator means it is meant to be appended to a base
	 * directory, not used on its own.
	 */
	public final static String ZRMEMODULES_XML_FILE_NAME = File.separator+"sync"+File.separator+"conf"+File.separator+"ZRMEModules.xml";
	
	public final static String ZOHO_CREATEDBYSERVICE = "CreatedByService";
	public final static String ZOHO_AECREATEDBYSERVICE = "AECreatedByService";
    public static final String RECORDING_FW_STATUS = "RecordingFW_Status";
	public static final String COUNT = "Count";
	
	public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
	public static final String ZR_ERROR_LOG_EMAILID = "errorlog@reports.example";
	public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
	public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
	public static final int ERROR = 1;
	public static final int INFO = 2;
	public static final int UNKNOWNACTION = 4;

	public static String ZROP_TPLT_EMAILID;
	static {
    	if(ServiceDeskUtil.isMSPLicense()) {
    		ZROP_TPLT_EMAILID = "msp-template@reports.example";
    		// Only the SCP branch uses a different module name. The MSP and default branches both
    		// choose WorkLog.
    		WORKLOG_MODULE = "WorkLog";
    	}
    	else if(ServiceDeskUtil.isSCPLicense()){
    		ZROP_TPLT_EMAILID = "template@scp.example";
    		WORKLOG_MODULE = "Time Entry";
    	}else {
    		ZROP_TPLT_EMAILID = "template@reports.example";
    		WORKLOG_MODULE = "WorkLog";
    	}
    }
	
	/**
	 * This declaration has no initializer on purpose. Adding one would run after the static block
	 * above and overwrite the license-specific value it set.
	 */
	public static String WORKLOG_MODULE;
	public final static String DATABASE_SQL_QUERIES_XML_PATH=File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml";
	public final static String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH=File.separator+"reference"+File.separator+"database_sql_queries.xml";
	/**
	 * This path has no leading separator and starts at the zreports folder, unlike the
	 * separator-prefixed suffixes around it, so it must be joined to a different base.
	 */
	public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH="zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf";
	public final static String CONFIG_RECORDS_TABLES_XML=File.separator+"recorder"+File.separator+"conf"+File.separator+"ConfigRecordTables.xml";
	public final static String UPLOADTOOL_UPLOAD_STATUS_XML_PATH=File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";

	public final static String UPLOADTOOL_TEMP_FOLDER_PATH=File.separator+"uploadtool"+File.separator+"temp";
	/**
	 * There is one script per operating system, a .sh and a .bat. Which one to run has to be
	 * chosen by the caller, because nothing here detects the platform.
	 */
	public final static String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX="zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.sh";
	public final static String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS="zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.bat";
	public final static String UPLOADTOOL_CONNECTION_PARAMS_PATH=File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_connection_params.conf";

	public final static String ZRMEMODULE_COPY_PATH=File.separator+"reference"+File.separator+"ZRMEModulesCopy.xml";
	public final static String ZRMEMODULE_COPY_TEMP_PATH=File.separator+"reference"+File.separator+"ZRMEModulesCopy_temp.xml";
	/**
	 * This value has the same text as ZRMEMODULES_XML_FILE_NAME, so both names resolve to the same
	 * file.
	 */
	public final static String ZRMEMODULE_REFERENCE_PATH=File.separator+"sync"+File.separator+"conf"+File.separator+"ZRMEModules.xml";
	public final static String ZRME_NEWMODULES_PATH=File.separator+"newmodules";
	public final static String ZRME_MIGRATION_PATH=File.separator+"migration";
	public final static String ZRME_NEWCHANGES_PROCESSED_PATH=File.separator+"newmodules"+File.separator+"processed";
	public final static String ZRME_MIGRATION_PROCESSED_PATH=File.separator+"migration"+File.separator+"processed";

	public final static String ZRME_POPULATE_ALL_MODULES="AllModules";
	public final static String ZREPORTS = File.separator+"zreports";
	/**
	 * This is ZREPORTS with a reference segment added. It is built from literals rather than from
	 * that constant, so changing one does not change the other.
	 */
	public final static String ZREPORTS_TEMPLATE = File.separator+"zreports"+File.separator+"reference";
	public final static String FOLDERS="Folders";
	public final static String FOLDER="Folder";
	public final static String PATH="path";
	public final static String PROCESSED="processed";
	public final static String PARAM="Param";
	public final static String NAME="name";
	public final static String OPERATION="Operation";
	public final static String TARGET="Target";
	public final static String ATTRIBUTE="Attribute";
	public final static String REPLACE="replace";
	public final static String REMOVE="remove";
	public final static String OLD_VALUE="oldValue";
	public final static String NEW_VALUE="newValue";
    public final static String DESCRIPTION = "description";
	//Zoho Creator Integration Constants
	public final static String ZCREATOR_APLUSQS_CLIENTID="ZCreatorQS_ClientId";
    public final static String ZCREATOR_APLUSQS_CLIENTSECRET="ZCreatorQS_CS";
    public final static String ZCREATOR_APLUSQS_REFRESHTOKEN="ZCreatorQS_RT";
    /**
     * These three hold only upper-case key names. The matching path and scope text is in the
     * constants ending in _VALUE below.
     */
    public final static String OAUTHAUTHURL = "OAUTH_AUTH_URL";
    public final static String OAUTHTOKENURL = "OAUTH_TOKEN_URL";
    public final static String OAUTHSCOPE = "OAUTH_SCOPE";
    public final static String APLUSOAUTHSCOPE = "APLUS_OAUTH_SCOPE";
    public static final String AE_WORKSPACE_DESC="CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.";
    public final static String APLUSCLOUDOAUTHSCOPE = "APLUSCLOUD_OAUTH_SCOPE";
    public final static String ENABLE_ZAINTEG = "ENABLE_ZA_INTERGRATION";
    /**
     * Both OAuth values start with a slash, so they are path suffixes to be appended to a host
     * such as the one stored under ACCOUNTS_URL.
     */
    public final static String OAUTHAUTHURL_VALUE = "/oauth/v2/auth";
    public final static String OAUTHTOKENURL_VALUE = "/oauth/v2/token";
    public final static String OAUTHSCOPE_VALUE = "ZohoAnalytics.fullaccess.all";
    /**
     * This is one comma-separated string of five scopes. Code that needs the scopes one by one
     * must split it on commas.
     */
    public final static String APLUS_OAUTHSCOPE_VALUE = "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all";
    public final static String APLUSCLOUD_OAUTHSCOPE_VALUE = "MEAplus.fullaccess.all";
    public final static String CLIENTID = "clientid";
    public final static String CLIENTSECRET = "clientsecret";
    public final static String REFRESHTOKEN = "refreshtoken";
    /**
     * This relative servlet URI already carries a query string with a single module parameter.
     * Appending more parameters needs an ampersand, not a question mark.
     */
    public final static String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";
    public final static String UDF_FIELD_SUFFIX = "UDF_FIELD_SUFFIX";
    public static final int SSO_APLUSBUILD = 5060;
}
