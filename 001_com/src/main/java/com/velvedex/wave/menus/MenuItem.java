package com.velvedex.wave.menus;

/**
 * One entry of a menu: a separator (0), a tool (1) or a sub-menu (2).
 * Items sort by the text each kind gives in comparator().
 */
public abstract class MenuItem implements Comparable
{
    protected int _itemType;

    /**
     * The item type is 0 separator, 1 tool or 2 sub-menu; nothing here checks the value.
     */
    public MenuItem(int itemType)
    {
        _itemType = itemType;
    }

    /** The text this item is ordered by. */
    protected abstract String comparator();
}
