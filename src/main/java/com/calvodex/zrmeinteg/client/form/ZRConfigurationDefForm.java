/*
 * Holds one snapshot of the integration's configuration and status as plain mutable properties:
 * account and client credentials, upload schedule, retention, plan and license details, sync
 * state, and server connection settings. Every accessor only stores or returns its field, with no
 * validation or conversion, so values pass through exactly as the caller set them. Unset fields
 * keep their declared defaults, mostly null, which callers must expect.
 */
package com.calvodex.zrmeinteg.client.form;

import java.util.HashMap;

public class ZRConfigurationDefForm {
	
	private String rootUserEmailID = null;
	private String rootUserATKey = null;
	private Long fromDate = null;
	private boolean isSSLEnabled = false;
	private String everyDayType = null;
	private String everyDayTime = null;
	private String everyDayHour = null;
	private String retentionPolicyMonth = null;
	private String plan = null;
	private String licenseExpiryDate = null;
	/**
	 * Trial status is kept as text, not a boolean, and starts as the string "false" rather than
	 * null, so getTrialStatus returns "false" until setTrialStatus is called.
	 */
	private String isTrialStatus = "false";
	/**
	 * availableRows and instantSyncCount are primitives, so an unset value reads as 0 and cannot
	 * be told apart from a real zero.
	 */
	private long availableRows = 0;
	/**
	 * Both maps use the raw HashMap type with no declared key or value types, so callers must know
	 * what was put in and cast what they read.
	 */
	private HashMap syncInfo = null;
	private HashMap sharedUsersList = null;
	private String databaseID = null;
	private String syncStatus = null;			
	private String nextUploadTime = null;
	private int instantSyncCount = 0;
	private String uploadType = null;
	private boolean resetATKey = false;
	private String templateEmailId = null;
	private String zrDatabaseName = null;
	private String orgId = null;
	private String refreshToken = null;
	private String clientID = null;
	private String clientSecret = null;
	private String zropURL = null;
	private boolean isZROP = false;
	private String accountsURL = null;
	private boolean isSSOEnabled = false;
	/**
	 * Protocol is the only connection setting with a non-null default; host and port stay null
	 * until set, and port is held as a string, not a number.
	 */
	private String protocol = "http";
	private String host = null;
	private String port = null;
	private boolean isOauth = false;
	private String aplusVersion = null;
	
	public String getAccountsURL() {
		return accountsURL;
	}
	public void setAccountsURL(String accountsURL) {
		this.accountsURL = accountsURL;
	}
	public boolean isZROP() {
		return isZROP;
	}
	public void setZROP(boolean isZROP) {
		this.isZROP = isZROP;
	}
	/**
	 * getURL and setURL are the only accessors for the zropURL field.
	 */
	public String getURL() {
		return zropURL;
	}
	public void setURL(String zropURL) {
		this.zropURL = zropURL;
	}
	
	public boolean getIsSSOEnabled() {
		return isSSOEnabled;
	}
	public boolean getIsSSLEnabled() {
		return isSSLEnabled;
	}
	public void setIsSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}
	public void setIsSSOEnabled(boolean isSSOEnabled) {
		this.isSSOEnabled = isSSOEnabled;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public void setRootUserEmailID(String rootUserEmailID){
		this.rootUserEmailID = rootUserEmailID;
	}
	public String getRootUserEmailID(){
		return rootUserEmailID;
	}
	public void setRootUserATKey(String rootUserATKey){
		this.rootUserATKey = rootUserATKey;
	}
	public String getRootUserATKey(){
		return rootUserATKey;
	}	
	
	/**
	 * fromDate is a boxed Long, so it reads as null when no start date has been set.
	 */
	public void setFromDate(Long fromDate){
		this.fromDate = fromDate;
	}
	public Long getFromDate(){
		return fromDate;
	}	
	
	public void setEveryDayType(String rootEveryDayType){
		this.everyDayType = rootEveryDayType;
	}
	public String getEveryDayType(){
		return everyDayType;
	}
	public void setEveryDayTime(String rootEveryDayTime){
		this.everyDayTime = rootEveryDayTime;
	}
	public String getEveryDayTime(){
		return everyDayTime;
	}
	public void setEveryDayHour(String rootEveryDayHour){
		this.everyDayHour = rootEveryDayHour;
	}
	public String getEveryDayHour(){
		return everyDayHour;
	}
	
	public void setRetentionPolicyMonth(String month){
		retentionPolicyMonth = month;
	}
	public String getRetentionPolicyMonth(){
		return retentionPolicyMonth;
	}
	
	public void setLicenseExpiryDate(String date){
		licenseExpiryDate = date;
	}
	public String getLicenseExpiryDate(){
		return licenseExpiryDate;
	}
	
	public void setPlan(String plan){
		 this.plan = plan;
	}
	public String getPlan(){
		return plan;
	}
	
	public long getZRAvailableRows(){
		return availableRows;
	}
	public void setZRAvailableRows(long rows){
		availableRows = rows;
	}
	public void setTrialStatus(String status){
		isTrialStatus = status;
	}
	public String getTrialStatus(){
		return isTrialStatus;
	}
	
	/**
	 * The map is stored by reference, not copied, so later changes by the caller show through
	 * getSyncDetails, and the getter hands out that same object.
	 */
	public void setSyncDetails(HashMap details){
		syncInfo = details;
	}
	public HashMap getSyncDetails(){
		return syncInfo;
	}
	
	/**
	 * Declares throws Exception although the body is only an assignment, so every caller must
	 * still catch or declare it.
	 */
	public void setSharedUsers(HashMap userList) throws Exception{
		sharedUsersList = userList; 
	}
	public HashMap getSharedUsers(){
		return sharedUsersList;
	}
	
	public void setDataBaseID(String dbID){
		this.databaseID = dbID;
	}
	public String getDataBaseID(){		
		return databaseID;
	}
	
	public void setSyncStatus(String status){
		this.syncStatus = status;
	}
	public String getSyncStatus(){
		return syncStatus;
	}
	
	public void setNextUploadTime(String time){
		 this.nextUploadTime = time;
	}
	public String getNextUploadTime(){
		return nextUploadTime;
	}
	
	public void setInstantSyncCount(int count){
		this.instantSyncCount = count;
	}
	/**
	 * Like setSharedUsers, this declares throws Exception while only returning the field, so
	 * callers still have to handle it.
	 */
	public int getInstantSyncCount() throws Exception{
		return instantSyncCount;
	}
	
	public void setUploadType(String type){
		this.uploadType = type;
	}
	public String getUploadType(){
		return uploadType;
	}
	
	public void setAplusVersion(String version){
		this.aplusVersion = version;
	}
	public String getAplusVersion(){
		return aplusVersion;
	}
	
	public void setResetATKey(boolean isReset){
		this.resetATKey = isReset;
	}
	/**
	 * Bean introspection sees this getter as property resetAtKey and the setter as resetATKey,
	 * because the names differ in case.
	 */
	public boolean isResetAtKey(){
		return resetATKey;
	}
	
	public String getTemplateEmailId() {
		return templateEmailId;
	}
	public void setTemplateEmailId(String templateEmailId) {
		this.templateEmailId = templateEmailId;
	}
	public String getZrDatabaseName() {
		return zrDatabaseName;
	}
	public void setZrDatabaseName(String zrDBName) {
		this.zrDatabaseName = zrDBName;
	}
	public String getOrgID() {
		return orgId;
	}
	public void setOrgID(String orgId) {
		this.orgId = orgId;
	}
	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public boolean isOauth() {
		return isOauth;
	}
	public void setOauth(boolean isOauth) {
		this.isOauth = isOauth;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
