package com.velvedex.dash.charts;

import ilog.views.chart.IlvChart;

/**
 * The chart the factory built; null when it could not build one.
 */
public class ChartGenerationResponse
{
    /**
     * Stays null unless the whole chart was built without error.
     */
    protected IlvChart _generatedChart = null;

    public IlvChart getGeneratedChart()
    {
        return _generatedChart;
    }

    public void setGeneratedChart(IlvChart generatedChart)
    {
        this._generatedChart = generatedChart;
    }
}
