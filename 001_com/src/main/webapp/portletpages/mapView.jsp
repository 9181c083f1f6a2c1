<%@ page pageEncoding="UTF-8" import="com.velvedex.ncw.applet.utility.Embed,com.velvedex.wave.servlets.MapViewHandler" %><%@ include file="portlet.jspf" %><%
    // The map portlet's view: the maplet of the chosen map, or why it cannot be shown.
    String error = (String) request.getAttribute("error");
    Map mapParams = (Map) request.getAttribute("mapParams");
%>
<div style="height:<%= esc(request.getAttribute("portletHeight")) %><%= String.valueOf(request.getAttribute("portletHeight")).endsWith("%") ? "" : "px" %>">
<% if (error != null) { %>
<p class="portlet-msg-error"><%= esc(msg(request, error)) %></p>
<% } else if (mapParams != null) {
       // the markup of an applet in a portlet names it by the namespace and an index
       mapParams.put("portletNamespace", ns);
       mapParams.put("aelIndex", "map");
       mapParams.put("EntityName", mapParams.get("MapName")); %>
<%= MapViewHandler.getMapletJavaScript() %>
<%= Embed.getEmbedStr(mapParams) %>
<% } %>
</div>
