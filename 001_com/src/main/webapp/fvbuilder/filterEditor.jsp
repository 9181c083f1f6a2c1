<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*,org.apache.struts.util.LabelValueBean,java.util.*" %><%@ include file="/common/messages.jspf" %>
<%
    // The filter editor: name, description, data source, the condition in basic mode (rows of
    // field, comparator and value joined by any/all) or advanced mode (SQL), and the metric.
    // Posts to saveFilter.do with the action the previous step set (Edit, Copy or Create).
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    FilterForm filter = (FilterForm) request.getAttribute("filterForm");
    if (user == null || filter == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
    String type = (String) session.getAttribute("type");
    if (type == null)
        type = "My Filters";
    String[] fieldnames = filter.getFieldnames();
    String[] fields = filter.getField();
    String[] comparators = filter.getComparator();
    String[] values = filter.getValue();
    List allComparators = new ArrayList(Arrays.asList(filter.getComparators()));
    String[] stringComparators = filter.getStringComparators();
    for (int i = 0; i < stringComparators.length; i++)
        if (!allComparators.contains(stringComparators[i]))
            allComparators.add(stringComparators[i]);
    int rows = fields.length + 2;
    String[] osnames = filter.getOsnames();
    String[] metricofs = filter.getMetricofs();
    List metricshows = filter.getMetricshows() == null ? FilterBuilderUtility.getInstance().getMetricValues(request) : filter.getMetricshows();
%>
<html>
<head><title>Filter editor</title></head>
<body>
<h2><%= "Edit".equals(filter.getAction()) ? "Edit filter " + esc(filter.getFiltername()) : "New filter" %></h2>
<p><a href="<%= ctx %>/fvbuilder/filterList.jsp">Back to the filters</a></p>
<%= errors(request, null) %>
<form name="filterForm" method="post" action="<%= ctx %>/fvbuilder/saveFilter.do">
<input type="hidden" name="action" value="<%= esc(filter.getAction()) %>">
<input type="hidden" name="oldaction" value="<%= esc(filter.getAction()) %>">
<input type="hidden" name="copytouser" value="<%= esc(filter.getCopytouser()) %>">
<input type="hidden" name="copytoglobal" value="<%= esc(filter.getCopytoglobal()) %>">
<input type="hidden" name="type" value="<%= esc(type) %>">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
<table>
<tr><th align="left">Name</th><td><input type="text" name="filtername" value="<%= esc(filter.getFiltername()) %>"></td></tr>
<tr><th align="left">Description</th><td><input type="text" name="description" size="60" value="<%= esc(filter.getDescription()) %>"></td></tr>
<tr><th align="left">Data source</th><td><select name="os">
<% for (int i = 0; i < osnames.length; i++) { %><option value="<%= esc(osnames[i]) %>"<%= sel(osnames[i], filter.getOs()) %>><%= esc(osnames[i]) %></option><% } %>
</select></td></tr>
<tr><th align="left">Mode</th><td>
<label><input type="radio" name="mode" value="basic"<%= checked(!"advanced".equals(filter.getMode())) %>> Basic</label>
<label><input type="radio" name="mode" value="advanced"<%= checked("advanced".equals(filter.getMode())) %>> Advanced</label></td></tr>
</table>

<fieldset><legend>Basic</legend>
Match <label><input type="radio" name="match" value="any"<%= checked(!"all".equals(filter.getMatch())) %>> any</label>
<label><input type="radio" name="match" value="all"<%= checked("all".equals(filter.getMatch())) %>> all</label> of:
<table>
<% for (int r = 0; r < rows; r++) {
       String field = r < fields.length ? fields[r] : "";
       String comparator = r < comparators.length ? comparators[r] : "";
       String value = r < values.length ? values[r] : ""; %>
<tr><td><select name="field">
<% for (int i = 0; i < fieldnames.length; i++) { %><option value="<%= esc(fieldnames[i]) %>"<%= sel(fieldnames[i], field) %>><%= esc(fieldnames[i]) %></option><% } %>
</select></td>
<td><select name="comparator">
<% for (Iterator it = allComparators.iterator(); it.hasNext();) { Object c = it.next(); %><option value="<%= esc(c) %>"<%= sel(c, comparator) %>><%= esc(c) %></option><% } %>
</select></td>
<td><input type="text" name="value" value="<%= esc(value) %>"></td></tr>
<% } %>
</table>
</fieldset>

<fieldset><legend>Advanced</legend>
SQL condition:<br><textarea name="sql" rows="4" cols="70"><%= esc(filter.getSql()) %></textarea>
</fieldset>

<fieldset><legend>Metric</legend>
Label <input type="text" name="metriclabel" value="<%= esc(filter.getMetriclabel()) %>">
Show <select name="metricshow">
<% for (Iterator it = metricshows.iterator(); it.hasNext();) { LabelValueBean m = (LabelValueBean) it.next(); %><option value="<%= esc(m.getValue()) %>"<%= sel(m.getValue(), filter.getMetricshow()) %>><%= esc(m.getLabel()) %></option><% } %>
</select>
of <select name="metricof">
<% for (int i = 0; i < metricofs.length; i++) { %><option value="<%= esc(metricofs[i]) %>"<%= sel(metricofs[i], filter.getMetricof()) %>><%= esc(metricofs[i]) %></option><% } %>
</select>
</fieldset>
<input type="submit" value="Save">
</form>

<% if ("Edit".equals(filter.getAction())) { %>
<form method="post" action="<%= ctx %>/fvbuilder/saveFilter.do" onsubmit="return confirm('Delete this filter?')">
<input type="hidden" name="action" value="Delete">
<input type="hidden" name="filtername" value="<%= esc(filter.getFiltername()) %>">
<input type="hidden" name="type" value="<%= esc(type) %>">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
<input type="submit" value="Delete">
</form>
<% } %>
</body>
</html>
