package com.velvedex.wave.utility;

/**
 * A double buffer of DataHolders: readers see the current one while the next one is filled;
 * increment makes the next one current and starts a fresh next one,
 * so a holder once current is never written again.
 */
public class DataHolderStore
{
    private DataHolder _current = new DataHolder();
    /**
     * Both start as all-zero holders.
     */
    private DataHolder _next = new DataHolder();

    public synchronized DataHolder getCurrentDataHolder()
    {
        return _current;
    }

    public synchronized DataHolder getNextDataHolder()
    {
        return _next;
    }

    /**
     * After this, getCurrentDataHolder returns what getNextDataHolder returned before. The lock
     * covers only the swap and the getters, not the holders' fields.
     */
    public synchronized void increment()
    {
        _current = _next;
        _next = new DataHolder();
    }
}
