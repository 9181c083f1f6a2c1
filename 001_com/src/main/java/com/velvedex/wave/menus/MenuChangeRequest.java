package com.velvedex.wave.menus;

/**
 * A change of one menu handed to MenuBox.handleChangeRequest; the subclass
 * says whether it is an addition, a modification or a deletion.
 */
public abstract class MenuChangeRequest
{
    protected MenuDescription _description = null;

    /**
     * This is protected, so outside the package only subclasses, which fix the kind of change, can
     * construct one. A null description is accepted.
     */
    protected MenuChangeRequest(MenuDescription description)
    {
        _description = description;
    }

    public MenuDescription getMenuDescription()
    {
        return _description;
    }
}
