<%@ page pageEncoding="UTF-8" import="com.ibm.tivoli.ncw.portlet.ChartPortletValueBean,java.net.URLEncoder" %><%@ include file="portlet.jspf" %><%
    // The chart portlet's view: the chart servlet's image of the chosen template.
    ChartPortletValueBean bean = (ChartPortletValueBean) request.getAttribute("portletBean");
%>
<% if (bean == null) { %>
<p><%= esc(msg(request, "ncw.portlet.chart.view.noTemplate")) %></p>
<% } else { %>
<img src="<%= request.getContextPath() %>/BVSimpleChartServlet/?chartTemplate=<%= URLEncoder.encode(bean.getChartTemplate(), "UTF-8") %>&amp;width=<%= URLEncoder.encode(bean.getWidth(), "UTF-8") %>&amp;height=<%= URLEncoder.encode(bean.getHeight(), "UTF-8") %>"
     width="<%= esc(bean.getWidth()) %>" height="<%= esc(bean.getHeight()) %>" alt="<%= esc(bean.getDescription()) %>">
<% if (bean.getDescription() != null && bean.getDescription().length() > 0) { %><p><%= esc(bean.getDescription()) %></p><% } %>
<% } %>
