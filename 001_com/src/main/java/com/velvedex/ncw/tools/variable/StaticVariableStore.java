package com.velvedex.ncw.tools.variable;

import java.util.Arrays;
import java.util.List;

/**
 * The variables that need no data source: "username", the name of the
 * requesting user.
 */
class StaticVariableStore implements VariableStore
{
    private static final String VAR_USERNAME = "username";

    public NCWVariable getVariable(NCWVarRequest request)
    {
        // A request with no username gets null, the same as an unknown variable name.
        if (VAR_USERNAME.equals(request.getVarName()) && request.getUsername() != null)
        {
            return new NCWVariable(VAR_USERNAME, request.getUsername());
        }
        return null;
    }

    public List getVariableNames()
    {
        // Each call builds a new fixed-size list.
        return Arrays.asList(new String[] {VAR_USERNAME});
    }
}
