// Stand-in for the event database's JDBC driver (Sybase jConnect): the interface of the socket
// factory named by the SYBSOCKET_FACTORY connection property.
package com.sybase.jdbcx;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public interface SybSocketFactory
{
    /**
     * Returns a socket connected to host:port, set up from the connection properties.
     */
    Socket createSocket(String host, int port, Properties props) throws IOException, UnknownHostException;
}
