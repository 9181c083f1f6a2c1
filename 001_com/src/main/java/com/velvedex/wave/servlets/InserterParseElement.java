package com.velvedex.wave.servlets;

/**
 * One piece of a parsed system page: text (type 0), a bad marker (-1), or a marker whose value a
 * ParseDataSource supplies.
 */
public class InserterParseElement
{
    protected String _value;
    protected int _type;

    /**
     * For types 0 and -1 the value is the text to show; marker types carry the marker itself.
     */
    public InserterParseElement(String value, int type)
    {
        _value = value;
        _type = type;
    }

    public String getValue()
    {
        return _value;
    }

    public int getType()
    {
        return _type;
    }
}
