package com.velvedex.ncw.datasource;

/**
 * Thrown for a query whose type the data source cannot run.
 */
public class NCWUnknownQueryTypeException extends NCWDataSourceException
{
    /**
     * This extends NCWDataSourceException, so handlers of that type catch it too.
     */
    public NCWUnknownQueryTypeException(String message)
    {
        super(message);
    }
}
