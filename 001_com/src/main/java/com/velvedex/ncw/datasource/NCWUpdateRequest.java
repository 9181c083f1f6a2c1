package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

/**
 * A change to a data source. Update type 0 is plain SQL, 1 a journal insert.
 */
public abstract class NCWUpdateRequest
{
    /**
     * Updates go to the active connection, so the user's sessions are not needed.
     */
    public void setConnectionSessions(NCWConnectionSessions connectionSessions)
    {
    }
}
