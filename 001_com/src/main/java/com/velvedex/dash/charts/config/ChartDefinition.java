package com.velvedex.dash.charts.config;

import com.velvedex.ncoweb.nova.Nova;

/**
 * A named chart definition and the store location it is read from.
 */
public interface ChartDefinition
{
    String getChartName();

    Nova getDefinitionContents();

    /**
     * 2 = deleted, 1 = modified, 0 = unchanged
     */
    int getState();

    /**
     * Reads the contents again from the store location.
     */
    void reload();

    void delete();

    /**
     * Paired with setChartStoreLocation, which may replace it.
     */
    ChartStoreLocation getChartStoreLocation();

    void setChartStoreLocation(ChartStoreLocation chartStoreLocation);
}
