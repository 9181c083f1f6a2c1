<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by the CGI servlet when a CGI cannot be run; "cgimsg" names the CGI. --%>
<%
    String cgi = String.valueOf(request.getAttribute("cgimsg"));
    cgi = cgi.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
%>
<html>
<head><title>CGI Error</title></head>
<body>
<p>Failed to execute CGI "<%= cgi %>". Check that the file exists and is executable.</p>
</body>
</html>
