package com.velvedex.ncw.tools.variable;

/**
 * The value of a tool variable.
 */
public class NCWVariable
{
    private String _name;
    private String _value;

    public NCWVariable(String name, String value)
    {
        _name = name;
        _value = value;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }
}
