<%@ page pageEncoding="UTF-8" import="com.ibm.tivoli.ncw.portlet.ChartPortletValueBean" %><%@ include file="portlet.jspf" %><%
    // The chart portlet's edit form: the chart template (from the chart definitions), its
    // description and size.
    ChartPortletValueBean bean = (ChartPortletValueBean) request.getAttribute("portletBean");
%>
<form method="post" action="<%= esc(renderResponse.createActionURL()) %>">
<table>
<tr><td>Chart template</td><td><select name="chartTemplate"><%= options(bean.getAllCharts(), bean.getChartTemplate()) %></select></td></tr>
<tr><td>Description</td><td><input type="text" name="description" value="<%= esc(bean.getDescription()) %>"></td></tr>
<tr><td>Width</td><td><input type="text" name="width" value="<%= esc(bean.getWidth()) %>"></td></tr>
<tr><td>Height</td><td><input type="text" name="height" value="<%= esc(bean.getHeight()) %>"></td></tr>
</table>
<input type="submit" name="saveButton" value="Save"> <input type="submit" name="cancelButton" value="Cancel">
</form>
