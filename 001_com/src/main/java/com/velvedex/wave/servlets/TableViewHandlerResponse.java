package com.velvedex.wave.servlets;

/**
 * A drawn table view (or the message shown in its place) and its summary (null with a message).
 */
public class TableViewHandlerResponse
{
    protected String _responseString;
    /**
     * Null for a message; TableViewSummaryPageElement.append ignores a null summary.
     */
    protected TableViewSummary _summary;

    public TableViewHandlerResponse(String responseString, TableViewSummary summary)
    {
        _responseString = responseString;
        _summary = summary;
    }

    public String getResponseString()
    {
        return _responseString;
    }

    public TableViewSummary getSummary()
    {
        return _summary;
    }
}
