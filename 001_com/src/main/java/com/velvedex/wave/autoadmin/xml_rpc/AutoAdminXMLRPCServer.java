package com.velvedex.wave.autoadmin.xml_rpc;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcServer;

/**
 * The one XML-RPC server of the WAAPI. The admin objects register themselves
 * as handlers ("acl", "user", "view", "menu", ...) at start-up and the
 * XMLRPCHandler servlet passes each request body to execute().
 */
public class AutoAdminXMLRPCServer extends XmlRpcServer
{
    private static AutoAdminXMLRPCServer _instance = null;

    private AutoAdminXMLRPCServer()
    {
        super();
    }

    /**
     * Synchronized so that handlers registered from any thread all land on the one server.
     */
    public static synchronized AutoAdminXMLRPCServer getInstance()
    {
        if (_instance == null)
        {
            _instance = new AutoAdminXMLRPCServer();
        }
        return _instance;
    }

    /**
     * XmlRpc.setDebug is static, so this sets debugging for the XML-RPC library as a whole.
     */
    public static void setDebug(boolean debug)
    {
        XmlRpc.setDebug(debug);
    }
}
