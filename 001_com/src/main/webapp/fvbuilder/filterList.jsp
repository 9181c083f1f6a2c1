<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*,com.velvedex.wave.fvbuilder.Filter,org.apache.struts.util.LabelValueBean,java.util.*" %><%@ include file="/common/messages.jspf" %>
<%
    // The filter builder's first page: the filters of the box in the session (the user's own,
    // the global one or, for an admin, another user's), with edit, copy and new.
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    FilterBox filterbox = (FilterBox) session.getAttribute("filterbox");
    if (user == null || filterbox == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
    String type = (String) session.getAttribute("type");
    if (type == null)
        type = "My Filters";
    Filter[] filters = filterbox.getFilters();
    Arrays.sort(filters, new FilterComparator());
    Object saved = request.getAttribute("filterName");
%>
<html>
<head><title>Filter builder</title></head>
<body>
<h2>Filter builder</h2>
<%= errors(request, null) %>
<% if (saved != null) { %><p>Saved the filter <%= esc(saved) %>.</p><% } %>

<form method="post" action="<%= ctx %>/fvbuilder/changeFilterType.do">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
Filters: <select name="type" onchange="this.form.submit()">
<% for (Iterator it = user.getFiltertypes().iterator(); it.hasNext();) { LabelValueBean t = (LabelValueBean) it.next(); %>
  <option value="<%= esc(t.getValue()) %>"<%= sel(t.getValue(), type) %>><%= esc(t.getLabel()) %></option>
<% } %></select>
<input type="submit" value="Show">
</form>

<% if (filters.length > 0) { %>
<form method="post" action="<%= ctx %>/fvbuilder/editFilter.do">
<input type="hidden" name="type" value="<%= esc(type) %>">
<select name="selectedfilter" size="8">
<% for (int i = 0; i < filters.length; i++) { %><option value="<%= esc(filters[i].getFiltername()) %>"<%= i == 0 ? " selected" : "" %>><%= esc(filters[i].getFiltername()) %></option><% } %>
</select>
<input type="submit" value="Edit">
<input type="submit" value="Copy" onclick="this.form.action='<%= ctx %>/fvbuilder/copyFilter.do'">
<%@ include file="targets.jspf" %>
</form>
<% } else { %>
<p>No filters.</p>
<% } %>
<p><a href="<%= ctx %>/fvbuilder/createFilter.do">New filter</a></p>
</body>
</html>
