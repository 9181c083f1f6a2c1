package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.datasource.NCWConnectionListener;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.wave.utility.Utility;

import java.util.List;
import java.util.Vector;

/**
 * The configuration cache of one data source. It listens to the data source's connection events
 * to resync, tells its listeners about each resync, and resyncs the other objects (such as the
 * field metadata of each connection) that were registered as resyncables.
 */
public abstract class NCWDataSourceConfig implements NCWConnectionListener, NCWObject
{
    protected NCWDataSource _dataSource = null;
    protected String _dataSourceName = null;
    /**
     * Listeners and resyncables may be added while events fire, and firing works on an array
     * snapshot of these lists.
     */
    protected List _listeners = new Vector();
    protected List _resyncables = new Vector();

    public NCWDataSource getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(NCWDataSource dataSource) throws NullPointerException
    {
        if (dataSource == null)
            throw new NullPointerException();

        _dataSource = dataSource;
        // The name is read once here and kept beside the data source.
        _dataSourceName = dataSource.getName();
    }

    public abstract void resync() throws NCWDataSourceException;

    public void addListener(NCWDataSourceConfigListener listener)
    {
        // A listener added twice is still told only once.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    /**
     * A failing listener is logged and the others are still told.
     */
    protected void fireEvent(NCWConfigChangeEvent event)
    {
        // Works on a snapshot, so listeners added while firing are told only from the next event
        // on.
        Object[] listeners = _listeners.toArray();

        for (int i = 0; i < listeners.length; i++)
        {
            try
            {
                ((NCWDataSourceConfigListener) listeners[i]).configChanged(event);
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }
        }
    }

    public void addResyncable(NCWResyncable resyncable)
    {
        // Unlike addListener there is no duplicate check, so one added twice resyncs twice.
        _resyncables.add(resyncable);
    }

    /**
     * A resyncable that fails is logged and the others are still resynced.
     */
    protected void notifyResyncables()
    {
        // Takes a snapshot as fireEvent does, so resyncables added during a resync take part only
        // from the next one.
        Object[] resyncables = _resyncables.toArray();

        for (int i = 0; i < resyncables.length; i++)
        {
            try
            {
                ((NCWResyncable) resyncables[i]).resync();
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }
        }
    }
}
