package com.velvedex.wave.menus;

/**
 * Asks for the described menu to replace the stored one of that name.
 */
public class ModifyExistingMenuRequest extends MenuChangeRequest
{
    /**
     * The subclass type alone marks a replacement rather than an addition.
     */
    public ModifyExistingMenuRequest(MenuDescription description)
    {
        super(description);
    }
}
