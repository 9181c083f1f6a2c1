// "Save the changes to this menu?" before another menu is edited: Yes saves and goes on, No goes
// on without saving, Cancel stays on the menu.

function NCOWebtopInit()
{
}

function NCOWebtopDoYes()
{
    window.opener.NCOWebtopSaveAndGo(2);
    window.close();
}

function NCOWebtopDoNo()
{
    window.opener.NCOWebtopGoEdit();
    window.close();
}

function NCOWebtopDoCancel()
{
    window.close();
}
