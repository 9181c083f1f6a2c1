package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

/**
 * XML-RPC handler "osconfig": osconfig.resync(dataSourceName) re-reads the Object Server
 * configuration cache of a data source at once, instead of waiting for the next resync cycle.
 */
public class NCWRPCOSConfigHandler
{
    private static NCWRPCOSConfigHandler _instance = null;

    private NCWRPCOSConfigHandler()
    {
    }

    public static synchronized NCWRPCOSConfigHandler getInstance()
    {
        if (_instance == null)
        {
            _instance = new NCWRPCOSConfigHandler();
            // Registered once, on the first getInstance, under "osconfig". The lock keeps the
            // handler from being added twice.
            AutoAdminXMLRPCServer.getInstance().addHandler("osconfig", _instance);
        }
        return _instance;
    }

    /**
     * @return "" once resynced; an unknown or unavailable data source gives an XML-RPC fault
     */
    public String resync(String dataSourceName) throws Exception
    {
        NCWDataSourceFactory.getInstance().getDataSource(dataSourceName).getDataSourceConfig().resync();
        // XML-RPC needs a return value, so an empty text stands for done.
        return "";
    }
}
