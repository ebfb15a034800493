<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown when the helpdesk's licence does not allow the analytics integration. --%>
<html><body>
<h1>Analytics integration</h1>
<p id="autherror">The licence of this helpdesk has expired or the helpdesk is retired: the analytics integration settings are not available.</p>
</body></html>
