package com.velvedex.ncw.utility;

/**
 * A key made of one string, equal to any other key of the same string.
 */
public class NCWSimpleKey implements NCWKey
{
    private final String _value;

    public NCWSimpleKey(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }

    public int hashCode()
    {
        return _value == null ? 0 : _value.hashCode();
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NCWSimpleKey))
        {
            return false;
        }
        String value = ((NCWSimpleKey) other)._value;
        return _value == null ? value == null : _value.equals(value);
    }
}
