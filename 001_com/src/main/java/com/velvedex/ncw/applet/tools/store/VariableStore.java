package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;

/**
 * The applet's copy of the tool variables of each data source (not the server's
 * com.velvedex.ncw.tools.variable.VariableStore).
 */
public interface VariableStore
{
    /**
     * @return the value of the variable, or null if it is not known.
     */
    public String getVar(String var, String dataSource);

    /**
     * Fetches all variables of the data source from the server.
     */
    public void resync(ToolCommsManager commsMgr, String dataSource);
}
