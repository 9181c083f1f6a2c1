package com.velvedex.ncw.datasource;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfig;
import com.velvedex.ncw.datasource.db.NCWDatabaseMetaData;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;
import com.velvedex.ncw.utility.BringUpException;
import com.velvedex.ncw.utility.NCWBringUpWorker;
import com.velvedex.ncw.utility.NCWBringUpable;
import com.velvedex.ncw.utility.NCWPollable;
import com.velvedex.ncw.utility.NCWPoller;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.utility.Utility;
import com.sybase.jdbc3.jdbc.SybDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class NCWConnection extends NCWSimpleOSConnection implements NCWRelationalDataSource, NCWConnectionEventDispatcher, NCWObject,
        NCWDBMetaDataProvider, NCWPollable, NCWBringUpable {
    public static final int UNAVAILABLE = -101;

    public static final int CONNECTING = -102;

    public static final int AVAILABLE = -103;

    public static final int SHUTTINGDOWN = -104;

    protected int _state = UNAVAILABLE;

    protected String _heartBeatQueryString = null;

    protected NCWPoller _poller = null;

    protected DatabaseMetaData _databaseMetaData = null;

    protected long _pollTime = 0L;

    protected long _lastAccessTime = 0L;

    protected int _backoffMultiplier = 0;

    protected long _heartBeatTime = 0L;

    protected Set _connectionListeners = null;

    private static final String OS_MAJ_VERSION_SQL_QUERY = "get prop ServerMajorRel;";

    private static final String OS_MIN_VERSION_SQL_QUERY = "get prop ServerMinorRel;";

    protected String _versionInfo = "N/A";

    protected boolean _isConnecting = true;

    protected boolean _enabled = true;

    protected Object _connectionMutex = new Object();

    private NCWDataSourceConfig _ncwDataSourceConfig;

    /**
     * High level meta info about the nature of the connection.
     */
    protected NCWDatabaseMetaData databaseMetaData;

    protected NCWConnectionMetaDataWorker connectionMetaDataWorker;

    public NCWConnection(NCWDataSourceConfig config) {
        super();

        _ncwDataSourceConfig = config;

        // Metadata must exist before the listener set and poller are created; the metadata worker
        // is registered with the config as resyncable.
        generateMetaData();

        setConnectionListeners(new HashSet());

        // The major version query doubles as the heartbeat, since it is cheap and needs no table.
        setHeartBeatQueryString(OS_MAJ_VERSION_SQL_QUERY);
        initPoller();
    }

    /**
     * Creates the meta data objects and registers the meta data worker as resyncable with the config.
     */
    private void generateMetaData() {
        this.databaseMetaData = new NCWDatabaseMetaData();
        this.connectionMetaDataWorker = new NCWConnectionMetaDataWorker();
        _ncwDataSourceConfig.addResyncable(connectionMetaDataWorker);
        this.databaseMetaData.setNCWConnection(this);
        this.connectionMetaDataWorker.setDatabaseMetaData(databaseMetaData);
        this.setConnectionMetaDataWorker(connectionMetaDataWorker);
    }

    protected Object getConnectionMutex() {
        return _connectionMutex;
    }

    protected void setConnectionMutex(Object connectionMutex) {
        _connectionMutex = connectionMutex;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Poll is called by the NCWPoller.  It runs in the context of the noitfier thread so any work done here should be
     * totally non-blocking.
     */
    public void poll() {
        // Runs on the poller thread, so it only sends a heartbeat when the connection is up and
        // nothing has touched it within the last heartbeat period; normal traffic keeps postponing
        // the heartbeat.
        if (isInAvailable()) {
            if (!connectionIsKnownToBeAlive()) { // only go heartbeat if recent comm hasn't happened
                doHeartBeatConnection();
            }
        }
    }

    protected void initWorkers() {
        super.initWorkers();

    }

    //== BRINGUP 
    public void doBringUp() throws BringUpException {
        try {
            // The order matters. The connect loop blocks until a connection exists and clears the
            // connecting flag. Only after that do isInAvailable and doQuery work, which
            // loadVersionInfo needs. The poller starts last, in doConnectionUp.
            doConnectingToObjectServer();
        } catch (InterruptedException ie) {
            // An interrupt during the reconnect sleeps ends the bring-up without a connection, and
            // no CONNECTION_UP event is fired.
            throw new BringUpException("Bring up interrupted", ie);
        }

        initWorkers();
        cacheMetaDataResults();
        loadVersionInfo();
        doConnectionUp();

    }

    /**
     * this is called when the connection is established to the objectserver so that
     * the connection can do its thing to set up relevant caching info and go
     * tellng the VC (and whoever cares) that the connection is now open.
     */
    protected void doConnectionUp() {
        NCWConnectionEvent event = null;
        // The heartbeat time is kept in seconds and the poller takes milliseconds, so 10 becomes
        // 10000. The interval is set before the poller starts so the first cycle uses it.
        getPoller().setSleepTime(getHeartBeatTime() * 1000L);

        // start poll thread.
        getPoller().start();
        event = new NCWConnectionEvent(this, NCWConnectionEvent.CONNECTION_UP);
        fireConnectionEvent(event);
    }

    public DatabaseMetaData getMetaData() {
        return getConnectionMetaDataWorker().getMetaData();

    }

    /**
     * initialize the connections various poll property combinations.  Every connection must have its own
     * poller.
     * normal -> poll at regular intervals when connection is known to be alive.
     */
    protected void initPoller() {
        NCWPoller poller = new NCWPoller();
        poller.setPollable(this);
        setPoller(poller);
    }

    /**
     * the time in seconds to wait before the next poll
     */
    public long getHeartBeatTime() {
        return _heartBeatTime;
    }

    public void setHeartBeatTime(long newHeartBeatTime) {
        // Values below 10 are raised to 10, so 0 or a negative value gives 10 and 30 stays 30.
        // This also sets the floor for the poller interval in doConnectionUp.
        if (newHeartBeatTime < 10)
            _heartBeatTime = 10;
        else
            _heartBeatTime = newHeartBeatTime;

    }

    protected String getHeartBeatQueryString() {
        return _heartBeatQueryString;
    }

    protected void setHeartBeatQueryString(String newHeartBeatQueryString) {
        _heartBeatQueryString = newHeartBeatQueryString;
    }

    protected void doHeartBeatConnection() {
        NCWSimpleSQLQueryRequest queryRequest = null;

        if (!isInConnecting()) {
            queryRequest = new NCWSimpleSQLQueryRequest(getHeartBeatQueryString());
            try {
                doQuery(queryRequest);
            } catch (Exception Ex) {
                Utility.printStackTrace(Ex);
            }

        }
    }

    protected void fireConnectionEvent(NCWConnectionEvent connectionEvent) {
        // Listeners are called on the firing thread in set order. Adding or removing a listener
        // from inside a callback breaks this HashSet iteration.
        Iterator iterator = getConnectionListeners().iterator();
        NCWConnectionListener listener = null;
        while (iterator.hasNext()) {
            listener = (NCWConnectionListener) iterator.next();
            listener.connectionEvent(connectionEvent);
        }
    }

    /**
     * the time in seconds to wait before the first try to reconnect.
     */
    public long getPollTime() {
        return _pollTime;
    }

    public void setPollTime(long newPollTime) {
        _pollTime = newPollTime;
    }

    public void setCredentials(NCWDataSourceCredentials credentials) {
        super.setCredentials(credentials);
    }

    public NCWDataSourceCredentials getCredentials() {
        return super.getCredentials();
    }

    /**
     * Handle an sql exception; delegates to the superclass.
     */
    protected void handleSQLException(SQLException SQLEx) {
        super.handleSQLException(SQLEx);
    }

    protected Connection getConnection(String serverUrl, Properties props, String className) throws InterruptedException {
        Connection connection = null;

        try {
            // ensure the db driver exists
            Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            Utility.printStackTrace(cnfe);
        }
        connection = tryToGetconnection(serverUrl, props);

        return connection;
    }

    public void setOSDefinition(NCWOSDefinition definition) throws NullPointerException {

        super.setOSDefinition(definition);
    }

    public NCWOSDefinition getOSDefinition() {
        return super.getOSDefinition();
    }

    public String getKey() {
        return getConnectionUrl();
    }

    /**
     * this method returns true if an connection exists to this OS and a lengthy operation such as doQuery can be completed.  Any method that calls
     * isInAvailable() should also synchronize on getConnection().
     */
    public synchronized boolean isInAvailable() {
        if ((!isInConnecting()) && (getConnection() != null)) {
            return true;
        }
        return false;
    }

    /**
     * connectionMutex should be used to synch the method that calls this method because connection access issues are important 
     * when checking if the connection is in an available state.
     */
    public synchronized boolean isInConnecting() {
        return _isConnecting;
    }

    protected NCWUpdateResponse handleSimpleSQLUpdate(NCWUpdateRequest request) {
        NCWUpdateResponse response = new NCWUpdateResponse();
        String updateString = ((NCWSimpleSQLUpdateRequest) request).getSQL();

        try {
            // Updates run under the connection mutex taken in doUpdate. Status 0 means success,
            // and the failure handler sets 1.
            getSQLUpdateConnectionRequestWorker().doUpdate(updateString);
            setLastAccessTime(getTime());
            response.setStatus(0);
        } catch (SQLException SQLEx) {
            logExceptionDiagnostic(1, SQLEx, "(SQLException)", updateString);
            handleUpdateRequestFailure(SQLEx, response);
        }
        return response;
    }

    public NCWUpdateResponse doUpdate(NCWUpdateRequest updateRequest) throws NCWDataSourceException {
        NCWUpdateResponse response = null;
        synchronized (getConnectionMutex()) {
            response = handleSimpleSQLUpdate(updateRequest);
        }
        return response;
    }

    /**
     * 
     * gets a connection based on the string state in the credentials
     */
    protected synchronized Connection doGetConnection(String serverUrl, Properties props) throws SQLException {
        Connection connection = null;
        
        // This sets the login timeout on the DriverManager, which is global to the JVM, although
        // the connection itself is opened through the driver instance below.
        DriverManager.setLoginTimeout( getConnectionTimeout() );

        // load the driver class directly and connect through it rather than through the DriverManager
        Driver dbDriver = null;
        Class klass = null;
        try {
            klass = Class.forName(getDriverName());

            dbDriver = (Driver) klass.newInstance();
            ((SybDriver) dbDriver).setVersion(0);
        } catch (ClassNotFoundException cnfe) {
            Utility.printStackTrace(cnfe);
        } catch (InstantiationException ie) {
            Utility.printStackTrace(ie);
        } catch (IllegalAccessException iae) {
            Utility.printStackTrace(iae);
        }
        // Returns whatever the driver returns, which can be null. Callers treat null as a failed
        // attempt.
        connection = dbDriver.connect(serverUrl, props);

        return connection;
    }

    /**
     * this method should only be used to get a connection which MAY return null           
     * if a connection cannot be established based on the credentials.
     * Calling this method with credentials other than the connectionCredentials
     * could result in connection failures which would cause a reconnection        
     * attempt.
     * @param credentials the credentials used to get the connection.
     * @return the JDBC connection
     */
    protected Connection getConnectionAsUser(NCWDataSourceCredentials credentials) {
        Properties props = getOSConnectionProperties(credentials);
        String serverUrl = getConnectionUrl();
        Connection connection = null;
        try {
            connection = doGetConnection(serverUrl, props);
        } catch (SQLException SQLEx) {
            // On failure the exception goes to the connecting handler and null is returned, which
            // authenticate reads as not authenticated.
            handleConnectingException(SQLEx);
        }

        return connection;
    }

    protected void spamTheDevWithANastyMessage() {
        try {
            throw new Exception("This is a DODGY HACK PLEASE DONT USE THIS METHOD");
        } catch (Exception Ex) {
            return;
        }
    }

    public NCWResult doQuery(NCWQueryRequest query) throws NCWDataSourceException, NCWUnknownQueryTypeException {
        NCWResult result = null;
        int queryType = query.getQueryType();

        // Only query types 0 (plain SQL) and 1 (monitor box) are handled; any other type returns
        // null without an exception.
        switch (queryType) {
        case 0:
            result = handleSimpleSQLQuery(query);
            break;
        case 1:
            result = handleMonitorBoxSQLQuery(query);
            break;
        }

        return result;
    }

    protected NCWResult handleSimpleSQLQuery(NCWQueryRequest request) throws NCWDataSourceException {
        NCWResult result = null;
        try {
            // The query and the last access update happen under the connection mutex, so the
            // heartbeat check sees the time of the last successful query.
            synchronized (getConnectionMutex()) {
                result = getSQLQueryConnectionRequestWorker().doQuery(request);
                setLastAccessTime(getTime());
            }
        } catch (SQLException SQLEx) {
            logExceptionDiagnostic(1, SQLEx, "(SQLException)", ((NCWSimpleSQLQueryRequest) request).getSQL());
            // Lets the superclass react to the SQL failure before the caller gets a wrapped
            // exception carrying the connection key and the SQL text.
            handleQueryRequestFailure(SQLEx, result);
            throw new NCWDataSourceException("(" + getKey() + ")" + "Connection Failure executing query: "
                    + ((NCWSimpleSQLQueryRequest) request).getSQL());
        } catch (NCWDataSourceException DSEx) {
            logExceptionDiagnostic(1, DSEx, "(NCWDataSourceException)", ((NCWSimpleSQLQueryRequest) request).getSQL());
            Utility.printStackTrace(DSEx);
            throw DSEx;
        } catch (NullPointerException NPEx) {
            logExceptionDiagnostic(1, NPEx, "(NullPointerException)", ((NCWSimpleSQLQueryRequest) request).getSQL());
            Utility.printStackTrace(NPEx);
        } catch (Exception Ex) {
            logExceptionDiagnostic(1, Ex, "(Exception)", ((NCWSimpleSQLQueryRequest) request).getSQL());
            throw new NCWDataSourceException("(" + getKey() + ")" + "Connection Failure executing query: "
                    + ((NCWSimpleSQLQueryRequest) request).getSQL());
        }
        return result;
    }

    protected void logExceptionDiagnostic(int monitor, Throwable Th, String failurePoint, String sql) {
        Utility.monitor(monitor, failurePoint + " with request: " + sql + " in connection: " + getKey());
    }

    protected void handleUpdateRequestFailure(SQLException SQLEx, NCWUpdateResponse response) {
        handleSQLException(SQLEx);
        if (response != null)
            response.setStatus(1);
    }

    protected void handleQueryRequestFailure(SQLException SQLEx, NCWResult result) {
        handleSQLException(SQLEx);
        if (result != null)
            result.setStatus(1);
    }

    protected NCWResult handleMonitorBoxSQLQuery(NCWQueryRequest request) throws NCWDataSourceException {
        NCWResult result = null;
        try {
            synchronized (getConnectionMutex()) {
                result = getMonitorBoxQueryConnectionRequestWorker().doQuery(request);
            }
        } catch (SQLException SQLEx) {
            handleQueryRequestFailure(SQLEx, result);
            throw new NCWDataSourceException("Connection Failure");
        } catch (NCWDataSourceException DSEx) {
            Utility.printStackTrace(DSEx);
            throw DSEx;
        } catch (NullPointerException NPEx) {
            Utility.printStackTrace(NPEx);
        }
        // Unlike the plain SQL path, the access time is set outside the mutex and also after a
        // swallowed NullPointerException.
        setLastAccessTime(getTime());
        return result;

    }

    protected void setLastAccessTime(long newLastAccessTime) {
        _lastAccessTime = newLastAccessTime;
    }

    protected long getLastAccessTime() {
        return _lastAccessTime;
    }

    protected boolean connectionIsKnownToBeAlive() {
        // The connection counts as alive while the current time (ms) is before last access plus
        // heartbeat time (s). For example, with a last access of 1000 and a heartbeat time of 10,
        // it is alive until 11000. Only successful queries and updates move the last access time.
        return getTime() < (getLastAccessTime() + getHeartBeatTime() * 1000L);
    }

    protected void handleConnectionFailed() {
        Utility.monitor(1, "Connection to ( " + getConnectionUrl() + " ) has failed.");
        // The poller is stopped first so no heartbeat runs while the connection is being rebuilt.
        // Listeners then get CONNECTION_DOWN before a new bring-up worker starts reconnecting on
        // its own thread.
        getPoller().stop();
        _isConnecting = true;
        NCWConnectionEvent event = new NCWConnectionEvent(this, NCWConnectionEvent.CONNECTION_DOWN);
        fireConnectionEvent(event);

        NCWBringUpWorker worker = new NCWBringUpWorker();
        worker.setBringUpable(this);
        worker.start();
    }

    protected long getTime() {
        return NCWTimeProvider.getInstance().getCurrentTime();
    }

    public void bringUp() {
        // Marks the connection as connecting right away, so heartbeats stop before the worker
        // thread begins connecting.
        _isConnecting = true;
        NCWBringUpWorker worker = new NCWBringUpWorker();
        worker.setBringUpable(this);
        worker.start();
    }

    protected void cacheMetaDataResults() {
        getConnectionMetaDataWorker().cacheMetaDataResults();
    }

    public void shutDown() {
    }

    public int getBackoffMultiplier() {
        return _backoffMultiplier;
    }

    public void setBackoffMultiplier(int newBackoffMultiplier) {
        _backoffMultiplier = newBackoffMultiplier;
    }

    /**  
     *   Subclasses that override this must ensure that the connection reference
     *   is set.
     */
    protected void doConnectingToObjectServer() throws InterruptedException {
        Properties props = getOSConnectionProperties(getCredentials());
        String driverName = getDriverName();
        String url = getConnectionUrl();
        Utility.monitor(1, "Connecting to " + url);
        Connection connection = getConnection(url, props, driverName);
        setConnection(connection);
        Utility.monitor(0, "Connection " + url + " is now online..");
    }

    protected Connection tryToGetconnection(String serverUrl, Properties props) throws InterruptedException {
        Connection connection = null;
        boolean connected = false;
        long nextSleepTime = getPollTime() * 1000;
        // Retries without limit until the driver returns a connection. Only an
        // InterruptedException from the sleeps leaves the loop early. Every failed attempt fires
        // TRY_CONNECT_FAILED.
        while (!connected) {
            try {
                connection = doGetConnection(serverUrl, props);
            } catch (SQLException SQLEx) {
                handleConnectingException(SQLEx);
            }
            connected = (connection != null);
            if (!connected) {
                NCWConnectionEvent event = new NCWConnectionEvent(this, NCWConnectionEvent.TRY_CONNECT_FAILED);
                fireConnectionEvent(event);
                nextSleepTime = doConnectingSleep(nextSleepTime);
            }
        }

        // The connecting flag is cleared only here, after a connection exists.
        // handleConnectionFailed and bringUp set it again.
        _isConnecting = false;
        return connection;
    }

    protected long doConnectingSleep(long nextSleepTime) throws InterruptedException {
        // Each retry waits the given time and then waits it again in doVisibleSleep. The next wait
        // grows linearly: with poll time 5 and multiplier 2, the waits go 5000, 15000, 25000 ms. A
        // multiplier of 0 keeps them constant.
        Thread.sleep(nextSleepTime);
        doVisibleSleep(nextSleepTime);
        return (nextSleepTime + (getBackoffMultiplier() * getPollTime() * 1000));
    }

    protected void doVisibleSleep(long sleepTime) throws InterruptedException {
        Utility.monitor(2, "Trying reconnect to " + getConnectionUrl() + " in " + sleepTime / 1000 + " seconds.");
        // Only whole seconds are slept here, so 2500 ms gives two one-second sleeps and a value
        // under 1000 gives none. One-second steps keep each sleep short for interrupts.
        int sleepCounters = (int) (sleepTime / 1000L);
        for (int i = 0; i < sleepCounters; i++) {
            Thread.sleep(1000);
        }
    }

    /**
     * get the name for this object.
     *
     * @return the name for this object
     */
    public String getName() {
        String name = null;

        NCWOSDefinition definition = getOSDefinition();
        if (definition != null) {
            // Returns null when no definition is set; otherwise host and port, such as
            // "host:4100".
            name = definition.getHost() + ":" + definition.getPort();
        }

        return name;

    }

    public NCWAuthenticationResponse authenticate(NCWDataSourceCredentials credentials) {
        NCWAuthenticationResponse response = new NCWAuthenticationResponse();
        Connection connection = null;

        response.setAuthenticated(false);
        try {
            // get a connection as user
            if ((connection = getConnectionAsUser(credentials)) != null) {
                // if we got a connection then all is well
                connection.close();
                response.setAuthenticated(true);
            }
        } catch (SQLException SQLEx) {
            handleConnectingException(SQLEx);
        }
        return response;

    }

    /**
     * this is a NCWDataSource method that is not supported by NCWConnection.
     */
    public NCWDataSourceConfig getConfig() {
        // Always returns null here.
        return null;
    }

    protected Set getConnectionListeners() {
        return _connectionListeners;
    }

    public void setConnectionListeners(Set connectionListeners) {
        _connectionListeners = connectionListeners;
    }

    public void removeConnectionListener(NCWConnectionListener listener) {
        getConnectionListeners().remove(listener);
    }

    public void addConnectionListener(NCWConnectionListener listener) {
        getConnectionListeners().add(listener);
    }

    /**
     * this method is not supported by NCWConnection.
     */
    public NCWDataSourceConfig getDataSourceConfig() {
        // Always returns null here.
        return null;
    }

    public NCWReport getReport(NCWReportRequest reportRequest) {
        NCWSimpleReport report = new NCWSimpleReport();
        Nova content = null;
        if (Utility.debug()) {
            content = new Nova(this.getClass().getName());
        } else {
            content = new Nova("ObjectServer connection");
        }

        Boolean available = new Boolean((isInAvailable()));
        content.setProperty("Is available", available);
        content.setProperty("Enabled", (isEnabled() ? "true" : "false"));
        content.setProperty("Version", getVersionInfo());
        // Without a definition, host and port are reported as empty strings instead of leaving the
        // keys out.
        if (_osDefinition != null) {
            content.setProperty("Host", getOSDefinition().getHost());
            content.setProperty("Port", "" + getOSDefinition().getPort());
        } else {
            content.setProperty("Host", "");
            content.setProperty("Port", "");
        }

        content.setProperty("Driver", getDriverName());

        report.setContent(content);
        return report;

    }

    protected NCWPoller getPoller() {
        return _poller;
    }

    protected void setPoller(NCWPoller newPoller) {
        _poller = newPoller;
    }

    /**
     * get a NCWFieldDes object for a specific field
     */
    public NCWFieldDes getFieldDescriptor(NCWFieldAddress address) throws NullPointerException, IllegalArgumentException {
        return getConnectionMetaDataWorker().getFieldDescriptor(address);
    }

    /**
     * get a field descriptor for every field in a table
     */
    public NCWFieldDes[] getFieldDescriptors(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException {
        return getConnectionMetaDataWorker().getFieldDescriptors(tableRef);
    }

    /**
     * Since this is an NCWDBMetaDataProvider, were able to put these methods right in, as if this Connection is
     * a MetaDataProvider.
     */
    public boolean fieldExists(NCWFieldAddress address) {
        return getConnectionMetaDataWorker().fieldExists(address);
    }

    public String[] getFieldNames(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException,
            NCWDataSourceException {
        return getConnectionMetaDataWorker().getFieldNames(tableRef);

    }

    protected void loadVersionInfo() {
        // Skipped when the connection is not available, so the version stays "N/A" until a
        // bring-up succeeds.
        if (isInAvailable()) {
            try {
                String versionInfo = "N/A";
                NCWSimpleSQLQueryResult majorVerResults = (NCWSimpleSQLQueryResult) doQuery(new NCWSimpleSQLQueryRequest(
                        OS_MAJ_VERSION_SQL_QUERY));
                NCWSimpleSQLQueryResult minorVerResults = (NCWSimpleSQLQueryResult) doQuery(new NCWSimpleSQLQueryRequest(
                        OS_MIN_VERSION_SQL_QUERY));

                // Each version query reads the second-to-last column of its first row. With a
                // major of 7 and a minor of 3 the result is "7.3". An empty major result keeps
                // "N/A" as the prefix, and any data source failure leaves the old version text in
                // place.
                Iterator i = majorVerResults.getResultsList().iterator();
                if (i.hasNext()) {
                    Object[] o = (Object[]) (i.next());
                    versionInfo = "" + o[o.length - 2];
                }
                Iterator i1 = minorVerResults.getResultsList().iterator();
                if (i1.hasNext()) {
                    Object[] o = (Object[]) (i1.next());
                    versionInfo = versionInfo + "." + o[o.length - 2];
                }
                setVersionInfo(versionInfo);

            } catch (NCWDataSourceException dse) {
                Utility.printStackTrace(dse);
            }

        }

    }

    protected void setVersionInfo(String info) {
        _versionInfo = info;

    }

    public String getVersionInfo() {
        return _versionInfo;
    }

} // end class
