/*
 * Holds one severity's numeric value and its two java.awt.Color values, with plain getters and
 * setters that check nothing.
 */
package com.velvedex.ncw.datasource.config;

import java.awt.Color;

/**
 * The acknowledged and unacknowledged colors of one severity (alerts.colors row).
 */
public class NCWColor
{
    protected int _numericValue = 0;
    /**
     * Both colors stay null until set, so a reader must handle null for a severity whose colors
     * were never filled in.
     */
    protected Color _acknowledgedColor = null;
    protected Color _unacknowledgedColor = null;

    public int getNumericValue()
    {
        return _numericValue;
    }

    public void setNumericValue(int numericValue)
    {
        _numericValue = numericValue;
    }

    public Color getAcknowledgedColor()
    {
        return _acknowledgedColor;
    }

    public void setAcknowledgedColor(Color acknowledgedColor)
    {
        _acknowledgedColor = acknowledgedColor;
    }

    public Color getUnacknowledgedColor()
    {
        return _unacknowledgedColor;
    }

    public void setUnacknowledgedColor(Color unacknowledgedColor)
    {
        _unacknowledgedColor = unacknowledgedColor;
    }
}
