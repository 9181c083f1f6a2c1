package com.velvedex.ncw.utility;

import java.util.Objects;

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
        // A null value is allowed: it hashes to 0 and equals another null key.
        return Objects.hashCode(_value);
    }

    public boolean equals(Object other)
    {
        return other instanceof NCWSimpleKey && Objects.equals(_value, ((NCWSimpleKey) other)._value);
    }
}
