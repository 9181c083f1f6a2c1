package com.velvedex.ncw.datasource;

/**
 * Runs monitor box queries (query type 1). A monitor box query is SQL text like a plain query and
 * gives its rows the same way.
 */
public class NCWMonitorBoxQueryConnectionRequestWorker extends NCWSimpleSQLQueryConnectionRequestWorker
{
}
