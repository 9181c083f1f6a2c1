<%@ page pageEncoding="UTF-8" import="com.ibm.tivoli.ncw.portlet.AELPortletValueBean" %><%@ include file="portlet.jspf" %><%
    // The event list portlet's edit form: entities (or a filter and view for a transient
    // entity), the monitor box and toolbar options, the click actions and the height.
    AELPortletValueBean bean = (AELPortletValueBean) request.getAttribute("portletBean");
    List booleans = bean.getBooleanOptions();
    String[][] bars = { { "showTitleBar", "Title bar", bean.getShowTitleBar() }, { "showMenuBar", "Menu bar", bean.getShowMenuBar() },
        { "showToolBar", "Tool bar", bean.getShowToolBar() }, { "showFiltersViews", "Filters and views", bean.getShowFiltersViews() },
        { "showSummaryBar", "Summary bar", bean.getShowSummaryBar() }, { "showStatusBar", "Status bar", bean.getShowStatusBar() } };
%>
<form method="post" action="<%= esc(renderResponse.createActionURL()) %>" name="<%= esc(ns) %>form">
<% if (request.getParameter("error") != null) { %><p class="portlet-msg-error"><%= esc(java.net.URLDecoder.decode(request.getParameter("error"), "UTF-8")) %></p><% } %>
<table>
<tr><td>Title</td><td><input type="text" name="title" value="<%= esc(bean.getTitle()) %>"></td></tr>
<tr><td>Data source</td><td><select name="datasource"><option value=""><%= esc(msg(request, "ncw.portlet.editForms.options.none")) %></option><%= options(bean.getAllDatasources(), bean.getDatasource()) %></select></td></tr>
<tr><td>Entities</td><td><select name="entitiesSel" multiple size="6"><%= options(bean.getSelectedEntities(), null).replace("<option ", "<option selected ") %><%= options(bean.getAvailableEntities(), null) %></select>
  <input type="hidden" name="entitiesPrevSel" value="<%= esc(bean.getEntitiesPrevSel()) %>">
  <%= fieldError(request, "entity") %><%= fieldError(request, "entity_selection_limit") %></td></tr>
<tr><td colspan="2">Or a transient entity of a filter and a view:</td></tr>
<tr><td>Filter</td><td><input type="text" name="filter" size="40" value="<%= esc(bean.getFilter()) %>"> <%= fieldError(request, "filter") %></td></tr>
<tr><td>View</td><td><select name="view"><%= options(bean.getAllViews(), bean.getView()) %></select> <%= fieldError(request, "view") %></td></tr>
<tr><td>Transient entity name</td><td><input type="text" name="transientName" value="<%= esc(bean.getTransientName()) %>"> <%= fieldError(request, "transientEntityName") %></td></tr>
<tr><td>Metric</td><td><select name="metricFunction"><%= options(bean.getAllMetricFunctions(), bean.getMetricFunction()) %></select>
  of <input type="text" name="metricField" value="<%= esc(bean.getMetricField()) %>"></td></tr>
<tr><td>Show as monitor box</td><td><select name="showInFrame"><%= options(booleans, bean.getShowInFrame()) %></select></td></tr>
<tr><td>Maximize monitor box</td><td><select name="maximizeBox"><%= options(booleans, bean.getMaximizeBox()) %></select></td></tr>
<tr><td>Columns</td><td><input type="text" name="cols" value="<%= esc(bean.getCols()) %>"></td></tr>
<% for (int i = 0; i < bars.length; i++) { %>
<tr><td><%= bars[i][1] %></td><td><select name="<%= bars[i][0] %>"><%= options(booleans, bars[i][2]) %></select></td></tr>
<% } %>
<tr><td>Click action</td><td><select name="eventListClickAction"><%= options(bean.getAllClickActions(), bean.getEventListClickAction()) %></select></td></tr>
<tr><td>Double-click action</td><td><select name="eventListDoubleClickAction"><%= options(bean.getAllClickActions(), bean.getEventListDoubleClickAction()) %></select></td></tr>
<%= heightFields(bean) %>
<tr><td></td><td><%= fieldError(request, "height") %></td></tr>
</table>
<input type="submit" name="saveButton" value="Save"> <input type="submit" name="cancelButton" value="Cancel">
</form>
