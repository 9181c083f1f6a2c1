<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*,org.apache.struts.util.LabelValueBean,java.util.*" %><%@ include file="/common/messages.jspf" %>
<%
    // The view builder's first page: the views of the box in the session (the user's own, the
    // global one or, for an admin, another user's), with edit, copy and new.
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    ViewBox viewbox = (ViewBox) session.getAttribute("viewbox");
    if (user == null || viewbox == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
    String type = (String) session.getAttribute("type");
    if (type == null)
        type = "My Views";
    View[] views = viewbox.getViews();
    String[] names = new String[views.length];
    for (int i = 0; i < views.length; i++)
        names[i] = views[i].getViewName();
    Arrays.sort(names);
    Object saved = request.getAttribute("viewName");
%>
<html>
<head><title>View builder</title></head>
<body>
<h2>View builder</h2>
<%= errors(request, null) %>
<% if (saved != null) { %><p>Saved the view <%= esc(saved) %>.</p><% } %>

<form method="post" action="<%= ctx %>/fvbuilder/changeViewType.do">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
Views: <select name="type" onchange="this.form.submit()">
<% for (Iterator it = user.getViewtypes().iterator(); it.hasNext();) { LabelValueBean t = (LabelValueBean) it.next(); %>
  <option value="<%= esc(t.getValue()) %>"<%= sel(t.getValue(), type) %>><%= esc(t.getLabel()) %></option>
<% } %></select>
<input type="submit" value="Show">
</form>

<% if (names.length > 0) { %>
<form method="post" action="<%= ctx %>/fvbuilder/editView.do">
<input type="hidden" name="type" value="<%= esc(type) %>">
<select name="selectedview" size="8">
<% for (int i = 0; i < names.length; i++) { %><option value="<%= esc(names[i]) %>"<%= i == 0 ? " selected" : "" %>><%= esc(names[i]) %></option><% } %>
</select>
<input type="submit" value="Edit">
<input type="submit" value="Copy" onclick="this.form.action='<%= ctx %>/fvbuilder/copyView.do'">
<%@ include file="targets.jspf" %>
</form>
<% } else { %>
<p>No views.</p>
<% } %>
<p><a href="<%= ctx %>/fvbuilder/createView.do">New view</a></p>
</body>
</html>
