<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager,java.net.URLEncoder,java.util.*" %><%@ include file="/common/messages.jspf" %>
<%
    // The tool list: every tool of the tool store, with edit and delete, and a new tool.
    // Reached from the admin menu's ./tools/ link (/Admin/tools/) and after a save or delete.
    String ctx = request.getContextPath();
    List names = new ArrayList(ToolEditorDataManager.getInstance().getToolNames());
    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
%>
<html>
<head><title>Tools</title></head>
<body>
<h2>Tools</h2>
<%= errors(request, null) %>
<p><a href="<%= ctx %>/tooleditor/newTool.do">New tool</a></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Tool</th><th></th><th></th></tr>
<% for (Iterator it = names.iterator(); it.hasNext();) {
       String name = (String) it.next(); %>
<tr>
  <td><%= esc(name) %></td>
  <td><a href="<%= ctx %>/tooleditor/editTool.do?toolName=<%= esc(URLEncoder.encode(name, "UTF-8")) %>">Edit</a></td>
  <td><form method="post" action="<%= ctx %>/tooleditor/deleteTool.do" style="margin:0"
            onsubmit="return confirm('Delete the tool <%= esc(name.replace("\\", "\\\\").replace("'", "\\'")) %>?')">
      <input type="hidden" name="toolName" value="<%= esc(name) %>">
      <input type="submit" value="Delete"></form></td>
</tr>
<% } %>
</table>
</body>
</html>
