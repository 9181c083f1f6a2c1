package com.velvedex.dash.charts.config;

import com.velvedex.ncoweb.nova.Nova;

/**
 * The current contents of a chart definition; null for an unknown, invalid or deleted chart.
 */
public class ChartConfigResponse
{
    /**
     * Callers must check for null before reading the definition.
     */
    protected Nova _definitionContents = null;

    public Nova getDefinitionContents()
    {
        return _definitionContents;
    }

    public void setDefinitionContents(Nova definitionContents)
    {
        this._definitionContents = definitionContents;
    }
}
