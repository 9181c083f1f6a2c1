package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;

/**
 * The user's menus of each data source.
 */
public interface MenuStore
{
    /**
     * Throws MenuNotFoundException rather than returning null when the store holds no such menu.
     */
    public Nova getMenu(String menuName, String dataSource) throws MenuNotFoundException;

    /**
     * Fetches the user's menus, and the tools they name, from the server.
     */
    public void resync(ToolCommsManager commsMgr, String dataSource);
}
