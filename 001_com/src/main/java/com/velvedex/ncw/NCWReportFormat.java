package com.velvedex.ncw;

/**
 * Turns a report into text.
 */
public interface NCWReportFormat
{
    /**
     * The report supplies only its Nova content; the layout is up to the format.
     */
    String format(NCWReport report);
}
