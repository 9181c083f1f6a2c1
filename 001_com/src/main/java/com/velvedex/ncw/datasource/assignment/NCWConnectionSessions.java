package com.velvedex.ncw.datasource.assignment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A user's sessions with the data sources, by data source name. One is kept in each HTTP session
 * (attribute "datasource.connectionsessions").
 */
public class NCWConnectionSessions implements Serializable
{
    protected Map _sessions = new HashMap();

    /**
     * @return the session with the named data source, created on first use
     */
    public synchronized NCWConnectionSession getConnectionSession(String dataSourceName)
    {
        // Lookup and insert run under one lock, so two requests of one HTTP session never create
        // two sessions for the same data source.
        NCWConnectionSession session = (NCWConnectionSession) _sessions.get(dataSourceName);
        if (session == null)
        {
            session = new NCWConnectionSession();
            _sessions.put(dataSourceName, session);
        }
        return session;
    }
}
