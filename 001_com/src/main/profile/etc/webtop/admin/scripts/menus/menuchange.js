// Menu editor (Admin/menus/AddMenu/, Admin/menus/ModifyMenu/). The page script gives the menu's
// items in NCOWebtopMenuItems: ["tool", name, label, mnemonic, shortcut], ["menu", name, label]
// or ["separator"]. OK posts them in the field "content" as the menu's WAVE children.

var NCOWebtopChanged = false;
var NCOWebtopEditName = null;

function NCOWebtopForm()
{
    return document.forms["menu"];
}

function NCOWebtopText(key, defaultValue)
{
    return (typeof NCOWebtopGetString == "function") ? NCOWebtopGetString(key, defaultValue) : defaultValue;
}

function NCOWebtopInit()
{
    NCOWebtopShowItems(-1);
}

// Redraws the item list from NCOWebtopMenuItems and selects the item at index.
function NCOWebtopShowItems(index)
{
    var select = NCOWebtopForm().elements["items"];
    select.options.length = 0;
    for (var i = 0; i < NCOWebtopMenuItems.length; i++)
    {
        var item = NCOWebtopMenuItems[i];
        var text = "------------";
        if (item[0] == "tool")
        {
            text = item[2] + " (" + NCOWebtopText("item.tool", "tool") + " " + item[1] + ")";
        }
        else if (item[0] == "menu")
        {
            text = item[2] + " (" + NCOWebtopText("item.menu", "menu") + " " + item[1] + ") >";
        }
        select.options[i] = new Option(text, "" + i, false, i == index);
    }
}

function NCOWebtopSelectedItem()
{
    return NCOWebtopForm().elements["items"].selectedIndex;
}

function NCOWebtopAddItem(item)
{
    var index = NCOWebtopSelectedItem() + 1;
    if (index <= 0)
    {
        index = NCOWebtopMenuItems.length;
    }
    NCOWebtopMenuItems.splice(index, 0, item);
    NCOWebtopChanged = true;
    NCOWebtopShowItems(index);
}

function NCOWebtopSelectedValue(name)
{
    var select = NCOWebtopForm().elements[name];
    return (select.selectedIndex < 0) ? null : select.options[select.selectedIndex].value;
}

function NCOWebtopAddTool()
{
    var name = NCOWebtopSelectedValue("tools");
    if (name != null)
    {
        NCOWebtopAddItem(new Array("tool", name, name, "", ""));
    }
}

function NCOWebtopAddMenu()
{
    var name = NCOWebtopSelectedValue("menus");
    if (name != null)
    {
        NCOWebtopAddItem(new Array("menu", name, name));
    }
}

function NCOWebtopAddSeparator()
{
    NCOWebtopAddItem(new Array("separator"));
}

function NCOWebtopRemoveItem()
{
    var index = NCOWebtopSelectedItem();
    if (index >= 0)
    {
        NCOWebtopMenuItems.splice(index, 1);
        NCOWebtopChanged = true;
        NCOWebtopShowItems(Math.min(index, NCOWebtopMenuItems.length - 1));
    }
}

// Moves the selected item one place up (-1) or down (1).
function NCOWebtopMoveItem(step)
{
    var index = NCOWebtopSelectedItem();
    var other = index + step;
    if (index < 0 || other < 0 || other >= NCOWebtopMenuItems.length)
    {
        return;
    }
    var item = NCOWebtopMenuItems[index];
    NCOWebtopMenuItems[index] = NCOWebtopMenuItems[other];
    NCOWebtopMenuItems[other] = item;
    NCOWebtopChanged = true;
    NCOWebtopShowItems(other);
}

// A tool item opens the item dialog; a sub-menu is opened in the editor (after asking whether
// to save this menu when it has changed).
function NCOWebtopEditItem()
{
    var index = NCOWebtopSelectedItem();
    if (index < 0)
    {
        return;
    }
    var item = NCOWebtopMenuItems[index];
    if (item[0] == "tool")
    {
        window.open("../AdminChangeToolMenuItemDialog/?toolname=" + encodeURIComponent(item[1]) +
                    "&label=" + encodeURIComponent(item[2]) + "&mnemonic=" + encodeURIComponent(item[3]) +
                    "&shortcut=" + encodeURIComponent(item[4]) + "&index=" + index,
                    "tooldialog", "width=420,height=300,resizable=yes");
    }
    else if (item[0] == "menu")
    {
        NCOWebtopEditName = item[1];
        if (NCOWebtopChanged)
        {
            window.open("../AdminChangeMenusConfirm/?menuname=" + encodeURIComponent(NCOWebtopForm().elements["menuname"].value),
                        "menuconfirm", "width=420,height=220,resizable=yes");
        }
        else
        {
            NCOWebtopGoEdit();
        }
    }
}

// Called by the tool item dialog.
function NCOWebtopUpdateTool(index, label, mnemonic, shortcut)
{
    var item = NCOWebtopMenuItems[index];
    item[2] = label;
    item[3] = mnemonic;
    item[4] = shortcut;
    NCOWebtopChanged = true;
    NCOWebtopShowItems(index);
}

// Makes a new menu that becomes a sub-menu of this one.
function NCOWebtopNewSubMenu()
{
    if (NCOWebtopChanged || NCOWebtopForm().elements["menuname"].type == "text")
    {
        window.open("../AdminChangeMenusConfirm/?createnew=true&menuname=" +
                    encodeURIComponent(NCOWebtopForm().elements["menuname"].value),
                    "menuconfirm", "width=420,height=220,resizable=yes");
    }
    else
    {
        NCOWebtopGoNew();
    }
}

function NCOWebtopGoEdit()
{
    location.href = "../ModifyMenu/?menuname=" + encodeURIComponent(NCOWebtopEditName);
}

function NCOWebtopGoNew()
{
    location.href = "../AddMenu/?callbackmenuname=" + encodeURIComponent(NCOWebtopForm().elements["menuname"].value);
}

// Saves this menu, then goes on: 2 to the sub-menu being edited, 3 to a new sub-menu.
function NCOWebtopSaveAndGo(operationType)
{
    var form = NCOWebtopForm();
    form.elements["operationType"].value = "" + operationType;
    if (NCOWebtopEditName != null)
    {
        form.elements["editmenuname"].value = NCOWebtopEditName;
    }
    NCOWebtopSubmit();
}

function NCOWebtopWaveValue(value)
{
    return "\"" + value.replace(/\\/g, "\\\\").replace(/"/g, "\\\"") + "\"";
}

function NCOWebtopEncodeItems()
{
    var content = "";
    for (var i = 0; i < NCOWebtopMenuItems.length; i++)
    {
        var item = NCOWebtopMenuItems[i];
        if (item[0] == "tool")
        {
            content += "tool(name=" + NCOWebtopWaveValue(item[1]) + ",label=" + NCOWebtopWaveValue(item[2]) +
                       ",mnemonic=" + NCOWebtopWaveValue(item[3]) + ",shortcut=" + NCOWebtopWaveValue(item[4]) + ")\n";
        }
        else if (item[0] == "menu")
        {
            content += "menu(name=" + NCOWebtopWaveValue(item[1]) + ")\n";
        }
        else
        {
            content += "separator()\n";
        }
    }
    return content;
}

function NCOWebtopSubmit()
{
    var form = NCOWebtopForm();
    if (form.elements["menuname"].value.length == 0)
    {
        alert(NCOWebtopText("script.noname", "Enter a name for the menu."));
        return;
    }
    if (form.elements["label"].value.length == 0)
    {
        alert(NCOWebtopText("script.nolabel", "Enter a label for the menu."));
        return;
    }
    form.elements["content"].value = NCOWebtopEncodeItems();
    form.elements["Op"].value = "OK";
    form.submit();
}

function NCOWebtopDoOK()
{
    NCOWebtopSubmit();
}

function NCOWebtopDoCancel()
{
    window.close();
}
