/*
 * Pairs an integer field value with its display text.
 */
package com.velvedex.ncw.datasource.config;

/**
 * The display text of one field value (alerts.conversions row).
 */
public class NCWConversion
{
    protected int _value = 0;
    /**
     * The text starts empty rather than null, so a conversion that was never filled in still reads
     * as a string.
     */
    protected String _conversion = "";

    public int getValue()
    {
        return _value;
    }

    public void setValue(int value)
    {
        _value = value;
    }

    public String getConversion()
    {
        return _conversion;
    }

    public void setConversion(String conversion)
    {
        _conversion = conversion;
    }
}
