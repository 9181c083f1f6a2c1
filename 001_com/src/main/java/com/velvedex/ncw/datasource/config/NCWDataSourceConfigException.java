package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSourceException;

/**
 * Thrown when a cached configuration item (user, group, color, property...) is unknown or
 * invalid.
 */
public class NCWDataSourceConfigException extends NCWDataSourceException
{
    /**
     * This subclasses NCWDataSourceException, so handlers of that type catch it as well.
     */
    public NCWDataSourceConfigException(String message)
    {
        super(message);
    }
}
