<%@ page contentType="text/html; charset=utf-8" %><%@ include file="/common/messages.jspf" %>
<html>
<head><title>Log in again</title></head>
<body>
<h2>Log in again</h2>
<p><%= esc(msg(request, "relogin.message", null)) %></p>
<p><a href="<%= request.getContextPath() %>/Login" target="_top">Log in</a></p>
</body>
</html>
