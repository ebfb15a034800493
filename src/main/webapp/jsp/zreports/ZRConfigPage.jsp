<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The stored analytics integration settings and the messages of the request. --%>
<html><body>
<h1>Analytics integration</h1>
<p id="success">${operation_success}</p>
<p id="info">${operation_info}</p>
<p id="warning">${operation_warning}</p>
<p id="failed">${operation_failed}</p>
<table>
<tr><td>Server</td><td id="url">${ZRConfigForm.URL}</td></tr>
<tr><td>On-premise server</td><td id="zrop">${ZRConfigForm.ZROP}</td></tr>
<tr><td>Accounts URL</td><td id="accountsurl">${ZRConfigForm.accountsURL}</td></tr>
<tr><td>E-mail id</td><td id="email">${ZRConfigForm.rootUserEmailID}</td></tr>
<tr><td>Workspace</td><td id="workspace">${ZRConfigForm.zrDatabaseName} (${ZRConfigForm.dataBaseID})</td></tr>
<tr><td>From date</td><td id="fromdate">${ZRConfigForm.fromDate}</td></tr>
<tr><td>Schedule</td><td id="schedule">${ZRConfigForm.everyDayType} ${ZRConfigForm.everyDayTime}${ZRConfigForm.everyDayHour}</td></tr>
<tr><td>Retention (months)</td><td id="retention">${ZRConfigForm.retentionPolicyMonth}</td></tr>
<tr><td>Upload status</td><td id="syncstatus">${ZRConfigForm.syncStatus} ${ZRConfigForm.uploadType}</td></tr>
<tr><td>Next upload</td><td id="nextupload">${ZRConfigForm.nextUploadTime}</td></tr>
<tr><td>Sync details</td><td id="syncdetails">${ZRConfigForm.syncDetails}</td></tr>
<tr><td>Users</td><td id="users">${ZRConfigForm.sharedUsers}</td></tr>
</table>
</body></html>
