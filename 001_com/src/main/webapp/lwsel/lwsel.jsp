<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.ncw.beans.lwsel.*,com.velvedex.ncw.datasource.NCWDataSourceFactory,com.velvedex.ncw.datasource.config.NCWColor,com.velvedex.ncw.datasource.config.NCWOSConfig,java.net.URLEncoder,java.util.*" %><%!
    // The lightweight event list: one page of an entity's events as an HTML table, with paging,
    // sorting by a column, a quick filter and the severity summary, all from LwselTableView.

    static String esc(Object value)
    {
        if (value == null)
            return "";
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String value) throws java.io.UnsupportedEncodingException
    {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
%><%
    LwselTableView lwsel = new LwselTableView();
    lwsel.setSession(session);
    lwsel.setEntityname(request.getParameter("entityname"));
    lwsel.setDatasource(request.getParameter("datasource"));
    try
    {
        if (request.getParameter("pagesize") != null)
            lwsel.setPagesize(Integer.parseInt(request.getParameter("pagesize")));
        if (request.getParameter("start") != null)
            lwsel.setStart(Integer.parseInt(request.getParameter("start")));
    }
    catch (NumberFormatException e)
    {
        // the defaults stay
    }
    lwsel.setSortcolumnfield(request.getParameterValues("sortcolumnfield"));
    lwsel.setSortcolumndir(request.getParameterValues("sortcolumndir"));
    lwsel.setQuickfilterop(request.getParameter("quickfilterop"));
    lwsel.setQuickfilterfield(request.getParameter("quickfilterfield"));
    lwsel.setQuickfiltervalue(request.getParameter("quickfiltervalue"));

    String sortField = request.getParameter("sortcolumnfield");
    String sortDir = request.getParameter("sortcolumndir");
    // the query that keeps the entity, page size, filter and (for paging) the sort
    String base = request.getRequestURI() + "?entityname=" + enc(lwsel.getEntityname())
        + (request.getParameter("datasource") != null ? "&datasource=" + enc(request.getParameter("datasource")) : "")
        + (request.getParameter("isPortlet") != null ? "&isPortlet=" + enc(request.getParameter("isPortlet")) : "")
        + "&pagesize=" + lwsel.getPageSize()
        + (request.getParameter("quickfilterop") != null ? "&quickfilterop=" + enc(request.getParameter("quickfilterop"))
            + "&quickfilterfield=" + enc(request.getParameter("quickfilterfield")) + "&quickfiltervalue="
            + enc(request.getParameter("quickfiltervalue")) : "");
    String sortQuery = sortField == null ? "" : "&sortcolumnfield=" + enc(sortField) + "&sortcolumndir=" + enc(sortDir);
%>
<html>
<head>
<title><%= esc(lwsel.getEntityname()) %></title>
<%
    int refresh = 60;
    try
    {
        refresh = lwsel.getRefreshTime();
    }
    catch (RuntimeException e)
    {
        // no user or no number: the default
    }
%>
<meta http-equiv="refresh" content="<%= refresh %>">
<style type="text/css">
table.lwsel { border-collapse: collapse; }
table.lwsel th, table.lwsel td { border: 1px solid #808080; padding: 1px 4px; }
<%
    if (lwsel.getEntityname() != null)
    {
        try
        {
            Map colors = ((NCWOSConfig) NCWDataSourceFactory.getInstance().getDataSource(lwsel.getDataSourceName())
                .getDataSourceConfig()).getColors().getColors();
            for (Iterator i = colors.values().iterator(); i.hasNext();)
            {
                NCWColor color = (NCWColor) i.next();
                LwselStyleSheetElement acked = new LwselStyleSheetElement();
                acked.setColor(color.getAcknowledgedColor());
                LwselUnackedStyleSheetElement unacked = new LwselUnackedStyleSheetElement();
                unacked.setColor(color.getUnacknowledgedColor());
%>
.sev<%= color.getNumericValue() %>u { background-color: <%= unacked.getBaseColorHex() %>; }
.sev<%= color.getNumericValue() %>a { background-color: <%= acked.getBaseColorHex() %>; }
<%
            }
        }
        catch (Exception e)
        {
            // rows stay uncoloured
        }
    }
%>
</style>
</head>
<body>
<%
    if (lwsel.getEntityname() == null)
    {
%>
<p>No entity is named (parameter entityname).</p>
<%
    }
    else if (!lwsel.isDataSourceAvailable())
    {
%>
<p>The data source <%= esc(lwsel.getDataSourceName()) %> is not available.</p>
<%
    }
    else
    {
        LwselViewHeading[] headings = lwsel.getViewHeadings();
        LwselTableRow[] rows = lwsel.getTableRows();
        LwselPageBean paging = lwsel.getPaging();
        LwselSeveritySummary[] summary = lwsel.getSeveritySummary();
%>
<h3><%= esc(lwsel.getFullentityname()) %></h3>
<form method="get" action="<%= esc(request.getRequestURI()) %>">
<input type="hidden" name="entityname" value="<%= esc(lwsel.getEntityname()) %>">
<% if (request.getParameter("isPortlet") != null) { %><input type="hidden" name="isPortlet" value="<%= esc(request.getParameter("isPortlet")) %>"><% } %>
<input type="hidden" name="pagesize" value="<%= lwsel.getPageSize() %>">
Quick filter: <select name="quickfilterfield">
<% for (int i = 0; headings != null && i < headings.length; i++) { %>
<option value="<%= esc(headings[i].getColumnField()) %>"<%= headings[i].getColumnField().equals(request.getParameter("quickfilterfield")) ? " selected" : "" %>><%= esc(headings[i].getColumnHeading()) %></option>
<% } %>
</select>
<select name="quickfilterop">
<% String[] ops = { "=", "!=", "<", ">" };
   for (int i = 0; i < ops.length; i++) { %><option<%= ops[i].equals(request.getParameter("quickfilterop")) ? " selected" : "" %>><%= esc(ops[i]) %></option><% } %>
</select>
<input type="text" name="quickfiltervalue" value="<%= esc(request.getParameter("quickfiltervalue")) %>">
<input type="submit" value="Filter"> <a href="<%= esc(request.getRequestURI() + "?entityname=" + enc(lwsel.getEntityname())) %>">Clear</a>
</form>
<table class="lwsel summary"><tr>
<% for (int i = summary == null ? -1 : summary.length - 1; i >= 0; i--) { %>
<td class="sev<%= summary[i].getSeverity() %>u" id="severity<%= summary[i].getSeverity() %>"><%= summary[i].getPageCount() %>/<%= summary[i].getTotalCount() %></td>
<% } %>
</tr></table>
<p id="paging">Events <%= rows == null || rows.length == 0 ? 0 : paging.getStart() %> to <%= Math.min(paging.getEndPoint(), paging.getTotalNumberOfRows()) %> of <%= paging.getTotalNumberOfRows() %>
<% if (paging.getStart() > 1) { %> <a id="previous" href="<%= esc(base + sortQuery + "&start=" + Math.max(1, paging.getStart() - paging.getPageSize())) %>">Previous</a><% } %>
<% if (paging.getEndPoint() < paging.getTotalNumberOfRows()) { %> <a id="next" href="<%= esc(base + sortQuery + "&start=" + (paging.getEndPoint() + 1)) %>">Next</a><% } %>
</p>
<table class="lwsel" id="events"<%= lwsel.getTotalTableWidth() > 0 ? " width=\"" + lwsel.getTotalTableWidth() * 8 + "\"" : "" %>>
<tr>
<% for (int i = 0; headings != null && i < headings.length; i++) {
       String field = headings[i].getColumnField();
       String dir = field.equals(sortField) && "asc".equals(sortDir) ? "desc" : "asc"; %>
<th align="<%= esc(headings[i].getTitleJustify()) %>"><a href="<%= esc(base + "&start=" + paging.getStart() + "&sortcolumnfield=" + enc(field) + "&sortcolumndir=" + dir) %>"><%= esc(headings[i].getColumnHeading()) %></a><%= field.equals(sortField) ? ("asc".equals(sortDir) ? " &#9650;" : " &#9660;") : "" %></th>
<% } %>
</tr>
<% for (int r = 0; rows != null && r < rows.length; r++) {
       String[] cells = rows[r].getCells(); %>
<tr class="sev<%= esc(rows[r].getSeverity()) %><%= rows[r].getAcked() == 1 ? "a" : "u" %>">
<% for (int c = 0; c < cells.length; c++) { %><td><%= esc(cells[c]) %></td><% } %>
</tr>
<% } %>
</table>
<%
    }
%>
</body>
</html>
