package com.velvedex.ncw;

/**
 * Asks an NCWObject for its report.
 */
public class NCWReportRequest
{
    /**
     * Holds no options, so every request asks for the same report.
     */
    public NCWReportRequest()
    {
    }
}
