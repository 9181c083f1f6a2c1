<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.ncw.tooleditor.ToolDefinitionForm,com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager,com.velvedex.ncw.tooleditor.admin.ToolUtilities,com.velvedex.ncw.utility.NameValueStringPair,com.velvedex.ncw.i18n.I18NLocale,com.velvedex.wave.utility.Utility,java.util.*" %><%@ include file="/common/messages.jspf" %><%!
    /** The options of a list box: class pairs show their name and post their value. */
    static String options(Collection items)
    {
        StringBuilder b = new StringBuilder();
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            Object item = it.next();
            String value = item instanceof NameValueStringPair ? ((NameValueStringPair) item).getValue() : String.valueOf(item);
            String label = item instanceof NameValueStringPair ? ((NameValueStringPair) item).getName() : String.valueOf(item);
            b.append("<option value=\"").append(esc(value)).append("\">").append(esc(label)).append("</option>");
        }
        return b.toString();
    }

    /** An available list, the move buttons and the selected list, posted as name+AvailHilited / name+SelHilited. */
    static String pair(String name, Collection avail, Collection selected)
    {
        return "<table><tr><td>Available<br><select multiple size=\"6\" name=\"" + name + "AvailHilited\" id=\"" + name + "Avail\">"
            + options(avail) + "</select></td>"
            + "<td><input type=\"button\" value=\"&gt;&gt;\" onclick=\"moveOptions('" + name + "Avail','" + name + "Sel')\"><br>"
            + "<input type=\"button\" value=\"&lt;&lt;\" onclick=\"moveOptions('" + name + "Sel','" + name + "Avail')\"></td>"
            + "<td>Selected<br><select multiple size=\"6\" name=\"" + name + "SelHilited\" id=\"" + name + "Sel\">"
            + options(selected) + "</select></td></tr></table>";
    }
%><%
    // The tool editor: one page for the five kinds of tool (SQL with its journal, CGI/URL,
    // command line, script) and the tool's access groups and classes. Posts to saveTool.do.
    String ctx = request.getContextPath();
    ToolDefinitionForm tool = (ToolDefinitionForm) request.getAttribute("toolDefinitionForm");
    if (tool == null)
        tool = new ToolDefinitionForm();
    boolean newTool = Utility.isEmpty(tool.getNameFieldOrig());
    if (newTool && tool.getAccessGroupsAvail().isEmpty() && tool.getAccessGroupsSelected().isEmpty()
            && tool.getAccessClassesAvail().isEmpty() && tool.getAccessClassesSelected().isEmpty()
            && tool.getCgiFieldsAvail().isEmpty() && tool.getCgiFieldsSelected().isEmpty())
    {
        // a new tool offers every group, class and field
        Locale locale = I18NLocale.getLocale(request);
        List groups = new ArrayList(ToolEditorDataManager.getInstance().getAllGroups());
        Utility.sortI18NStringList(groups, locale);
        tool.setAccessGroupsAvail(groups);
        List classes = new ArrayList();
        ToolUtilities.getInstance().populateClassLists(new ArrayList(), classes, new ArrayList(), locale);
        tool.setAccessClassesAvail(classes);
        List fields = new ArrayList(ToolEditorDataManager.getInstance().getAllFields());
        Utility.sortI18NStringList(fields, locale);
        tool.setCgiFieldsAvail(fields);
    }
%>
<html>
<head><title>Tool editor</title>
<script type="text/javascript">
function moveOptions(from, to) {
    var f = document.getElementById(from), t = document.getElementById(to);
    for (var i = f.options.length - 1; i >= 0; i--) {
        if (f.options[i].selected) {
            var o = f.options[i];
            f.remove(i);
            o.selected = false;
            t.add(o);
        }
    }
}
// every option of each list is posted, so the lists survive a redisplay and the selections are saved
function selectAll() {
    var lists = document.forms['toolDefinitionForm'].getElementsByTagName('select');
    for (var i = 0; i < lists.length; i++)
        if (lists[i].multiple)
            for (var j = 0; j < lists[i].options.length; j++)
                lists[i].options[j].selected = true;
    return true;
}
</script>
</head>
<body>
<h2><%= newTool ? "New tool" : "Edit tool " + esc(tool.getNameFieldOrig()) %></h2>
<p><a href="<%= ctx %>/tooleditor/toolList.jsp">Back to the tool list</a></p>
<form name="toolDefinitionForm" method="post" action="<%= ctx %>/tooleditor/saveTool.do" onsubmit="return selectAll()">
<input type="hidden" name="nameFieldOrig" value="<%= esc(tool.getNameFieldOrig()) %>">
<table>
<tr><th align="left">Name</th><td><input type="text" name="nameField" value="<%= esc(tool.getNameField()) %>"><%= errors(request, "nameFieldLabel") %></td></tr>
<tr><th align="left">Type</th><td><select name="typeField">
<% for (Iterator it = tool.getToolTypes().iterator(); it.hasNext();) { Object type = it.next(); %>
  <option value="<%= esc(type) %>"<%= sel(type, tool.getTypeField()) %>><%= esc(type) %></option>
<% } %></select></td></tr>
</table>

<fieldset><legend>SQL</legend>
SQL commands:<br><textarea name="sqlCommands" rows="4" cols="70"><%= esc(tool.getSqlCommands()) %></textarea><%= errors(request, "sqlCommandsLabel") %><br>
<label><input type="checkbox" name="sqlExecForEach" value="true"<%= checked(tool.isSqlExecForEach()) %>> Execute for each selected row</label><br>
Journal entry:<br><textarea name="jrnlEntry" rows="3" cols="70"><%= esc(tool.getJrnlEntry()) %></textarea><%= errors(request, "jrnlEntryLabel") %><br>
<label><input type="checkbox" name="jrnlExecForEach" value="true"<%= checked(tool.isJrnlExecForEach()) %>> Execute for each selected row</label>
</fieldset>

<fieldset><legend>CGI/URL</legend>
URL: <input type="text" name="cgiUrl" size="70" value="<%= esc(tool.getCgiUrl()) %>"><%= errors(request, "cgiUrlLabel") %><br>
Fields sent with the request:
<%= pair("cgiFields", tool.getCgiFieldsAvail(), tool.getCgiFieldsSelected()) %>
Method: <label><input type="radio" name="cgiMethod" value="GET"<%= checked("GET".equals(tool.getCgiMethod())) %>> GET</label>
<label><input type="radio" name="cgiMethod" value="POST"<%= checked("POST".equals(tool.getCgiMethod())) %>> POST</label><br>
Open in: <label><input type="radio" name="cgiOpen" value="cgiNewWin"<%= checked(!"cgiSpecWin".equals(tool.getCgiOpen())) %>> a new window</label>
<label><input type="radio" name="cgiOpen" value="cgiSpecWin"<%= checked("cgiSpecWin".equals(tool.getCgiOpen())) %>> the window named</label>
<input type="text" name="cgiSpecWinName" value="<%= esc(tool.getCgiSpecWinName()) %>"><br>
<label><input type="checkbox" name="cgiExecForEach" value="true"<%= checked(tool.isCgiExecForEach()) %>> Execute for each selected row</label>
<label><input type="checkbox" name="cgiWinForEach" value="true"<%= checked(tool.isCgiWinForEach()) %>> A window for each selected row</label>
</fieldset>

<fieldset><legend>Command</legend>
<table>
<tr><td><label><input type="checkbox" name="cmdWinPlaf" value="true"<%= checked(tool.isCmdWinPlaf()) %>> Windows</label></td><td><input type="text" size="60" name="cmdWinCmd" value="<%= esc(tool.getCmdWinCmd()) %>"><%= errors(request, "winCmdLabel") %></td></tr>
<tr><td><label><input type="checkbox" name="cmdSolPlaf" value="true"<%= checked(tool.isCmdSolPlaf()) %>> Solaris</label></td><td><input type="text" size="60" name="cmdSolCmd" value="<%= esc(tool.getCmdSolCmd()) %>"><%= errors(request, "solCmdLabel") %></td></tr>
<tr><td><label><input type="checkbox" name="cmdLinPlaf" value="true"<%= checked(tool.isCmdLinPlaf()) %>> Linux</label></td><td><input type="text" size="60" name="cmdLinCmd" value="<%= esc(tool.getCmdLinCmd()) %>"><%= errors(request, "linCmdLabel") %></td></tr>
<tr><td><label><input type="checkbox" name="cmdHpuxPlaf" value="true"<%= checked(tool.isCmdHpuxPlaf()) %>> HP-UX</label></td><td><input type="text" size="60" name="cmdHpuxCmd" value="<%= esc(tool.getCmdHpuxCmd()) %>"><%= errors(request, "hpuxCmdLabel") %></td></tr>
<tr><td><label><input type="checkbox" name="cmdAixPlaf" value="true"<%= checked(tool.isCmdAixPlaf()) %>> AIX</label></td><td><input type="text" size="60" name="cmdAixCmd" value="<%= esc(tool.getCmdAixCmd()) %>"><%= errors(request, "aixCmdLabel") %></td></tr>
</table>
<label><input type="checkbox" name="cmdExecForEach" value="true"<%= checked(tool.isCmdExecForEach()) %>> Execute for each selected row</label>
</fieldset>

<fieldset><legend>Script</legend>
<input type="hidden" name="scriptLanguage" value="<%= esc(tool.getScriptLanguage()) %>">
<%= esc(tool.getScriptLanguage()) %>:<br><textarea name="scriptCommands" rows="6" cols="70"><%= esc(tool.getScriptCommands()) %></textarea><%= errors(request, "scriptCommandsLabel") %><br>
<label><input type="checkbox" name="scriptExecForEach" value="true"<%= checked(tool.isScriptExecForEach()) %>> Execute for each selected row</label>
</fieldset>

<fieldset><legend>Access</legend>
Groups:
<%= pair("accessGroups", tool.getAccessGroupsAvail(), tool.getAccessGroupsSelected()) %>
Classes:
<%= pair("accessClasses", tool.getAccessClassesAvail(), tool.getAccessClassesSelected()) %>
</fieldset>

<%= errors(request, org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE) %>
<input type="submit" value="Save">
</form>
</body>
</html>
