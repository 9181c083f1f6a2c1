// "Save the changes to this menu?" before a new sub-menu is made: Yes saves and goes on, No goes
// on without saving, Cancel stays on the menu.

function NCOWebtopInit()
{
}

function NCOWebtopDoYes()
{
    window.opener.NCOWebtopSaveAndGo(3);
    window.close();
}

function NCOWebtopDoNo()
{
    window.opener.NCOWebtopGoNew();
    window.close();
}

function NCOWebtopDoCancel()
{
    window.close();
}
