// CGI registration pages (Admin/cgi/AddCgi/, Admin/cgi/ModifyCgi/). The form is the page's only
// form; its strings come from ncw-i18n-js-support.jsp (NCOWebtopGetString).

function NCOWebtopInit()
{
}

function NCOWebtopCgiText(key, defaultValue)
{
    return (typeof NCOWebtopGetString == "function") ? NCOWebtopGetString(key, defaultValue) : defaultValue;
}

// Checks that a name and a file name are given, then posts the form with Op set to op.
function NCOWebtopDoOK(op)
{
    var form = document.forms[0];
    if (form.elements["cginame"].value.length == 0)
    {
        alert(NCOWebtopCgiText("script.noname", "Enter a name for the CGI."));
        return;
    }
    if (form.elements["filename"].value.length == 0)
    {
        alert(NCOWebtopCgiText("script.nofilename", "Enter the file name of the CGI."));
        return;
    }
    form.elements["Op"].value = op;
    form.submit();
}

// Opens the group selection dialog (type 1: CGI) on this page's form.
function NCOWebtopShowAclsDialog()
{
    var path = location.pathname;
    var context = path.substring(0, path.indexOf("/Admin/"));
    window.open(context + "/Admin/Dialogs/ACLDialog/?type=1&formname=" + document.forms[0].name, "acldialog",
                "width=400,height=450,resizable=yes,scrollbars=no");
}
