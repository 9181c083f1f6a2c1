<%@ page pageEncoding="UTF-8" import="com.ibm.tivoli.ncw.portlet.MapPortletValueBean" %><%@ include file="portlet.jspf" %><%
    // The map portlet's edit form: the map, its sound and refresh rate, and the height.
    MapPortletValueBean bean = (MapPortletValueBean) request.getAttribute("portletBean");
%>
<% if (request.getAttribute("error") != null) { %><p><%= request.getAttribute("error") %></p><% } %>
<form method="post" action="<%= esc(renderResponse.createActionURL()) %>">
<table>
<tr><td>Map</td><td><select name="mapName"><%= options(bean.getAllMaps(), bean.getMapName()) %></select></td></tr>
<tr><td>Sound URL</td><td><input type="text" name="soundUrl" value="<%= esc(bean.getSoundUrl()) %>"></td></tr>
<tr><td>Refresh rate (seconds)</td><td><input type="text" name="refreshRate" value="<%= esc(bean.getRefreshRate()) %>"></td></tr>
<%= heightFields(bean) %>
</table>
<input type="submit" name="saveButton" value="Save"> <input type="submit" name="cancelButton" value="Cancel">
</form>
