package com.velvedex.ncw.tools.variable;

import com.velvedex.ncw.datasource.config.NCWOSConfig;

/**
 * Extracts the value of one variable from a data source's configuration.
 */
interface DSVarExtractor
{
    /**
     * @return the variable, or null when the configuration has no value for the request
     */
    public NCWVariable getValue(NCWOSConfig config, NCWVarRequest request);
}
