/*
 * Holds one name and one string value, both fixed at construction and read through the two
 * getters.
 */
package com.velvedex.ncw.utility;

public class NameValueStringPair
{
    private final String _name;
    private final String _value;

    public NameValueStringPair(String name, String value)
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
