package com.velvedex.ncw.tools.tool;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Wrapper of a stored tool definition:
 * tool(name){access{..} sql{..} journal{..} cgiurl{..} cmdline{..} script{..}}
 */
public class NCWTool
{
    private Nova _definition;

    /**
     * Holds the definition by reference.
     */
    public NCWTool(Nova definition)
    {
        // No null check, unlike NCWMenu; getDefinition returns this same Nova.
        _definition = definition;
    }

    public Nova getDefinition()
    {
        return _definition;
    }
}
