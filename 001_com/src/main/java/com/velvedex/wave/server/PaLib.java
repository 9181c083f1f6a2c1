/*
 * Registers this process with a PA server named by system properties. It resolves the name through
 * NCOInterfaces, loads a JDBC driver, connects, and calls a notification stored procedure with the
 * PA id. Each failed step logs a message and returns false, so register returns true only when the
 * procedure call completes.
 */
package com.velvedex.wave.server;

import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.net.InetAddress;
import java.sql.SQLException;

public class PaLib
{
    private static final String USERNAME = "painform";
    private static final String PASSWORD = "<password>";

    public PaLib()
    {
    }

    /**
     * netcool.paaware must parse as an int (default 0) and netcool.paname must be set. The id is
     * checked first, so a non-numeric id fails even when no name is given.
     */
    public static boolean register()
    {
        String paname = System.getProperty("netcool.paname", null);
        int _paaware = 0;
        try
        {
            _paaware = Integer.parseInt(System.getProperty("netcool.paaware", "0"));
        }
        catch(NumberFormatException nfe)
        {
            LogFile.println("Running without PA support (bad id)");
            return false;
        }
        if(paname == null)
        {
            LogFile.println("Running without PA support (no PA specified)");
            return false;
        }
        LogFile.println("Searching for PA server " + paname);
        LogFile.println("Interfaces file is " + System.getProperty("netcool.painterfaces", "NONE"));
        Utility.debug(6, "Paaware = " + _paaware);
        String serverurl;


        // Rereads the interfaces file on every call, which replaces the shared server list before
        // the lookup.
        NCOInterfaces.initialise();
        serverurl = NCOInterfaces.lookupServerURL(paname);

        if(serverurl == null)
        {
            LogFile.println("Unable to find PA server named '" + paname + "' in interfaces");
            return false;
        }
        // If we have found a suitable PA then load the JDBC connector
        java.sql.Connection _con = null;
        try
        {
            // The driver class name comes from the property formed by Identity.getProduct plus
            // ".jdbc", defaulting to the Sybase driver. Loading it by name lets DriverManager find
            // a driver for the URL below.
            Class.forName(System.getProperty(Identity.getProduct()+".jdbc", "com.sybase.jdbc2.jdbc.SybDriver"));
        }
        catch(Exception e)
        {
            LogFile.println("Unable to load Sybase driver");
            return false;
        }

        // we have to register with the PA
        String hostname;
        // A failure to resolve the local host name is not fatal; the HOSTNAME connection property
        // is then "unknown".
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch(Exception uhe)
        {
            hostname = "unknown";
        }

        java.util.Properties props = new java.util.Properties();
        props.put("user", USERNAME);
        props.put("password", PASSWORD);
        props.put("APPLICATIONNAME", "JavaPALibInform");
        props.put("HOSTNAME", hostname);
        props.put("USE_METADATA", "false");
        props.put("LANGUAGE", "");
        try
        {
            _con = java.sql.DriverManager.getConnection(serverurl, props);
        }
        catch(Exception e)
        {
            LogFile.println("Unable to make connection to PA server " + paname);
            return false;
        }

        LogFile.println("Connection made to PA " + paname);

        String procName = "pa_PANotificationRPC(?,?)";
        // In JDBC escape syntax the leading ?= return value is parameter 1, registered below as an
        // INTEGER out parameter. The procedure's two arguments are therefore parameters 2 and 3.
        String procStmt = "{?=call " + procName + "}";
        try
        {
            java.sql.CallableStatement stmt = _con.prepareCall(procStmt);
            stmt.setInt(2, -2);
            stmt.setInt(3, _paaware); // PA id

            stmt.registerOutParameter(1, java.sql.Types.INTEGER);
            // The returned value is not read; only an SQLException makes register return false.
            stmt.execute();
            stmt.close();
            _con.close();
        }
        catch(SQLException sqle)
        {
            LogFile.println(sqle.toString());
            return false;
        }
        return true;
    }
}
