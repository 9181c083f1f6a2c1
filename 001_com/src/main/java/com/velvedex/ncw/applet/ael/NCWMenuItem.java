package com.velvedex.ncw.applet.ael;

import javax.swing.JMenuItem;

/**
 * A menu item that carries the data (e.g. the ToolData of a tool) for the action it starts.
 */
public class NCWMenuItem extends JMenuItem
{
    private NCWMenuItemData _data;

    public NCWMenuItem(String label)
    {
        super(label);
    }

    /**
     * Replaces any earlier data. getMenuItemData returns null until this is called.
     */
    public void putMenuItemData(NCWMenuItemData data)
    {
        _data = data;
    }

    public NCWMenuItemData getMenuItemData()
    {
        return _data;
    }
}
