package com.velvedex.ncw.tools.variable;

import com.velvedex.ncw.datasource.config.NCWDataSourceConfigException;
import com.velvedex.ncw.datasource.config.NCWOSConfig;

/**
 * The "uid" variable: the id of the requesting user in the data source's users table.
 */
class DSUIDExtractor implements DSVarExtractor
{
    public NCWVariable getValue(NCWOSConfig config, NCWVarRequest request)
    {
        try
        {
            // The id goes out as its decimal string, so 42 becomes "42", under the requested
            // variable name.
            int uid = config.getUsers().getUser(request.getUsername()).getId();
            return new NCWVariable(request.getVarName(), String.valueOf(uid));
        }
        catch (NCWDataSourceConfigException e)
        {
            // the user is not known to the data source
            return null;
        }
    }
}
