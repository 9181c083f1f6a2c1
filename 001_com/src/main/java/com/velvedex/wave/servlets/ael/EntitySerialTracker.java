package com.velvedex.wave.servlets.ael;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Kept in the session: the row IDs (serials) each entity and data source key had at the last
 * poll, so the next poll can tell which rows were added and which removed.
 */
public class EntitySerialTracker implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Key to the list of row IDs from the last setEntityRowIDs call.
     */
    protected Map _rowIDs = new HashMap();

    public EntitySerialTracker()
    {
    }

    /**
     * The IDs of the last poll for the key, or null if the key has not been seen.
     */
    public synchronized List getSerialList(String key)
    {
        return (List) _rowIDs.get(key);
    }

    /**
     * The IDs in the last poll that are not in newIDs; null if the key has not been seen.
     */
    public synchronized Vector getDeletedRowIDs(String key, Vector newIDs)
    {
        // Call both diff methods before setEntityRowIDs, since neither of them updates the stored
        // list.
        List old = (List) _rowIDs.get(key);
        if (old == null)
            return null;
        Vector deleted = new Vector();
        for (int i = 0; i < old.size(); i++)
        {
            // contains is a linear search, so this costs old size times new size.
            if (!newIDs.contains(old.get(i)))
                deleted.add(old.get(i));
        }
        return deleted;
    }

    /**
     * The IDs in newIDs that were not in the last poll (all of them if the key has not been seen).
     */
    public synchronized List getAddedRowIDs(String key, List newIDs)
    {
        List old = (List) _rowIDs.get(key);
        List added = new ArrayList();
        for (int i = 0; i < newIDs.size(); i++)
        {
            // An unseen key reports every new ID as added.
            if (old == null || !old.contains(newIDs.get(i)))
                added.add(newIDs.get(i));
        }
        return added;
    }

    public synchronized void setEntityRowIDs(String key, List rowIDs)
    {
        // Stored as a copy, so later changes to the caller's list do not alter the snapshot.
        _rowIDs.put(key, new ArrayList(rowIDs));
    }
}
