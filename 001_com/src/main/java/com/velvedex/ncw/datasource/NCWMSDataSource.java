package com.velvedex.ncw.datasource;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.datasource.assignment.NCWAssigninator;
import com.velvedex.ncw.datasource.assignment.NCWSimpleRoundRobinAssigninator;
import com.velvedex.wave.utility.Utility;

import java.util.Iterator;
import java.util.List;

/**
 * A multi server data source: a primary and backup pair for updates and unsessioned queries, and a
 * cloud of read servers. Sessioned queries are read from the read server assigned to the user's
 * connection sessions, handed out in turn; while no read server is available they go to the
 * active connection. A lost read server is passed on as READ_CONNECTION_DOWN.
 * <p>
 * When the primary is up again while the backup is active, the backup stays active for the fail
 * back resync wait (seconds), so that the primary can catch up, and then the primary takes over.
 */
public class NCWMSDataSource extends NCWSSDataSource
{
    protected NCWDataSourceReadCloud _readCloud = null;

    protected NCWAssigninator _assigninator = null;

    /**
     * Seconds. It defaults to 0 and is passed unchanged as the failing back worker's sleep time.
     */
    protected long _failBackResyncWaitTime = 0L;

    protected NCWFailingBackWorker _failingBackWorker = null;

    public void setReadCloud(NCWDataSourceReadCloud readCloud)
    {
        _readCloud = readCloud;
        // Every read server reports to this data source, so a lost one can be passed on as
        // READ_CONNECTION_DOWN.
        for (Iterator i = readCloud.getReadServerList().iterator(); i.hasNext();)
        {
            ((NCWConnection) i.next()).addConnectionListener(this);
        }

        // Each read cloud gets a fresh round robin assigninator.
        NCWAssigninator assigninator = new NCWSimpleRoundRobinAssigninator();
        try
        {
            assigninator.setProvider(readCloud);
        }
        catch (NCWDataSourceException DSEx)
        {
            // A provider that setProvider refuses becomes an IllegalArgumentException, and
            // _assigninator keeps its previous value.
            throw new IllegalArgumentException(DSEx.getMessage());
        }
        _assigninator = assigninator;
    }

    public long getFailBackResyncWaitTime()
    {
        return _failBackResyncWaitTime;
    }

    public void setFailBackResyncWaitTime(long failBackResyncWaitTime)
    {
        _failBackResyncWaitTime = failBackResyncWaitTime;
    }

    public void bringUp()
    {
        // setReadCloud must have been called first. Primary and backup are brought up before the
        // read servers.
        super.bringUp();
        for (Iterator i = _readCloud.getReadServerList().iterator(); i.hasNext();)
        {
            ((NCWConnection) i.next()).bringUp();
        }
    }

    protected NCWDataSource getQueryConnection(NCWQueryRequest request) throws NCWDataSourceException
    {
        // Only sessioned requests that carry sessions go to a read server. The session is looked
        // up by this data source's name, and the active connection is handed over as well.
        if (request.isSessioned() && request.getConnectionSessions() != null)
        {
            try
            {
                return _assigninator.getConnection(request.getConnectionSessions().getConnectionSession(getName()),
                        _activeConnection);
            }
            catch (NCWDataSourceException DSEx)
            {
                // When no read server can be assigned, the query falls through to the active
                // connection instead of failing.
                Utility.monitor(1, "Data source " + getName() + ": no read server, reading from the active connection. "
                        + DSEx.getMessage());
            }
        }
        return super.getQueryConnection(request);
    }

    public void connectionEvent(NCWConnectionEvent connectionEvent)
    {
        // Read server events never change the active connection. Only their CONNECTION_DOWN is
        // passed on, as READ_CONNECTION_DOWN with this data source as the source.
        if (_readCloud != null && _readCloud.getReadServerList().contains(connectionEvent.getSource()))
        {
            if (connectionEvent.getType() == NCWConnectionEvent.CONNECTION_DOWN)
            {
                fireConnectionEvent(new NCWConnectionEvent(this, NCWConnectionEvent.READ_CONNECTION_DOWN));
            }
            return;
        }
        super.connectionEvent(connectionEvent);
    }

    /**
     * Starts the wait after which the primary takes over again (FAILBACK_COMPLETED).
     */
    protected boolean startFailBack()
    {
        // Only one wait runs at a time. A pending one is stopped, so a primary that comes up again
        // restarts the full wait.
        if (_failingBackWorker != null)
        {
            _failingBackWorker.stop();
        }
        _failingBackWorker = new NCWFailingBackWorker();
        _failingBackWorker.setSleepTime(getFailBackResyncWaitTime());
        // The worker's FAILBACK_COMPLETED reaches connectionEvent here, which then makes the
        // primary active.
        _failingBackWorker.addConnectionListener(this);
        _failingBackWorker.start();
        // False keeps the backup active for now.
        return false;
    }

    public NCWReport getReport(NCWReportRequest reportRequest)
    {
        NCWReport report = super.getReport(reportRequest);
        Nova content = report.getContent();

        content.setProperty("Fail back resync wait (secs)", new Long(getFailBackResyncWaitTime()));
        // Read servers are reported after everything the single server report holds.
        List readServers = _readCloud.getReadServerList();
        for (Iterator i = readServers.iterator(); i.hasNext();)
        {
            addConnectionReport(content, "Read ObjectServer", (NCWConnection) i.next(), reportRequest);
        }
        return report;
    }
}
