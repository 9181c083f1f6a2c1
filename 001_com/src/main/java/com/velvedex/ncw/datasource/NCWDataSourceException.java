/*
 * Checked exception carrying only a message, thrown when a data source cannot serve a request.
 */
package com.velvedex.ncw.datasource;

public class NCWDataSourceException extends Exception
{
    public NCWDataSourceException(String message)
    {
        super(message);
    }
}
