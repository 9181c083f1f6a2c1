package com.velvedex.ncw.tools.menu;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Wrapper of a stored menu definition:
 * menu(name,label,mnemonic){tool(name) menu(name) separator ...}
 */
public class NCWMenu
{
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String MNEMONIC = "mnemonic";

    private Nova _definition;

    /**
     * Holds the definition by reference.
     *
     * @throws IllegalArgumentException when there is no definition or it has no name
     */
    public NCWMenu(Nova definition)
    {
        // A name is required because menus are found and expanded by name. A null definition fails
        // here too.
        if (definition == null || definition.getAttributeValueByName(NAME) == null)
        {
            throw new IllegalArgumentException("Menu definition without a name: " + definition);
        }
        _definition = definition;
    }

    public Nova toNova()
    {
        // Returns the held Nova, not a copy, so callers that change it change this menu.
        return _definition;
    }

    public String getName()
    {
        return (String) _definition.getAttributeValueByName(NAME);
    }

    /** The (URL-encoded) label; a menu stored without one is labelled with its name. */
    public String getLabel()
    {
        return (String) _definition.getProperty(LABEL, getName());
    }

    /**
     * An empty string, not null, when no mnemonic is stored.
     */
    public String getMnemonic()
    {
        return (String) _definition.getProperty(MNEMONIC, "");
    }
}
