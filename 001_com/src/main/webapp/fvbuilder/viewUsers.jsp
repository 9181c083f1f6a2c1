<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*" %><%@ include file="/common/messages.jspf" %>
<%
    // Admin only: the boxes a new view is created in, posted back to createView.do.
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    if (user == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
%>
<html>
<head><title>New view</title></head>
<body>
<h2>New view</h2>
<form method="post" action="<%= ctx %>/fvbuilder/createView.do">
<input type="hidden" name="action" value="create">
<p>Create the view for:</p>
<%@ include file="targets.jspf" %>
<input type="submit" value="Next">
</form>
</body>
</html>
