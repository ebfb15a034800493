<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown while the APlus quick setup is running; its progress comes from /servlet/AplusQuickSetup. --%>
<html><body>
<h1>Analytics integration</h1>
<p id="quicksetup">The APlus quick setup is in progress. Follow it at <a href="servlet/AplusQuickSetup?action=status">its status</a>.</p>
</body></html>
