package com.velvedex.ncoweb.nova;

/**
 * A Nova property seen as an XPath attribute node by NovaNavigator.
 */
public class NPathAttribute
{
    private final Nova _parent;
    private final String _name;
    /**
     * Stored as given, not converted to text.
     */
    private final Object _value;

    public NPathAttribute(Nova parent, String name, Object value)
    {
        _parent = parent;
        _name = name;
        _value = value;
    }

    public Nova getParent()
    {
        return _parent;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * The property value as stored in the Nova (String, Integer, ...).
     */
    public Object getValue()
    {
        return _value;
    }

    public String toString()
    {
        // A null value prints as "null".
        return _name + "=" + _value;
    }
}
