package com.velvedex.wave.menus;

/**
 * Asks for the named menu to be removed.
 */
public class DeleteMenuRequest extends MenuChangeRequest
{
    /**
     * The type alone marks a deletion; the description is passed on unchanged.
     */
    public DeleteMenuRequest(MenuDescription description)
    {
        super(description);
    }
}
