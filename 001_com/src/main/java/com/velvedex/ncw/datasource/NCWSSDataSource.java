package com.velvedex.ncw.datasource;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.cache.NCWResultsCache;
import com.velvedex.ncw.datasource.cache.NCWResultsCacheException;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfig;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.utility.NCWSimpleKey;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A single server data source: a primary ObjectServer and an optional backup of it. Requests go to
 * the active one, which is the primary while it is up. When the active connection goes down the
 * backup takes over if it is up, and the primary takes over again when it is back.
 * <p>
 * The data source listens to its connections and passes on their state changes as events with
 * itself as the source (CONNECTION_UP when a connection becomes the active one, CONNECTION_DOWN
 * when the active one is lost) to its results cache, its config and any other listener.
 * Plain SQL queries whose result options allow it are answered from the results cache while it is
 * enabled.
 */
public class NCWSSDataSource implements NCWRelationalDataSource, NCWConnectionEventDispatcher, NCWConnectionListener
{
    protected String _name = null;

    protected boolean _enabled = true;

    protected NCWConnection _primaryConnection = null;

    protected NCWConnection _failoverConnection = null;

    protected volatile NCWConnection _activeConnection = null;
    /** true from the active connection's CONNECTION_UP (its workers are ready) to its CONNECTION_DOWN */
    private volatile boolean _up = false;

    protected final Object _stateMutex = new Object();

    protected NCWResultsCache _resultsCache = new NCWResultsCache();

    protected NCWOSConfig _config = null;

    protected Set _connectionListeners = new CopyOnWriteArraySet();

    public NCWSSDataSource()
    {
        _resultsCache.setDataSource(this);
        addConnectionListener(_resultsCache);
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public NCWResultsCache getResultsCache()
    {
        return _resultsCache;
    }

    /**
     * The ObjectServer config of this data source, shared by all its connections. It is created on
     * first use, once the name is set.
     */
    public synchronized NCWDataSourceConfig getDataSourceConfig()
    {
        if (_config == null)
        {
            _config = new NCWOSConfig();
            _config.setDataSource(this);
            addConnectionListener(_config);
        }
        return _config;
    }

    public void setPrimaryConnection(NCWConnection connection)
    {
        _primaryConnection = connection;
        _activeConnection = connection;
        connection.addConnectionListener(this);
    }

    public void setFailoverConnection(NCWConnection connection)
    {
        _failoverConnection = connection;
        connection.addConnectionListener(this);
    }

    public void bringUp()
    {
        _primaryConnection.bringUp();
        if (_failoverConnection != null)
        {
            _failoverConnection.bringUp();
        }
    }

    public boolean isInAvailable()
    {
        NCWConnection connection = _activeConnection;
        return _up && connection != null && connection.isInAvailable();
    }

    /**
     * @return the connection a query is run on
     * @throws NCWDataSourceException if the data source is not available
     */
    protected NCWDataSource getQueryConnection(NCWQueryRequest request) throws NCWDataSourceException
    {
        return getWriteConnection();
    }

    /**
     * @return the active connection
     * @throws NCWDataSourceException if it is not available
     */
    protected NCWConnection getWriteConnection() throws NCWDataSourceException
    {
        NCWConnection connection = _activeConnection;
        if (connection == null || !connection.isInAvailable())
        {
            throw new NCWDataSourceException("Data source " + getName() + " is not available.");
        }
        return connection;
    }

    public NCWResult doQuery(NCWQueryRequest request) throws NCWDataSourceException, NCWUnknownQueryTypeException
    {
        int queryType = request.getQueryType();
        if (queryType != 0 && queryType != 1)
        {
            throw new NCWUnknownQueryTypeException("Query type " + queryType + " is unknown to data source " + getName());
        }

        NCWSimpleKey cacheKey = null;
        if (queryType == 0 && request.getResultOptions().isCachable() && getResultsCache().isEnabled())
        {
            cacheKey = new NCWSimpleKey(((NCWSimpleSQLQueryRequest) request).getSQL());
            try
            {
                NCWResult cachedResult = getResultsCache().getResults(cacheKey);
                if (cachedResult != null)
                {
                    return cachedResult;
                }
            }
            catch (NCWResultsCacheException RCEx)
            {
                cacheKey = null;
            }
        }

        NCWResult result = getQueryConnection(request).doQuery(request);

        if (cacheKey != null && result != null && result.getStatus() == 0)
        {
            try
            {
                getResultsCache().storeResults(cacheKey, result);
            }
            catch (NCWResultsCacheException RCEx)
            {
                Utility.printStackTrace(RCEx);
            }
        }
        return result;
    }

    public NCWUpdateResponse doUpdate(NCWUpdateRequest request) throws NCWDataSourceException
    {
        return getWriteConnection().doUpdate(request);
    }

    /**
     * Follows the state of the connections; see the class comment.
     */
    public void connectionEvent(NCWConnectionEvent connectionEvent)
    {
        NCWObject source = connectionEvent.getSource();
        int type = connectionEvent.getType();
        List events = new ArrayList();

        synchronized (_stateMutex)
        {
            if (type == NCWConnectionEvent.CONNECTION_UP)
            {
                if (source == _activeConnection)
                {
                    events.add(new Integer(NCWConnectionEvent.CONNECTION_UP));
                }
                else if (source == _primaryConnection)
                {
                    if (startFailBack())
                    {
                        _activeConnection = _primaryConnection;
                        events.add(new Integer(NCWConnectionEvent.CONNECTION_UP));
                    }
                }
                else if (source == _failoverConnection && !_activeConnection.isInAvailable())
                {
                    _activeConnection = _failoverConnection;
                    events.add(new Integer(NCWConnectionEvent.CONNECTION_UP));
                }
            }
            else if (type == NCWConnectionEvent.CONNECTION_DOWN && source == _activeConnection)
            {
                events.add(new Integer(NCWConnectionEvent.CONNECTION_DOWN));
                NCWConnection other = (source == _primaryConnection) ? _failoverConnection : _primaryConnection;
                if (other != null && other.isInAvailable())
                {
                    _activeConnection = other;
                    events.add(new Integer(NCWConnectionEvent.CONNECTION_UP));
                }
            }
            else if (type == NCWConnectionEvent.FAILBACK_COMPLETED && _activeConnection != _primaryConnection
                    && _primaryConnection.isInAvailable())
            {
                _activeConnection = _primaryConnection;
                events.add(new Integer(NCWConnectionEvent.CONNECTION_UP));
            }
            if (!events.isEmpty())
            {
                _up = ((Integer) events.get(events.size() - 1)).intValue() == NCWConnectionEvent.CONNECTION_UP;
            }
        }

        for (Iterator i = events.iterator(); i.hasNext();)
        {
            int eventType = ((Integer) i.next()).intValue();
            Utility.monitor(1, "Data source " + getName() + ": " + NCWConnectionEvent.getEventDesc(eventType)
                    + " (" + _activeConnection.getKey() + ")");
            fireConnectionEvent(new NCWConnectionEvent(this, eventType));
        }
    }

    /**
     * Called when the primary is up again while the backup is active.
     *
     * @return true to make the primary active at once
     */
    protected boolean startFailBack()
    {
        return true;
    }

    protected void fireConnectionEvent(NCWConnectionEvent connectionEvent)
    {
        for (Iterator i = _connectionListeners.iterator(); i.hasNext();)
        {
            ((NCWConnectionListener) i.next()).connectionEvent(connectionEvent);
        }
    }

    public void addConnectionListener(NCWConnectionListener listener)
    {
        _connectionListeners.add(listener);
    }

    public NCWFieldDes getFieldDescriptor(NCWFieldAddress address) throws NullPointerException, IllegalArgumentException
    {
        return _activeConnection.getFieldDescriptor(address);
    }

    public NCWFieldDes[] getFieldDescriptors(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException
    {
        return _activeConnection.getFieldDescriptors(tableRef);
    }

    public boolean fieldExists(NCWFieldAddress address)
    {
        return _activeConnection.fieldExists(address);
    }

    public String[] getFieldNames(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException,
            NCWDataSourceException
    {
        return _activeConnection.getFieldNames(tableRef);
    }

    public NCWReport getReport(NCWReportRequest reportRequest)
    {
        NCWSimpleReport report = new NCWSimpleReport();
        Nova content = new Nova("DataSource " + getName());

        content.setProperty("Name", "" + getName());
        content.setProperty("Enabled", isEnabled() ? "true" : "false");
        content.setProperty("Is available", isInAvailable() ? "true" : "false");
        content.setProperty("Active ObjectServer", _activeConnection == null ? "" : _activeConnection.getName());

        addConnectionReport(content, "Primary ObjectServer", _primaryConnection, reportRequest);
        addConnectionReport(content, "Backup ObjectServer", _failoverConnection, reportRequest);
        content.addNova(getDataSourceConfig().getReport(reportRequest).getContent());
        content.addNova(getResultsCache().getReport(reportRequest).getContent());

        report.setContent(content);
        return report;
    }

    protected void addConnectionReport(Nova content, String role, NCWConnection connection, NCWReportRequest reportRequest)
    {
        if (connection != null)
        {
            Nova roleNova = new Nova(role);
            roleNova.addNova(connection.getReport(reportRequest).getContent());
            content.addNova(roleNova);
        }
    }
}
