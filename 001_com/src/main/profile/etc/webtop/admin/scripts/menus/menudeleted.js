// Shown after a menu was deleted: the menu list that opened the window is reloaded.

function NCOWebtopInit()
{
    if (window.opener != null && !window.opener.closed)
    {
        window.opener.location.reload();
    }
}
