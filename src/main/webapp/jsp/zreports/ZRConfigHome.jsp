<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The integration is not configured: the messages of the request and the way to the settings page. --%>
<html><body>
<h1>Analytics integration</h1>
<p id="success">${operation_success}</p>
<p id="failed">${operation_failed}</p>
<p id="sync">Upload status: ${ZRConfigForm.syncStatus}</p>
<p><a href="ZRConfigurationDef.do?showConfigPage=true">Configure the analytics integration</a></p>
</body></html>
