<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The window the AEL applet opens for a CGI/URL tool run by POST: the applet writes the
     CGI's output into this page's document. --%>
<html>
<head><title>CGI/URL Tool</title></head>
<body></body>
</html>
