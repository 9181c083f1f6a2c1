<%@ page contentType="text/html; charset=utf-8" %><%@ include file="/common/messages.jspf" %>
<%
    // The error page of the tool editor and the builders: the errors the action saved, or the
    // message of the "key" the forward names (e.g. error.jsp?key=filter.error.sql).
    String key = request.getParameter("key");
%>
<html>
<head><title>Error</title></head>
<body>
<h2>Error</h2>
<%= errors(request, null) %>
<% if (key != null) { %><p class="error"><%= esc(msg(request, key, null)) %></p><% } %>
<p><a href="javascript:history.back()">Back</a></p>
</body>
</html>
