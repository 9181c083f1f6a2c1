package com.velvedex.dash.charts;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Asks the chart factory for a chart built from a chart definition (its ncchart Nova).
 */
public class ChartGenerationRequest
{
    /**
     * Null until set; the factory then returns a response without a chart.
     */
    protected Nova _chartDefinition = null;

    public Nova getChartDefinition()
    {
        return _chartDefinition;
    }

    public void setChartDefinition(Nova chartDefinition)
    {
        this._chartDefinition = chartDefinition;
    }
}
