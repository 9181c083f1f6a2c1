package com.velvedex.wave.entity;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.utility.NCWSimpleMutex;
import com.velvedex.wave.utility.DataHolder;
import com.velvedex.wave.utility.DataHolderStore;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entity Classes are containers and processors of primarily one facet of
 * Netcool Status data. Each entity supplies a filter, which is
 * used to call a universal back end data processing service.
 */
public abstract class EntityNode extends EntityObject {
    /**
     * Entity name as given to the constructor. getFileName() returns it, so it is also the stem of
     * the entity's file name.
     */
    String name;
    boolean reeval = true;
    boolean resolved = false;
    String view;
    
    String _metricLabel;
    String _metricLabelDefault = "Metric:";
    String _metricShow;
    String _metricOf;

    protected boolean _updating = false;
    protected NCWSimpleMutex _readLock = new NCWSimpleMutex();

    /**
     * When the status of this entity changes, we need to tell all interested parties (listeners).
     * This list consists of those entities that are listening to this one.
     */
    Map _dependees = (Map) new WeakHashMap(89);
    protected String _metricDef = null;

    protected static Map _metricMap = (Map) new HashMap(7);

    protected int _storeType;
    protected String _group;
    /**
     * This field hides the inherited EntityObject._fileName. delete() uses this one, which the
     * constructor always sets; save() and backupFile() use the superclass field.
     */
    protected String _fileName = null;
    /**
     * Stays null until first requested; getDisplayName() then fills it from name, so a seed set
     * before that call is kept.
     */
    protected String _displayNameSeed = null;

    public static final String DEFAULT_VIEW = "default";
    public static final String DEFAULT_ENTRY = "_de";
    public static final String DEFAULT_METRIC_SHOW = "Average";
    public static final String DEFAULT_METRIC_OF = "Severity";

    static {
        _metricMap.put("Average", "avg");
        _metricMap.put("Count", "count");
        _metricMap.put("Sum", "sum");
        _metricMap.put("Minimum", "min");
        _metricMap.put("Maximum", "max");
    }

    CountTable obtainedValues = null;

    public EntityNode(String[] path, EntityConfig cres, String ename, String view,
                      String metricLabel, String show, String of, String group, int storeType) {

        super(cres, path);
        name = ename;

        // The view named "default" is stored as null, so getView() returns null for the default
        // view.
        this.view = "default".equals(view) ? null : view;
        _storeType = storeType;
        // Column 0 of each row holds the DataHolderStore for one measured key. The row's count
        // records how many times the data has been smudged since it was last refreshed.
        obtainedValues = new CountTable(2, cres.getMaxCountAge());

        _metricLabel = metricLabel;
        _metricShow = show;
        _metricOf = of;

        if (Utility.debug()) {
            Utility.debug(15,
                          "EntityNode: creating new entity " + ename + " in group " + group +
                          " with view: " + view);
        }


        // _metricDef must be derived after show and of are set. It stays null if either is null or
        // the show is unknown.
        _metricDef = getMetricString(_metricShow, _metricOf);
        _group = group;

        // Requires _groupPath and the config's base path to be ready, which super() has already
        // set up.
        _fileName = getFullFileName(ename);
    }

    public abstract String getFilter();

    public EntityNode(String[] path, EntityConfig cres, String ename, String view,
                      String metricLabel, String show, String of, int storeType) {
        this(path, cres, ename, view, metricLabel, show, of, "<default>", storeType);
    }

    public int getStoreType() {
        return _storeType;
    }

    public void setStoreType(int storeType) {
        _storeType = storeType;
    }

    protected String getFileName() {
        return name;
    }



    /**
     * Obtain the display name for this entity
     * @return String the display name for this entity
     */
    public String getDisplayName(String dsName) {

        if (_displayNameSeed == null) {
            _displayNameSeed = name;
        }

        // The property defaults to "true". With more than one registered data source the name is
        // qualified, e.g. seed "Core" and dsName "DS1" give "Core@DS1".
        if (System.getProperty("entitydisplayname.showosname",
                               "true").equals("true")) {
            NCWDataSourceFactory nsf = NCWDataSourceFactory.getInstance();
            Map m = nsf.getDataSources();
            if (m.size() > 1) {
                return _displayNameSeed + "@" + dsName;
            } else {
                return _displayNameSeed;
            }
        } else {
            return _displayNameSeed;
        }
    }

    /**
     * Set the seed for the display name of this entity.
     * @param name String
     */
    public void setDisplayNameSeed(String name) {
        _displayNameSeed = name;
    }

    public String[] getGroupPath() {
        return _groupPath;
    }

    public String getGroup() {
        return _group;
    }

    public void setGroup(String g) {
        _group = g;
    }

    /**
     * Tell all dependees about a change.
     */
    public void wakeUpListeners() {
        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityNode:" + name + " wakeUpListeners() waking up " + _dependees.size() +
                          " dependees");
        }

        // The key iterator is live. A stateChanged() handler that adds or removes listeners on
        // this entity makes the next step throw ConcurrentModificationException.
        Iterator it = _dependees.keySet().iterator();
        EntityNodeChangeEvent e = new EntityNodeChangeEvent(this);
        EntityNodeChangeListener temp = null;

        String tmpName = null;
        while (it.hasNext()) {
            tmpName = (String) it.next();
            temp = (EntityNodeChangeListener) _dependees.get(tmpName);
            temp.stateChanged(e);
        }
    }

    /**
     * Replaces the whole listener map, dropping every listener added before this call.
     */
    public void setListenerMap(Map l) {
        _dependees = l;
    }

    /**
     * Each Entity maintains a collection AND names of dependees (listeners)
     * When the state of this entity alters, then all dependees must be individually told
     * of this state change.
     */
    public void addListener(String listenerName, EntityNodeChangeListener changeListener) {
        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityNode:" + name + " addListener:" + name + " for " + listenerName);
        }

        _dependees.put(listenerName, changeListener);
    }

    /**
     * Each Entity maintains a collection of dependees (listeners)
     * When the state of this entity alters, then all dependees must be individually told
     * of this state change.
     */
    public void removeListener(String listenerName) {
        _dependees.remove(listenerName);
    }

    /**
     * Converts the user selected metric to an SQL metric definition,
     * e.g. "Average" of "Severity" gives "avg(Severity), ".
     *
     * @param metric String the show for this metric definition to be evaluated for the count property
     * @param on String the of for this metric definition to be evaluated for the count property
     * @return String sql to reflect the metric in the column list of the sql query,
     * or null if either part is missing or the show is unknown.
     */
    protected String getMetricString(String metric, String on) {
        StringBuffer sb = new StringBuffer();
        String op = null;

        // Worked example: "Count" of "Serial" gives "count(Serial), ". The trailing comma and
        // space let the caller put further columns straight after it.
        if ((metric == null) || (on == null)) {
            return null;
        }

        op = (String) _metricMap.get(metric);

        if (op == null) {
            return null;
        }

        sb.append(op).append("(");
        sb.append(on).append(")").append(", ");

        return sb.toString();
    }

    Map getDependees() {
        return _dependees;
    }

    /**
     * Deletes this entity by moving its file to a backup.
     */
    public void delete() {
        if (Utility.debug()) {
            Utility.debug(20,
                          "EntityNode:delete(): preparing to delete file: " + _fileName);
        }

        try {
            backupFile(_fileName);
        } catch (Exception Ex) {
            Utility.printStackTrace(Ex);
        }
    }

    /**
     * @return String the show for the definition for this metric
     */
    public String getMetricShow() {
        return _metricShow;
    }

    /**
     * @return String the of for the definition of this metric
     */
    public String getMetricOf() {
        return _metricOf;
    }

    /**
     * @param s String the show for the definition for this metric to set.
     */
    public void setMetricShow(String s) {
        _metricShow = s;
        _metricDef = getMetricString(s, _metricOf);
    }

    /**
     * @param s String the of for the definition of this metric to set.
     */
    public void setMetricOf(String s) {
        _metricOf = s;
        _metricDef = getMetricString(_metricShow, s);
    }

    public void setMetricLabel(String m) {
        _metricLabel = m;
    }

    public String getMetricLabel() {
        if (_metricLabel == null) {
            return _metricLabelDefault;
        } else {
            return _metricLabel;
        }
    }

    protected String getFileExtension() {
        return ".ent";
    }

    /**
     * @return String the name for this entity.
     */
    public String getName() {
        return name;
    }

    public int getMaxValue(String user, String outputDataSource) {
        return getData(user, outputDataSource).getMaxSeverity();
    }

    public int getMetricValue(String user,
                              String outputDataSource) {
        return getData(user, outputDataSource).getMetric();
    }

    public int getMinValue(String user, String outputDataSource) {
        return getData(user, outputDataSource).getMinSeverity();
    }

    public int[] getDistribution(String user, String outputDataSource) {
        return getData(user, outputDataSource).getDistribution();
    }

    public DataHolder getDataValue(String user, String outputDataSource) {
        return getData(user, outputDataSource);
    }

    protected NCWSimpleMutex getReadLock() {
        return _readLock;
    }

    public DataHolder getData(String user, String outputDataSource) {
        // The key combines the user's filter with the output data source. Users with the same
        // filter share one cached holder per data source.
        String userFilter = getConfigResource().getFilter(user);
        String measuredKey = Utility.generateKey(userFilter, outputDataSource);
        DataHolder dh = null;

        // we want to always ensure that the backend is done
        // with an entity's calculations before we read what we think is the data
        // entity -> backend -> entity
        try {
            // If the wait for the lock is interrupted, an empty DataHolder is returned and the
            // cache is not touched.
            getReadLock().acquire();
        } catch (InterruptedException IEx) {
            return new DataHolder();
        }

        // The first request for a key builds the store. Later requests refresh only when the key
        // was smudged and no refresh is already running.
        if (!isInitialised(measuredKey)) {
            doInitialiseDataHolder(user, outputDataSource, userFilter, measuredKey);
        } else if (isSmudged(measuredKey) && !isUpdating()) {
            updateNewDataHolder(user, outputDataSource, userFilter, measuredKey);
        }

        // The lock is released before the current holder is read, so the read does not block other
        // callers.
        getReadLock().release();

        dh = getCurrentEntityHolder(measuredKey);

        return dh;
    }

    protected void doInitialiseDataHolder(String user, String outputDataSource,
                                          String userFilter, String measuredKey) {
        initData(user, outputDataSource, userFilter, measuredKey);
        setUpdating(false);
        desmudge(measuredKey);
    }

    /**
     * Expects to be called with the read lock held and returns with it held again. The lock is
     * dropped while the back end is queried, so other readers are not blocked.
     */
    protected void updateNewDataHolder(String user, String outputDataSource,
                                       String userFilter, String measuredKey) {
        setUpdating(true);
        getReadLock().release();

        updateData(user, outputDataSource, userFilter, measuredKey);

        try {
            getReadLock().acquire();
        } catch (InterruptedException IEx) {
            ;
        }

        setUpdating(false);
        desmudge(measuredKey);
    }

    protected CountTable getObtainedValues() {
        return obtainedValues;
    }

    protected void desmudge(String measuredKey) {
        // Resetting the count to zero marks this key as up to date until the next smudge().
        getObtainedValues().zero(measuredKey);
    }

    protected void initData(String user, String outputDataSource,
                            String userFilter, String measuredKey) {
        // The store must be inserted before updateData(), which looks it up by key in column 0.
        DataHolderStore dataStoreHolder = new DataHolderStore();

        insertUser(measuredKey, dataStoreHolder);
        updateData(user, outputDataSource, userFilter, measuredKey);
    }

    protected void updateData(String user, String outputDataSource,
                              String userFilter, String measuredKey) {
        DataHolder dataHolder = null;
        // The fresh data is written into the next holder and only becomes current on increment.
        // Readers therefore keep seeing the previous result until the query finishes.
        dataHolder = getNextEntityHolder(measuredKey);

        if (updateDataHolder(dataHolder, userFilter, outputDataSource)) {
            incrementDataHolder(measuredKey);
        }
    }

    /*
        advances the DataHolderStore held for the given key
     */
    protected void incrementDataHolder(String measuredKey) {
        DataHolderStore dataStoreHolder = (DataHolderStore) getObtainedValues().getColumn(measuredKey, 0);
        dataStoreHolder.increment();
    }

    /**
     * @return false if the back-end query failed; the holder is then not to be made current, so
     * readers keep the last result.
     */
    protected boolean updateDataHolder(DataHolder dataHolder, String userFilter, String outputDataSource) {
        try {
            getConfigResource().
            getStatusSummary(
                    userFilter,
                    getFilter(),
                    getMetricDefinition(),
                    outputDataSource,
                    dataHolder);
        } catch (Exception Ex) {
            return false;
        }
        return true;
    }

    protected String getMetricDefinition() {
        return _metricDef;
    }


    protected DataHolder getNextEntityHolder(String measuredKey) {
        DataHolderStore dataStoreHolder = (DataHolderStore) getObtainedValues().getColumn(measuredKey, 0);
        return dataStoreHolder.getNextDataHolder();
    }

    protected DataHolder getCurrentEntityHolder(String measuredKey) {
        DataHolderStore dataStoreHolder = (DataHolderStore) getObtainedValues().getColumn(measuredKey, 0);
        return dataStoreHolder.getCurrentDataHolder();
    }

    protected EntityConfig getConfigResource() {
        return _configResource;
    }

    /**
     * smudge increments the count of every entry in the obtained values table,
     * marking the held data as needing an update.
     */
    public void smudge() {
        // Marks every cached key at once, so each user and data source pair is refreshed on its
        // next getData().
        obtainedValues.updateIncrementAll();
    }

    protected boolean isInitialised(String measuredKey) {
        return getObtainedValues().containsKey(measuredKey);
    }

    protected boolean isSmudged(String measuredKey) {
        // Holds only for keys already inserted; for an unknown key the result depends on
        // CountTable.
        return (getObtainedValues().getCount(measuredKey) > 0);
    }

    /**
     *	This method needs to be overriden, but while it isn't we set it to true.
     *	@return	True, every time.
     */
    public boolean resolve()
    throws EntityException {
        resolved = true;
        return resolved;
    }

    abstract void generateFilter();

    /**
     * @return The view this entity is assigned to, or null for the default view.
     */
    public String getView() {
        return view;
    }

    protected void insertUser(String measuredKey, DataHolderStore value) {
        Object[] inserter = { measuredKey, value };
        obtainedValues.insert(inserter);
    }

    protected boolean isUpdating() {
        return _updating;
    }

    protected void setUpdating(boolean flag) {
        _updating = flag;
    }

    /**
     * Replaces column 0 with a DataHolder and clears the smudge count. Column 0 normally holds a
     * DataHolderStore, which the other readers cast to.
     */
    protected void updateUser(String measuredKey, DataHolder dataHolder) {
        obtainedValues.setColumn(measuredKey, 0, dataHolder);
        obtainedValues.zero(measuredKey);
    }
}
