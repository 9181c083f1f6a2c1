package com.velvedex.ncw.tools.variable;

import java.util.List;

/**
 * A source of tool variables on the server (not the applet's store of the
 * same name): answers the value of a variable for a user and data source.
 */
interface VariableStore
{
    /**
     * @return the variable, or null when this store does not know it
     */
    public NCWVariable getVariable(NCWVarRequest request);

    /**
     * @return the names (Strings) of the variables this store knows
     */
    public List getVariableNames();
}
