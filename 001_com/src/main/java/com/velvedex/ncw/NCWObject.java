package com.velvedex.ncw;

/**
 * An object of the data source layer that can describe its own state in a report.
 */
public interface NCWObject
{
    /**
     * The request currently carries no options.
     */
    NCWReport getReport(NCWReportRequest reportRequest);
}
