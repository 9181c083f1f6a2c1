<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*" %><%@ include file="/common/messages.jspf" %>
<%
    // Admin only: the boxes a new filter is created in, posted back to createFilter.do.
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    if (user == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
%>
<html>
<head><title>New filter</title></head>
<body>
<h2>New filter</h2>
<form method="post" action="<%= ctx %>/fvbuilder/createFilter.do">
<input type="hidden" name="action" value="create">
<p>Create the filter for:</p>
<%@ include file="targets.jspf" %>
<input type="submit" value="Next">
</form>
</body>
</html>
