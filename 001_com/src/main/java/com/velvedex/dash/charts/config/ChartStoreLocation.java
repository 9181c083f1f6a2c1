package com.velvedex.dash.charts.config;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Where a chart definition is stored; it reads the definition and tells when it changed.
 */
public interface ChartStoreLocation
{
    boolean isValid();

    void loadDefinition();

    ChartDefinition getChartDefinition();

    /**
     * -1 when the definition is missing or empty
     */
    long getCurrentTimeStamp();

    /**
     * May throw any exception, so callers must handle a failed read.
     */
    Nova getDefinitionContents() throws Exception;

    void delete();
}
