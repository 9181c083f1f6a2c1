/*
 * Base class for handlers that register with the XML-RPC server under the name each subclass
 * returns.
 */
package com.velvedex.ncw.waapi;

import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

public abstract class WAAPIHandler {

  public static void registerHandler(WAAPIHandler handler) {
    AutoAdminXMLRPCServer.getInstance().addHandler(handler.getHandlerName(), handler);
  }

  public abstract String getHandlerName();

}
