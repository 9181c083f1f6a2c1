package com.velvedex.ncw.datasource;

import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfig;

/**
 * A named source of events: it is brought up once, then answers queries and updates while it is
 * available.
 */
public interface NCWDataSource extends NCWObject
{
    /**
     * Multi server data sources look up the user's connection session under this name.
     */
    String getName();

    boolean isEnabled();

    /**
     * Starts connecting in the background; returns at once.
     */
    void bringUp();

    /**
     * True while queries and updates can be run.
     */
    boolean isInAvailable();

    /**
     * Throws NCWUnknownQueryTypeException for a query type this data source does not run.
     */
    NCWResult doQuery(NCWQueryRequest request) throws NCWDataSourceException, NCWUnknownQueryTypeException;

    NCWUpdateResponse doUpdate(NCWUpdateRequest request) throws NCWDataSourceException;

    NCWDataSourceConfig getDataSourceConfig();
}
