package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import java.util.Map;

/**
 * The conversions (value to label) of the fields of each data source.
 */
public interface ConversionStore
{
    /**
     * @return the map of values to labels of the field, empty if it has none.
     */
    public Map getConversionMap(String paramName, String dataSource);

    /**
     * Fetches all conversions of the data source from the server.
     */
    public void resync(ToolCommsManager commsMgr, String dataSource);
}
