// View builder (Admin/Views, Modify): each field of the data source is a row (show_i, seq_i,
// field_i, title_i, width_i, tjust_i, djust_i) and the sort fields are sortfield_j/sortorder_j.
// encodeFormData writes the view's WAVE definition into the field "data" before the form is
// posted. The page script gives NCOWebtopViewName, NCOWebtopViewAcl, NCOWebtopViewDataSource
// and NCOWebtopSortRows.

function NCOWebtopInit()
{
}

function NCOWebtopWaveValue(value)
{
    return "\"" + value.replace(/\\/g, "\\\\").replace(/"/g, "\\\"") + "\"";
}

function NCOWebtopNumber(value, defaultValue)
{
    var number = parseInt(value, 10);
    return isNaN(number) ? defaultValue : number;
}

function encodeFormData()
{
    var form = document.forms[0];
    var columns = new Array();
    for (var i = 0; form.elements["field_" + i] != null; i++)
    {
        if (form.elements["show_" + i].checked)
        {
            columns[columns.length] = new Array(NCOWebtopNumber(form.elements["seq_" + i].value, i), i);
        }
    }
    // shown columns in the order of their position, rows in page order for equal positions
    columns.sort(function(a, b) { return (a[0] != b[0]) ? a[0] - b[0] : a[1] - b[1]; });

    var data = "view(viewName=" + NCOWebtopWaveValue(NCOWebtopViewName) + ",acl=" + NCOWebtopWaveValue(NCOWebtopViewAcl);
    if (NCOWebtopViewDataSource.length > 0)
    {
        data += ",datasource=" + NCOWebtopWaveValue(NCOWebtopViewDataSource);
    }
    data += ")\n{\ncolumns";
    if (columns.length > 0)
    {
        data += "\n{\n";
        for (var c = 0; c < columns.length; c++)
        {
            var row = columns[c][1];
            data += "visualEntry(fieldName=" + NCOWebtopWaveValue(form.elements["field_" + row].value) +
                    ",fieldTitle=" + NCOWebtopWaveValue(form.elements["title_" + row].value) +
                    ",dataJustify=" + NCOWebtopWaveValue(form.elements["djust_" + row].value) +
                    ",titleJustify=" + NCOWebtopWaveValue(form.elements["tjust_" + row].value) +
                    ",columnWidth=" + NCOWebtopNumber(form.elements["width_" + row].value, 15) +
                    ",sequenceNumber=" + c + ")\n";
        }
        data += "}\n";
    }

    var sorts = "";
    var count = 0;
    for (var s = 0; s < NCOWebtopSortRows; s++)
    {
        var field = form.elements["sortfield_" + s];
        var order = form.elements["sortorder_" + s];
        var name = field.options[field.selectedIndex].value;
        if (name.length == 0)
        {
            continue;
        }
        sorts += "sortColumn(fieldName=" + NCOWebtopWaveValue(name) + ",sequenceNumber=" + count++ +
                 ",order=" + NCOWebtopWaveValue(order.options[order.selectedIndex].value) + ")\n";
    }
    data += "sorting";
    if (count > 0)
    {
        data += "\n{\n" + sorts + "}\n";
    }
    data += "}\n";
    form.elements["data"].value = data;
}
