package com.velvedex.ncw.tools.variable;

/**
 * A request for the value of one variable, for a user on a data source.
 */
public class NCWVarRequest
{
    private String _varName;
    private String _dsName;
    private String _username;

    /**
     * Nothing is checked here; StaticVariableStore treats a null username as giving no value.
     */
    public NCWVarRequest(String varName, String dsName, String username)
    {
        _varName = varName;
        _dsName = dsName;
        _username = username;
    }

    public String getVarName()
    {
        return _varName;
    }

    public String getDSName()
    {
        return _dsName;
    }

    public String getUsername()
    {
        return _username;
    }
}
