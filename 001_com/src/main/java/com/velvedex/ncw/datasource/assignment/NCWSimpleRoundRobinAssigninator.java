package com.velvedex.ncw.datasource.assignment;

import com.velvedex.ncw.datasource.NCWConnection;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An Assigninator that hands out read servers in round robin order.
 * A user keeps the assigned read server while it is available;
 * otherwise the user is moved to the next available server.
 */
public class NCWSimpleRoundRobinAssigninator
        implements NCWAssigninator
{
    /**
     * Hands out read servers in turn; it is given the same list the server map is built from.
     */
    public NCWRobinator nCWRobinator = new NCWRobinator();

    protected List dataSources = null;
    /**
     * Maps each read server's key to its data source so that availability and reassignment lookups
     * need no list scan.
     */
    protected Map _serverMap = new HashMap();

    protected Map getServerMap()
    {
        return _serverMap;
    }

    /**
     * Makes sure that the datasources are set up.
     */
    public void setProvider(NCWAssigninatorProvider nCWAssigninatorProvider)
            throws NCWDataSourceException
    {
        if (nCWAssigninatorProvider == null)
        {
            throw new NCWDataSourceException("NCWSimpleRoundRobinAssigninator" +
                                             ".setProvider(): NCWAssigninatorProvider is not available");
        }

        // The provider must be non-null; the list it returns feeds both the robinator and the key
        // map, so they stay in step.
        this.dataSources =
                nCWAssigninatorProvider.getReadServerList();

        // now init the NCWRobinator
        nCWRobinator.setReadServerList(this.dataSources);

        this.addServersToMap(this.dataSources);
    }

    /**
     * Add the server into the server map. This is for quick lookups later.
     */
    protected void addServersToMap(List serversList)
    {
        // Any failure while building the map is only logged; entries added before the failure stay
        // and the rest are missing, so later lookups for them find nothing.
        try
        {
            Iterator iter = serversList.iterator();
            NCWDataSource nCWDataSource = null;
            String key = null;
            while (iter.hasNext())
            {
                nCWDataSource =
                        (NCWDataSource) iter.next();
                // Each list element must be both an NCWDataSource and an NCWConnection, or the
                // cast fails and ends the loop.
                key = ( (NCWConnection) nCWDataSource).getKey();

                this.getServerMap().put(key, nCWDataSource);
            }
        }
        catch (Throwable Th)
        {
            Utility.printStackTrace(Th);
        }
    }

    /**
     * Keeps a user on the read server already assigned while it is available; otherwise a new
     * server is chosen and stored in the session.
     */
    public NCWDataSource getConnection(NCWConnectionSession nCWConnectionSession,
            NCWConnection nCWConnection)
            throws NCWDataSourceException
    {
        NCWConnectionAddress connectionAddress = nCWConnectionSession.getConnectionAddress();

        // First request from this session: there is no address yet, so a server is assigned now.
        if (connectionAddress == null)
        {
            Utility.monitor(2, "NCWSimpleRoundRobinAssigninator" +
                            ":User is not currently assigned");

            return getNextConnection(nCWConnectionSession, nCWConnection);
        }

        else
        {
            //check if the address is available if it is , then use it
            //else assign a new one
            String key =
                    ( (NCWMSDConnectionAddress) connectionAddress).getReadServerKey();
            // The stored address is cast to NCWMSDConnectionAddress; a session holding any other
            // address type fails with ClassCastException.
            NCWDataSource nCWDataSource = null;
            // A read key that was never added to the server map makes connectionAvailable() throw
            // NullPointerException.
            if (this.connectionAvailable(key))
            {
                nCWDataSource =
                        (NCWDataSource) getServerMap().get(key);
            }

            // we need to go get another one, because the user is currently
            // assigned to a dead server.
            else
            {
                Utility.monitor(2, "NCWSimpleRoundRobinAssigninator" +
                                ":User's current read connection is no-longer available");

                nCWDataSource = getNextConnection(nCWConnectionSession, nCWConnection);
            }

            return nCWDataSource;
        }
    }

    protected boolean connectionAvailable(String key)
    {
        NCWConnection nCWConnection =
                (NCWConnection) this.getServerMap().get(key);
        // The key must be present in the map, or the lookup returns null and this call throws.
        return nCWConnection.isInAvailable();
    }

    /**
     * Get the next active connectin. Everytime
     * we do this we assume the users current key has
     * been invalidated.
     */
    private NCWDataSource getNextConnection(NCWConnectionSession nCWConnectionSession,
            NCWConnection nCWConnection)
            throws NCWDataSourceException
    {

        Utility.monitor(1, "NCWSimpleRoundRobinAssigninator" +
                        ": trying to get a server address for the user ... ");

        // The robinator picks the next server; the result is cast to NCWConnection below, so it
        // must not be null.
        NCWDataSource nCWDataSource = (NCWDataSource) this.nCWRobinator.getNextAvailableServer();

        Utility.monitor(1, "NCWSimpleRoundRobinAssigninator" +
                        ": next data source is : " + ( (NCWConnection) nCWDataSource).getKey());

        // The new address pairs the chosen read server with the caller's connection as write
        // server, replacing whatever address the session held.
        NCWConnectionAddress nCWConnectionAddress = new NCWMSDConnectionAddress();
        ( (NCWMSDConnectionAddress) nCWConnectionAddress).setReadServerKey( ( (NCWConnection)
                nCWDataSource).getKey());
        ( (NCWMSDConnectionAddress) nCWConnectionAddress).setWriteServerKey(nCWConnection.getKey());
        nCWConnectionSession.setConnectionAddress(nCWConnectionAddress);
        Utility.monitor(1, "NCWSimpleRoundRobinAssigninator" + ": assigning user to : " +
                        nCWConnectionSession.getConnectionAddress().getKey());
        return nCWDataSource;
    }

}
