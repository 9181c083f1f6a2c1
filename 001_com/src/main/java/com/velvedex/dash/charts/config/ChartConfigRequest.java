package com.velvedex.dash.charts.config;

/**
 * Asks the chart box for the definition of the named chart.
 */
public class ChartConfigRequest
{
    /**
     * Null until set; it goes to the definition loader unchanged.
     */
    protected String _chartName = null;

    public String getChartName()
    {
        return _chartName;
    }

    public void setChartName(String chartName)
    {
        this._chartName = chartName;
    }
}
