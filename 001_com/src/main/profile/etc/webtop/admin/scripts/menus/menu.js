// Menu list (Admin/menus/): New, Modify and Delete open their page for the selected menu in a
// window of its own; the list page is reloaded when a change is saved there.

function NCOWebtopInit()
{
    NCOWebtopDoselectionUpdate();
}

// Modify and Delete need a selected menu.
function NCOWebtopDoselectionUpdate()
{
    var form = document.forms["menus"];
    var none = form.elements["menuname"].selectedIndex < 0;
    form.elements["doModify"].disabled = none;
    form.elements["doDelete"].disabled = none;
}

function NCOWebtopOpenPage(page, formName, selectName)
{
    var select = document.forms[formName].elements[selectName];
    var url = page;
    if (page != "AddMenu/")
    {
        if (select.selectedIndex < 0)
        {
            return;
        }
        url = page + "?menuname=" + encodeURIComponent(select.options[select.selectedIndex].value);
    }
    window.open(url, "menueditor", "width=640,height=560,resizable=yes,scrollbars=yes");
}
