<%@ page pageEncoding="UTF-8" import="com.ibm.tivoli.ncw.portlet.PortletValueBean" %><%@ include file="portlet.jspf" %><%
    // The lightweight event list portlet's edit form: the entity and the height.
    PortletValueBean bean = (PortletValueBean) request.getAttribute("portletBean");
%>
<form method="post" action="<%= esc(renderResponse.createActionURL()) %>">
<table>
<tr><td>Entity</td><td><select name="entity"><%= options(bean.getAllEntities(), bean.getEntity()) %></select></td></tr>
<%= heightFields(bean) %>
</table>
<input type="submit" name="saveButton" value="Save"> <input type="submit" name="cancelButton" value="Cancel">
</form>
