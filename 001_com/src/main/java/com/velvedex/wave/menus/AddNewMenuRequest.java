package com.velvedex.wave.menus;

/**
 * Asks for the described menu to be added.
 */
public class AddNewMenuRequest extends MenuChangeRequest
{
    /**
     * The description is held as given; the subclass type alone marks an addition.
     */
    public AddNewMenuRequest(MenuDescription description)
    {
        super(description);
    }
}
