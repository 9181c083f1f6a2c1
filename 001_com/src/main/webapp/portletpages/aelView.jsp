<%@ page pageEncoding="UTF-8" %><%@ include file="portlet.jspf" %><%
    // The event list portlet's view: the applets AELPortlet.doView built for its entities (the
    // markup holds the hidden entity-name divs the applets read).
    String embedString = (String) request.getAttribute("embedString");
    boolean useCustomizer = Boolean.TRUE.equals(request.getAttribute("useCustomizer"));
%>
<div id="<%= esc(request.getAttribute("divid")) %>"<%= useCustomizer ? " style=\"height:100%\"" : "" %>>
<% if (embedString == null) { %>
<p class="portlet-msg-error">The event list cannot be shown.</p>
<% } else { %>
<%= embedString %>
<% } %>
</div>
