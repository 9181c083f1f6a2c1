// ACL (group) selection dialog, middle frame: the groups are check boxes in the form
// "availableAcls". The dialog edits the comma-separated group list in the field "acls" of the
// opener's form (formTarget, else the opener's first form).

function NCOWebtopTargetField()
{
    var opener = top.opener;
    if (opener == null || opener.closed)
    {
        return null;
    }
    var target = document.forms["availableAcls"].elements["formTarget"];
    var form = (target != null) ? opener.document.forms[target.value] : opener.document.forms[0];
    return (form != null) ? form.elements["acls"] : null;
}

// Ticks the groups already listed in the opener's field.
function NCOWebtopInit()
{
    var field = NCOWebtopTargetField();
    if (field == null || field.value.length == 0)
    {
        return;
    }
    var selected = field.value.split(",");
    var form = document.forms["availableAcls"];
    for (var i = 0; i < selected.length; i++)
    {
        var box = form.elements[selected[i]];
        if (box != null && box.type == "checkbox")
        {
            box.checked = true;
        }
    }
}

// Writes the ticked groups, in the order of document.NCOWebtopAclArray, back to the opener.
function NCOWebtopDoOK()
{
    var form = document.forms["availableAcls"];
    var acls = document.NCOWebtopAclArray;
    var selected = new Array();
    for (var i = 0; i < acls.length; i++)
    {
        var box = form.elements[acls[i]];
        if (box != null && box.checked)
        {
            selected[selected.length] = acls[i];
        }
    }
    var field = NCOWebtopTargetField();
    if (field != null)
    {
        field.value = selected.join(",");
    }
    top.close();
}

function NCOWebtopDoCancel()
{
    top.close();
}
