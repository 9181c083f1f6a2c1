package com.velvedex.wave.menus;

/**
 * Gives the stored label of a menu by its name.
 */
public interface MenuSource
{
    /**
     * Throws NoSuchMenuException when no stored menu has that name.
     */
    String getMenuLabel(String menuName) throws NoSuchMenuException;
}
