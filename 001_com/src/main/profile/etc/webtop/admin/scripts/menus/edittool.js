// Tool item dialog (Admin/menus/AdminChangeToolMenuItemDialog/): OK gives the label, mnemonic
// and shortcut back to the menu editor that opened it.

function NCOWebtopInit()
{
}

function NCOWebtopDoOK()
{
    var form = document.forms["menu"];
    var mnemonic = form.elements["mnemonic"];
    var value = mnemonic.options[mnemonic.selectedIndex].value;
    window.opener.NCOWebtopUpdateTool(parseInt(form.elements["index"].value, 10), form.elements["label"].value,
                                      value == "<none>" ? "" : value, form.elements["shortcut"].value);
    window.close();
}

function NCOWebtopDoCancel()
{
    window.close();
}
