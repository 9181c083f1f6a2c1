package com.velvedex.ncw.tools.variable;

import com.velvedex.ncw.utility.NameValueStringPair;

/**
 * The value of a tool variable.
 */
public class NCWVariable extends NameValueStringPair
{
    /**
     * The name and value are kept as given; neither is checked.
     */
    public NCWVariable(String name, String value)
    {
        super(name, value);
    }
}
