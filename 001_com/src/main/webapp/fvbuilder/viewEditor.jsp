<%@ page contentType="text/html; charset=utf-8" import="com.velvedex.wave.fvbuilder.*,com.velvedex.ncw.i18n.I18NLocale,java.util.*" %><%@ include file="/common/messages.jspf" %>
<%
    // The view editor: the columns of the event list (field, title, justification, width) and
    // the sort columns. The scripts the actions generated (ViewForm aelJS, elJS, sbJS, asJS)
    // fill the four lists below; the data source scripts (swapJS) refill the available fields
    // when another data source is chosen. On save the columns and sort columns are posted as a
    // WAVE view Nova in "data" to saveView.do.
    String ctx = request.getContextPath();
    WebtopUser user = (WebtopUser) session.getAttribute("user");
    ViewForm view = (ViewForm) request.getAttribute("viewForm");
    if (user == null || view == null)
    {
%><jsp:forward page="/common/relogin.jsp"/><%
        return;
    }
    if (view.getElJS() == null)
    {
        // shown again after a failed validation: start from the default columns
        Locale locale = I18NLocale.getLocale(request);
        View current = (View) session.getAttribute("view");
        view.setElJS(view.getEventListItems(current, locale));
        view.setSbJS(view.getSortedByItems(current));
        view.setAelJS(view.getAvailableEventListItems(current, locale));
        view.setAsJS(view.getAvailableSortItems(current));
    }
    String type = (String) session.getAttribute("type");
    if (type == null)
        type = "My Views";
    String[] osnames = view.getOsnames();
%>
<html>
<head><title>View editor</title>
<script type="text/javascript">
var JUSTIFY = ["left", "centre", "right"];

/* A column of the event list; justify 0 left, 1 centre, 2 right. */
function NCOWebtopViewDataItem(fieldName, fieldJustify, title, titleJustify, width, index, type) {
    this.fieldName = fieldName;
    this.fieldJustify = fieldJustify;
    this.title = title;
    this.titleJustify = titleJustify;
    this.width = width;
    this.index = index;
    this.type = type;
    this.text = function() { return this.fieldName + "  [" + this.title + ", " + this.width + "]"; };
}

/* A sort column; order 0 ascending, 1 descending. */
function NCOWebtopSortDataItem(fieldName, order, index) {
    this.fieldName = fieldName;
    this.order = order;
    this.index = index;
    this.text = function() { return this.fieldName + (this.order == 0 ? "  asc" : "  desc"); };
}

/* A list of data items shown in the select element with the given id (plain: by field name only). */
function NCOWebtopList(selectId, plain) {
    this.selectId = selectId;
    this.plain = plain;
    this.items = [];
}
NCOWebtopList.prototype.addDataItem = function(item, select, render) {
    this.items.push(item);
    if (render) this.renderAll();
};
NCOWebtopList.prototype.removeDataItem = function(i) {
    return this.items.splice(i, 1)[0];
};
NCOWebtopList.prototype.renderAll = function() {
    var list = document.getElementById(this.selectId);
    list.options.length = 0;
    for (var i = 0; i < this.items.length; i++)
        list.options[i] = new Option(this.plain ? this.items[i].fieldName : this.items[i].text(), this.items[i].fieldName);
};

var NCOWebtopEventListViewList = new NCOWebtopList("eventListFields");
var NCOWebtopAvailableFieldsList = new NCOWebtopList("selectField", true);
var NCOWebtopSortedByList = new NCOWebtopList("sortedByFields");
var NCOWebtopAvailableSortFieldsList = new NCOWebtopList("selectSortField", true);

<%= view.getAelJS() %>
<%= view.getElJS() %>
<%= view.getAsJS() %>
<%= view.getSbJS() %>
<%= view.getSwapJS() %>

function selectedIndex(id) { return document.getElementById(id).selectedIndex; }

/* The field names offered: the available list's options (the data source scripts may refill them). */
function addColumn() {
    var list = document.getElementById("selectField");
    var i = list.selectedIndex;
    if (i < 0) return;
    var name = list.options[i].text;
    NCOWebtopEventListViewList.addDataItem(new NCOWebtopViewDataItem(name, 0, name, 1, 25, 0, 2), false, true);
    list.remove(i);
}
function removeColumn() {
    var i = selectedIndex("eventListFields");
    if (i < 0) return;
    var item = NCOWebtopEventListViewList.removeDataItem(i);
    NCOWebtopEventListViewList.renderAll();
    var list = document.getElementById("selectField");
    list.options[list.options.length] = new Option(item.fieldName, "");
}
function moveColumn(by) {
    var items = NCOWebtopEventListViewList.items, i = selectedIndex("eventListFields");
    if (i < 0 || i + by < 0 || i + by >= items.length) return;
    var item = items[i]; items[i] = items[i + by]; items[i + by] = item;
    NCOWebtopEventListViewList.renderAll();
    document.getElementById("eventListFields").selectedIndex = i + by;
}
function showColumn() {
    var i = selectedIndex("eventListFields");
    if (i < 0) return;
    var item = NCOWebtopEventListViewList.items[i], f = document.forms["viewForm"];
    f.elements["columnTitle"].value = item.title;
    f.elements["columnWidth"].value = item.width;
    f.elements["dataJustify"].selectedIndex = item.fieldJustify;
    f.elements["titleJustify"].selectedIndex = item.titleJustify;
}
function updateColumn() {
    var i = selectedIndex("eventListFields");
    if (i < 0) return;
    var item = NCOWebtopEventListViewList.items[i], f = document.forms["viewForm"];
    item.title = f.elements["columnTitle"].value;
    var width = parseInt(f.elements["columnWidth"].value, 10);
    if (!isNaN(width)) item.width = width;
    item.fieldJustify = f.elements["dataJustify"].selectedIndex;
    item.titleJustify = f.elements["titleJustify"].selectedIndex;
    NCOWebtopEventListViewList.renderAll();
    document.getElementById("eventListFields").selectedIndex = i;
}
function addSort(order) {
    var list = document.getElementById("selectSortField");
    var i = list.selectedIndex;
    if (i < 0) return;
    var name = list.options[i].text;
    NCOWebtopSortedByList.addDataItem(new NCOWebtopSortDataItem(name, order, 0), false, true);
    list.remove(i);
}
function removeSort() {
    var i = selectedIndex("sortedByFields");
    if (i < 0) return;
    var item = NCOWebtopSortedByList.removeDataItem(i);
    NCOWebtopSortedByList.renderAll();
    var list = document.getElementById("selectSortField");
    list.options[list.options.length] = new Option(item.fieldName, "");
}

function quote(s) { return '"' + String(s).replace(/\\/g, "\\\\").replace(/"/g, '\\"') + '"'; }

/* The columns and sort columns as the WAVE view Nova SaveViewAction stores. */
function buildData() {
    var f = document.forms["viewForm"];
    var data = "view(viewName=" + quote(f.elements["viewName"].value) + ",os=" + quote(f.elements["os"].value) + ")\n{\ncolumns\n{\n";
    var items = NCOWebtopEventListViewList.items;
    for (var i = 0; i < items.length; i++)
        data += "visualEntry(fieldName=" + quote(items[i].fieldName) + ",fieldTitle=" + quote(items[i].title)
            + ",dataJustify=" + quote(JUSTIFY[items[i].fieldJustify]) + ",titleJustify=" + quote(JUSTIFY[items[i].titleJustify])
            + ",columnWidth=" + items[i].width + ",sequenceNumber=" + i + ")\n";
    data += "}\nsorting\n{\n";
    var sorts = NCOWebtopSortedByList.items;
    for (var j = 0; j < sorts.length; j++)
        data += "sortColumn(fieldName=" + quote(sorts[j].fieldName) + ",order=" + quote(sorts[j].order == 0 ? "asc" : "desc")
            + ",sequenceNumber=" + j + ")\n";
    f.elements["data"].value = data + "}\n}\n";
    return true;
}

window.onload = function() {
    addAvailableViewItems();
    addEventListItems();
    addAvailableSortItems();
    addSortedByItems();
};
</script>
</head>
<body>
<h2><%= "Edit".equals(view.getAction()) ? "Edit view " + esc(view.getViewName()) : "New view" %></h2>
<p><a href="<%= ctx %>/fvbuilder/viewList.jsp">Back to the views</a></p>
<%= errors(request, null) %>
<form name="viewForm" method="post" action="<%= ctx %>/fvbuilder/saveView.do" onsubmit="return buildData()">
<input type="hidden" name="action" value="<%= esc(view.getAction()) %>">
<input type="hidden" name="oldaction" value="<%= esc(view.getAction()) %>">
<input type="hidden" name="copytouser" value="<%= esc(view.getCopytouser()) %>">
<input type="hidden" name="copytoglobal" value="<%= esc(view.getCopytoglobal()) %>">
<input type="hidden" name="type" value="<%= esc(type) %>">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
<input type="hidden" name="data" value="">
<table>
<tr><th align="left">Name</th><td><input type="text" name="viewName" value="<%= esc(view.getViewName()) %>"></td></tr>
<tr><th align="left">Data source</th><td><select name="os" onchange="swapOptions()">
<% for (int i = 0; i < osnames.length; i++) { %><option value="<%= esc(osnames[i]) %>"<%= sel(osnames[i], view.getOs()) %>><%= esc(osnames[i]) %></option><% } %>
</select></td></tr>
</table>

<fieldset><legend>Columns</legend>
<table><tr>
<td>Available fields<br><select name="availableFields" id="selectField" size="10"></select></td>
<td><input type="button" value="Add &gt;&gt;" onclick="addColumn()"><br>
    <input type="button" value="&lt;&lt; Remove" onclick="removeColumn()"></td>
<td>Event list columns<br><select id="eventListFields" size="10" onchange="showColumn()"></select></td>
<td><input type="button" value="Up" onclick="moveColumn(-1)"><br><input type="button" value="Down" onclick="moveColumn(1)"></td>
<td>Title <input type="text" name="columnTitle" size="20"><br>
    Width <input type="text" name="columnWidth" size="4"><br>
    Data <select name="dataJustify"><option>left</option><option>centre</option><option>right</option></select><br>
    Title <select name="titleJustify"><option>left</option><option>centre</option><option>right</option></select><br>
    <input type="button" value="Apply" onclick="updateColumn()"></td>
</tr></table>
</fieldset>

<fieldset><legend>Sorting</legend>
<table><tr>
<td>Available fields<br><select name="availableSortFields" id="selectSortField" size="8"></select></td>
<td><input type="button" value="Ascending &gt;&gt;" onclick="addSort(0)"><br>
    <input type="button" value="Descending &gt;&gt;" onclick="addSort(1)"><br>
    <input type="button" value="&lt;&lt; Remove" onclick="removeSort()"></td>
<td>Sorted by<br><select id="sortedByFields" size="8"></select></td>
</tr></table>
</fieldset>
<input type="submit" value="Save">
</form>

<% if ("Edit".equals(view.getAction())) { %>
<form method="post" action="<%= ctx %>/fvbuilder/saveView.do" onsubmit="return confirm('Delete this view?')">
<input type="hidden" name="action" value="Delete">
<input type="hidden" name="viewName" value="<%= esc(view.getViewName()) %>">
<input type="hidden" name="username" value="<%= esc(user.getUsername()) %>">
<input type="submit" value="Delete">
</form>
<% } %>
</body>
</html>
