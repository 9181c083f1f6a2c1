/*
 * Keeps the single process-wide table of entities and their groups. start() loads both through
 * EntityLoader, resolves each entity and registers list entities as listeners on the entities they
 * list. It then starts one daemon thread that smudges every entity and every session store each
 * SMUDGE_PERIOD until stopLoop(). Status comes from getStatusSummary, which builds one where
 * clause from the entity filter and the user filter and runs two SQL queries on alerts.status.
 * Adds, changes and deletes update the in-memory tables first. When asked to save, they then write
 * the entity's own file for store type 1, or its group file otherwise.
 */
package com.velvedex.wave.entity;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.entity.store.NCWEntityStore;
import com.velvedex.ncw.entity.store.NCWEntityStoreManager;
import com.velvedex.ncw.utility.LoopCmdListener;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.utility.DataHolder;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The entities: named event filters (or lists of other entities) arranged in groups, loaded from
 * the entity folder (ee.entitydir) at start-up, changed by the admin pages, and asked for the
 * status of their events. Transient entities of a session live in the session's NCWEntityStore.
 */
public class EntityEngine implements EntityResource, EntityFactory, LoopCmdListener
{
    /**
     * Key of the root group. start() creates it if the loader did not, so getRootGroup finds it
     * after start. getGroupForAdd falls back to it for an empty group name, and processDeleteGroup
     * refuses to delete it.
     */
    public static final String DEFAULT_GROUP = "<default>";

    /** Milliseconds between two smudges: a status is re-read at most this often. */
    protected static final long SMUDGE_PERIOD = 5000;
    /** Smudges after which a status nobody has read is dropped. */
    protected static final int MAX_COUNT_AGE = 60;

    /**
     * Created lazily by getInstance; the constructor is protected so other code goes through it.
     */
    private static EntityEngine _instance = null;

    /**
     * Name to EntityNode for the persistent entities only; session entities live in
     * NCWEntityStore. Loops over it copy values() into an ArrayList first, so puts and removes
     * from other threads cannot break the iteration of a Hashtable iterator.
     */
    protected Hashtable _entities = new Hashtable();
    /**
     * Group name to EntityGroup, with the root group under DEFAULT_GROUP.
     */
    protected Map _groups = new Hashtable();
    /**
     * Set by the first start() only; a later start() reloads the tables but does not start a
     * second thread.
     */
    protected Thread _smudger = null;
    /**
     * Volatile because stopLoop runs on another thread than smudgeLoop, which reads the flag on
     * each pass.
     */
    protected volatile boolean _running = false;

    protected EntityEngine()
    {
    }

    /**
     * Synchronized so two first callers cannot each create an engine.
     */
    public static synchronized EntityEngine getInstance()
    {
        if (_instance == null)
        {
            _instance = new EntityEngine();
        }
        return _instance;
    }

    /**
     * Loads the entities and starts the thread that smudges every entity's status.
     */
    public synchronized void start()
    {
        // The fresh tables go into the fields before loading, so lookups on this engine during
        // loading and resolving see the new tables, not the old ones.
        Hashtable entities = new Hashtable();
        Map groups = new Hashtable();
        _entities = entities;
        _groups = groups;
        try
        {
            // On an IOException only a log line is written, and start() goes on with whatever the
            // loader had put in the tables.
            new EntityLoader(this).loadEntities(entities, groups);
        }
        catch (IOException e)
        {
            LogFile.println("EntityEngine: unable to load the entities: " + e.getMessage());
        }
        // Ensures the root group exists even if loading failed or found no group file.
        if (!groups.containsKey(DEFAULT_GROUP))
        {
            groups.put(DEFAULT_GROUP, getNewEntityGroup(DEFAULT_GROUP, null));
        }

        // Resolving waits until all entities are loaded, so a list entity finds its dependencies
        // whatever the load order. A failure is logged for that entity only. That entity stays in
        // the table but gets no listener registration.
        Iterator it = new ArrayList(entities.values()).iterator();
        while (it.hasNext())
        {
            EntityNode node = (EntityNode) it.next();
            try
            {
                node.resolve();
                listenToDependencies(node);
            }
            catch (EntityException e)
            {
                LogFile.println("EntityEngine: " + e.getMessage());
            }
        }
        LogFile.println("EntityEngine: loaded " + entities.size() + " entities in " + groups.size() + " groups");

        // Guards against a second thread when start() is called again.
        if (_smudger == null)
        {
            _running = true;
            _smudger = new Thread("EntityEngine")
            {
                public void run()
                {
                    smudgeLoop();
                }
            };
            // A daemon thread does not keep the JVM alive on shutdown.
            _smudger.setDaemon(true);
            _smudger.start();
            // Registers this engine as a LoopCmdListener; stopLoop below is the method that ends
            // the thread.
            LoopRegister.getInstance().addLoopCmdListener(this);
        }
    }

    /**
     * Sleeps before each pass, so the first smudge happens SMUDGE_PERIOD after start. An interrupt
     * during the sleep ends the loop at once. If _running turns false during a pass, the loop ends
     * after that pass.
     */
    protected void smudgeLoop()
    {
        while (_running)
        {
            try
            {
                Thread.sleep(SMUDGE_PERIOD);
            }
            catch (InterruptedException e)
            {
                return;
            }
            // Copies the values first so entities added or deleted meanwhile do not disturb the
            // pass.
            Iterator it = new ArrayList(_entities.values()).iterator();
            while (it.hasNext())
            {
                ((EntityNode) it.next()).smudge();
            }
            // The sessions' transient entities are smudged on the same schedule.
            it = new ArrayList(NCWEntityStoreManager.getInstance().values()).iterator();
            while (it.hasNext())
            {
                ((NCWEntityStore) it.next()).smudge();
            }
        }
    }

    /**
     * Clears the flag and wakes the thread from its sleep. _smudger is not cleared, so a later
     * start() will not start a new thread.
     */
    public void stopLoop()
    {
        _running = false;
        if (_smudger != null)
        {
            _smudger.interrupt();
        }
    }

    // ---- EntityConfig / EntityResource

    public int getMaxCountAge()
    {
        // With SMUDGE_PERIOD 5000 ms, 60 smudges are 300 seconds, about five minutes without a
        // read before a status is dropped.
        return MAX_COUNT_AGE;
    }

    /**
     * No user means no user filter; UserBox is not asked.
     */
    public String getFilter(String user)
    {
        if (user == null)
        {
            return null;
        }
        return UserBox.getInstance().getUserFilter(user);
    }

    public void getStatusSummary(String userFilter, String filter, String metricSql, String dataSource,
                                 DataHolder dataHolder) throws Exception
    {
        // Example: filter "Severity > 3" and user filter "Node = 'a'" give " where ( Severity > 3
        // ) and ( Node = 'a' )". With both empty there is no where clause, and the whole table is
        // counted.
        StringBuffer where = new StringBuffer();
        if (!Utility.isEmpty(filter))
        {
            where.append(" where ( ").append(filter).append(" )");
        }
        if (!Utility.isEmpty(userFilter))
        {
            where.append(where.length() == 0 ? " where " : " and ").append("( ").append(userFilter).append(" )");
        }
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(dataSource);

        // metricSql is pasted straight before min(Severity), so it must end with a comma and
        // space. "avg(Severity), " gives "select avg(Severity), min(Severity), max(Severity) from
        // alerts.status ...;". Only the first row is read.
        List rows = query(ds, "select " + (metricSql == null ? "" : metricSql)
                          + "min(Severity), max(Severity) from alerts.status" + where + ";");
        // min and max are read from the last two columns, so their place does not depend on the
        // metric column. With a metric n is 3 and they are row[1] and row[2]; without one n is 2
        // and they are row[0] and row[1].
        Object[] row = (Object[]) rows.get(0);
        int n = row.length;
        if (metricSql != null)
        {
            dataHolder.setMetric(intValue(row[0]));
        }
        dataHolder.setMinSeverity(intValue(row[n - 2]));
        dataHolder.setMaxSeverity(intValue(row[n - 1]));

        // The new array has the length of the holder's current distribution. Severities outside 0
        // to length-1 are dropped, and severities with no events stay 0. For length 6, a row (7,
        // 12) is ignored, and (5, 12) sets distribution[5] to 12.
        int[] distribution = new int[dataHolder.getDistribution().length];
        rows = query(ds, "select Severity, count(*) from alerts.status" + where + " group by Severity;");
        for (int i = 0; i < rows.size(); i++)
        {
            row = (Object[]) rows.get(i);
            int severity = intValue(row[0]);
            if (severity >= 0 && severity < distribution.length)
            {
                distribution[severity] = intValue(row[1]);
            }
        }
        // The whole distribution is replaced, so counts from an earlier read do not linger.
        dataHolder.setDistribution(distribution);
    }

    /**
     * A null result, a non-zero status or a null row list all become an EntityException carrying
     * the SQL text.
     */
    private static List query(NCWDataSource ds, String sql) throws Exception
    {
        NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) ds.doQuery(new NCWSimpleSQLQueryRequest(sql));
        if (result == null || result.getStatus() != 0 || result.getResultsList() == null)
        {
            throw new EntityException("Status query failed: " + sql);
        }
        return result.getResultsList();
    }

    /**
     * Anything not a Number, null included, counts as 0. Numbers are rounded with Math.round, so
     * 2.5 gives 3 and 2.4 gives 2.
     */
    private static int intValue(Object value)
    {
        return (value instanceof Number) ? (int) Math.round(((Number) value).doubleValue()) : 0;
    }

    public String getBasePath()
    {
        return WebtopProps.getInstance().getFileProperty("ee.entitydir");
    }

    public boolean hasGroup(String groupName)
    {
        return _groups.containsKey(groupName);
    }

    /**
     * A null name gives null without calling Hashtable.get, which throws on a null key.
     */
    public EntityNode getEntityFromMap(String name)
    {
        return name == null ? null : (EntityNode) _entities.get(name);
    }

    // ---- EntityFactory

    public EntityGroup getNewEntityGroup(String groupName, String[] path)
    {
        // The loaders reuse their path arrays, so the group keeps its own copy.
        return new EntityGroup(groupName, path == null ? null : path.clone(), this);
    }

    /**
     * Store type 1 means the entity has its own file; saveEntity and deleteEntity treat every
     * other type as living in the group file.
     */
    public int getDefaultStoreOption()
    {
        return 1;
    }

    /**
     * Puts the entity in DEFAULT_GROUP with no path. Unlike the group-taking overloads further
     * down, it does not add the entity to the group's member list.
     */
    public void addEntity(String name, String filter, String view, String metricLabel, String metricShow,
                          String metricOf, boolean save, int storeType, boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        addEntity(null, name, filter, view, metricLabel, metricShow, metricOf, DEFAULT_GROUP, save,
                  storeType, overwrite);
    }

    public void addEntity(String name, String[] dependencies, String view, String metricLabel,
                          String metricShow, String metricOf, boolean save, int storeType, boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        addEntity(null, name, dependencies, view, metricLabel, metricShow, metricOf, DEFAULT_GROUP, save,
                  storeType, overwrite);
    }

    /**
     * The name is checked before the node is built, and the path is copied so the caller may reuse
     * its array.
     */
    public void addEntity(String[] path, String name, String filter, String view, String metricLabel,
                          String metricShow, String metricOf, String group, boolean save, int storeType,
                          boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        checkName(name);
        register(new EntityFiltered(copy(path), this, name, filter, view, metricLabel, metricShow, metricOf,
                                    group, storeType), overwrite, save);
    }

    /**
     * A null dependency list becomes an empty one. This overload only registers the node;
     * resolving and listening happen in start() or in the group-taking overload.
     */
    public void addEntity(String[] path, String name, String[] dependencies, String view, String metricLabel,
                          String metricShow, String metricOf, String group, boolean save, int storeType,
                          boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        checkName(name);
        register(new EntityDepend(copy(path), this, name, dependencies == null ? new String[0] : dependencies,
                                  view, metricLabel, metricShow, metricOf, group, storeType), overwrite, save);
    }

    private static String[] copy(String[] path)
    {
        return path == null ? null : path.clone();
    }

    /**
     * Rejects null, empty and any name containing a double quote, such as a"b.
     */
    protected void checkName(String name) throws EntityException
    {
        if (name == null || name.length() == 0 || name.indexOf('"') != -1)
        {
            throw new EntityException("Illegal entity name: " + name);
        }
    }

    /**
     * Synchronized, so the duplicate check and the put cannot interleave with another register or
     * delete. A failed save is logged, not thrown, so the entity stays registered in memory even
     * if it was not written.
     */
    protected synchronized void register(EntityNode node, boolean overwrite, boolean save)
        throws CantModifyEntityException
    {
        if (!overwrite && _entities.containsKey(node.getName()))
        {
            throw new CantModifyEntityException("An entity called " + node.getName() + " already exists");
        }
        _entities.put(node.getName(), node);
        if (save)
        {
            try
            {
                saveEntity(node);
            }
            catch (IOException e)
            {
                LogFile.println("EntityEngine: unable to save entity " + node.getName() + ": " + e.getMessage());
            }
        }
    }

    // ---- groups

    public String[] getGroups()
    {
        return (String[]) _groups.keySet().toArray(new String[0]);
    }

    /**
     * True only for an existing group whose getSubGroups() is non-null.
     */
    public boolean groupHasSubGroups(String groupName)
    {
        EntityGroup group = (EntityGroup) _groups.get(groupName);
        return group != null && group.getSubGroups() != null;
    }

    public String getDefaultView()
    {
        return getRootGroup().getDefaultView();
    }

    public void setDefaultView(String view)
    {
        getRootGroup().setDefaultView(view);
    }

    /**
     * Saves the top group file (default view, subgroups and the entities stored in it).
     */
    public void saveGroup() throws IOException
    {
        getRootGroup().save();
    }

    /**
     * Present after start(), which creates it when missing.
     */
    protected EntityGroup getRootGroup()
    {
        return (EntityGroup) _groups.get(DEFAULT_GROUP);
    }

    /**
     * Deletes an empty group: it is taken out of its parent group and its group file is backed up.
     */
    public synchronized void processDeleteGroup(String groupName) throws EntityException, IOException
    {
        // An unknown group and the root group are both refused.
        EntityGroup group = (EntityGroup) _groups.get(groupName);
        if (group == null || DEFAULT_GROUP.equals(groupName))
        {
            throw new EntityException("No entity group " + groupName + " to delete");
        }
        // A group that still has members or a subgroup array is refused; only empty groups can go.
        if (group.getMemberStringArray().length > 0 || group.getSubGroups() != null)
        {
            throw new EntityException("Entity group " + groupName + " is not empty");
        }
        // Any group listing this one as a subgroup has it removed and is saved at once. Only
        // parent groups change during the loop; _groups itself is changed after it, so the
        // iteration is not disturbed.
        Iterator it = _groups.values().iterator();
        while (it.hasNext())
        {
            EntityGroup parent = (EntityGroup) it.next();
            String[] subs = parent.getSubGroups();
            if (subs != null && Arrays.asList(subs).contains(groupName))
            {
                parent.removeSubGroup(groupName);
                parent.save();
            }
        }
        _groups.remove(groupName);
        // The group's file is backed up only after the group is out of every parent and out of the
        // table.
        group.backupFile();
    }

    /**
     * An empty name means the root group, and an existing group is returned as is. A missing group
     * is an error unless createGroup is set. In that case it becomes a direct subgroup of the
     * root, is put in the table, and the root file is written when save is set. An IOException is
     * wrapped in an EntityException.
     */
    protected EntityGroup getGroupForAdd(String groupName, boolean createGroup, boolean save)
        throws EntityException
    {
        String name = Utility.isEmpty(groupName) ? DEFAULT_GROUP : groupName;
        EntityGroup group = (EntityGroup) _groups.get(name);
        if (group != null)
        {
            return group;
        }
        if (!createGroup)
        {
            throw new EntityException("No entity group " + name);
        }
        try
        {
            EntityGroup root = getRootGroup();
            group = root.addSubGroup(name, true, save);
            _groups.put(name, group);
            if (save)
            {
                root.save();
            }
        }
        catch (IOException e)
        {
            throw new EntityException("Unable to create entity group " + name + ": " + e.getMessage());
        }
        return group;
    }

    // ---- entities

    public String[] getEntityNames()
    {
        return (String[]) _entities.keySet().toArray(new String[0]);
    }

    /**
     * An unknown group is an exception here, not an empty array.
     */
    public String[] getEntitiesInGroup(String groupName) throws EntityException
    {
        EntityGroup group = (EntityGroup) _groups.get(groupName);
        if (group == null)
        {
            throw new EntityException("No entity group " + groupName);
        }
        return group.getMemberStringArray();
    }

    public boolean entityExists(String name)
    {
        return getEntityFromMap(name) != null;
    }

    /**
     * Looks only at persistent entities; the session store is not searched.
     */
    protected EntityNode getNode(String name) throws NoSuchEntityException
    {
        EntityNode node = getEntityFromMap(name);
        if (node == null)
        {
            throw new NoSuchEntityException("No entity called " + name);
        }
        return node;
    }

    /**
     * The entity, or else the session's transient entity, of that name.
     */
    protected EntityNode getNode(String name, HttpSession session) throws NoSuchEntityException
    {
        // The persistent table is asked first, so a persistent entity hides a session entity of
        // the same name.
        EntityNode node = getEntityFromMap(name);
        if (node == null)
        {
            node = getUserEntity(name, session);
        }
        if (node == null)
        {
            throw new NoSuchEntityException("No entity called " + name);
        }
        return node;
    }

    /**
     * The session's transient entity of that name, or null.
     */
    public EntityNode getUserEntity(String name, HttpSession session)
    {
        // With no session or no name there is no store to look in, so null is returned.
        if (session == null || name == null)
        {
            return null;
        }
        // The store is looked up by the session's MASTERJSESSIONIDSSO attribute together with the
        // session id.
        NCWEntityStore store = NCWEntityStoreManager.getInstance().getStore(
                session.getAttribute("MASTERJSESSIONIDSSO"), session.getId());
        return (EntityNode) store.get(name);
    }

    /**
     * 0 for a filtered entity, 1 for a list of entities, -1 if there is no such entity.
     */
    public int getEntityType(String name)
    {
        // instanceof is false for null, so a missing entity falls through to the null test and
        // gives -1.
        EntityNode node = getEntityFromMap(name);
        if (node instanceof EntityDepend)
        {
            return 1;
        }
        return node == null ? -1 : 0;
    }

    public String getEntityGroup(String name, Locale locale) throws NoSuchEntityException
    {
        return getNode(name).getGroup();
    }

    public int getStoreType(String name) throws NoSuchEntityException
    {
        return getNode(name).getStoreType();
    }

    public int getStoreType(String name, Locale locale) throws NoSuchEntityException
    {
        return getStoreType(name);
    }

    /**
     * The view the entity is shown with: its own, else the default view.
     */
    public String getEntityView(String name, HttpSession session) throws NoSuchEntityException
    {
        String view = getNode(name, session).getView();
        return view == null ? getDefaultView() : view;
    }

    /**
     * The entity's own view setting, "default" when it uses the default view.
     */
    public String getEntityViewSetting(String name) throws NoSuchEntityException
    {
        // A null view is stored for "use the default"; modifyNode turns DEFAULT_VIEW back into
        // null, so the two map onto each other.
        String view = getNode(name).getView();
        return view == null ? EntityNode.DEFAULT_VIEW : view;
    }

    public String getEntityFilter(String name, HttpSession session) throws NoSuchEntityException
    {
        return getNode(name, session).getFilter();
    }

    public String getEntityMetricLabel(String name, HttpSession session) throws NoSuchEntityException
    {
        return getNode(name, session).getMetricLabel();
    }

    public String getEntityMetricShowSetting(String name) throws NoSuchEntityException
    {
        return getNode(name).getMetricShow();
    }

    public String getEntityMetricOfSetting(String name) throws NoSuchEntityException
    {
        return getNode(name).getMetricOf();
    }

    public String getEntityDisplayName(String name, String dataSource, HttpSession session)
        throws NoSuchEntityException
    {
        return getNode(name, session).getDisplayName(dataSource);
    }

    /**
     * The names of the entities a list entity depends on (none for a filtered entity).
     */
    public String[] getEntityDependencies(String name) throws NoSuchEntityException
    {
        EntityNode node = getNode(name);
        if (node instanceof EntityDepend)
        {
            // Returns a copy, so callers cannot change the entity's own array.
            return ((EntityDepend) node).getDependencies().clone();
        }
        return new String[0];
    }

    public String[] getEntityDependencies(String name, Locale locale) throws NoSuchEntityException
    {
        return getEntityDependencies(name);
    }

    /**
     * The names of the list entities that depend on the named entity; null if there are none.
     */
    public String[] getDependentEntities(String name)
    {
        // Scans every persistent entity and finds only direct dependents; a list reached through
        // another list is not included.
        List dependents = new ArrayList();
        Iterator it = new ArrayList(_entities.values()).iterator();
        while (it.hasNext())
        {
            EntityNode node = (EntityNode) it.next();
            if (node instanceof EntityDepend
                && Arrays.asList(((EntityDepend) node).getDependencies()).contains(name))
            {
                dependents.add(node.getName());
            }
        }
        // Gives null rather than an empty array; deleteEntity relies on this null test.
        return dependents.isEmpty() ? null : (String[]) dependents.toArray(new String[dependents.size()]);
    }

    /**
     * The entities shown with the view (those on the default view when it is the default one);
     * null if there are none.
     */
    public String[] getEntitiesByView(String view)
    {
        List names = new ArrayList();
        // Example: with default view "Summary", asking for "Summary" returns the entities set to
        // Summary and those with no view of their own. Asking for another view returns only
        // entities set to it.
        boolean isDefault = view != null && view.equals(getDefaultView());
        Iterator it = new ArrayList(_entities.values()).iterator();
        while (it.hasNext())
        {
            EntityNode node = (EntityNode) it.next();
            if ((view != null && view.equals(node.getView())) || (isDefault && node.getView() == null))
            {
                names.add(node.getName());
            }
        }
        return names.isEmpty() ? null : (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The status of the entity's events as the user sees them on the data source (the default
     * data source, or a transient entity's own, if none is given).
     */
    public DataHolder getEntityDataValues(String user, String name, String dataSource, HttpSession session)
        throws NoSuchEntityException
    {
        // The data source is chosen in order: the caller's, then a filtered entity's own default,
        // then the factory default. It can end up null when the factory has no default.
        EntityNode node = getNode(name, session);
        if (Utility.isEmpty(dataSource))
        {
            if (node instanceof EntityFiltered && ((EntityFiltered) node).getDefaultDataSource() != null)
            {
                dataSource = ((EntityFiltered) node).getDefaultDataSource();
            }
            else
            {
                NCWDataSource ds = NCWDataSourceFactory.getInstance().getDefaultDataSource();
                dataSource = ds == null ? null : ds.getName();
            }
        }
        return node.getDataValue(user, dataSource);
    }

    /**
     * Adds an entity to a group from the admin pages. A store type below 0 means the default one.
     */
    public void addEntity(String group, String name, String filter, String view, String metricLabel,
                          String metricShow, String metricOf, int storeType, boolean createGroup,
                          boolean save, boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        // The group is found or created before the entity is checked. With createGroup and save, a
        // new group can be created and written even if adding the entity then fails, for example
        // on a duplicate name.
        EntityGroup entityGroup = getGroupForAdd(group, createGroup, save);
        // A negative store type becomes getDefaultStoreOption(), that is 1.
        addEntity(entityGroup.getRelativePath(), name, filter, view, metricLabel, metricShow, metricOf,
                  entityGroup.getName(), save, storeType < 0 ? getDefaultStoreOption() : storeType, overwrite);
        // Membership comes after register, so a name refused by register never joins the group.
        joinGroup(entityGroup, name, save);
    }

    public void addEntity(String group, String name, String[] dependencies, String view, String metricLabel,
                          String metricShow, String metricOf, int storeType, boolean createGroup,
                          boolean save, boolean overwrite)
        throws EntityException, CantModifyEntityException
    {
        // The entity replaced by an overwrite is kept so it can be put back if the new list will
        // not resolve.
        EntityGroup entityGroup = getGroupForAdd(group, createGroup, save);
        EntityNode previous = getEntityFromMap(name);
        // Registered with save off, so a list that fails to resolve is never written.
        addEntity(entityGroup.getRelativePath(), name, dependencies, view, metricLabel, metricShow, metricOf,
                  entityGroup.getName(), false, storeType < 0 ? getDefaultStoreOption() : storeType, overwrite);
        EntityNode node = getEntityFromMap(name);
        try
        {
            // On failure the previous entity is restored, or the new name removed, before the
            // error is rethrown.
            node.resolve();
        }
        catch (EntityException e)
        {
            if (previous != null)
            {
                _entities.put(name, previous);
            }
            else
            {
                _entities.remove(name);
            }
            throw e;
        }
        // Listening starts only once resolve has succeeded.
        listenToDependencies(node);
        if (save)
        {
            try
            {
                saveEntity(node);
            }
            catch (IOException e)
            {
                LogFile.println("EntityEngine: unable to save entity " + name + ": " + e.getMessage());
            }
        }
        joinGroup(entityGroup, name, save);
    }

    public void addEntity(String group, String name, String filter, String view, String metricLabel,
                          String metricShow, String metricOf, int storeType, boolean save)
        throws EntityException, CantModifyEntityException
    {
        // Neither creates a missing group nor overwrites an existing entity.
        addEntity(group, name, filter, view, metricLabel, metricShow, metricOf, storeType, false, save, false);
    }

    public void addEntity(String group, String name, String[] dependencies, String view, String metricLabel,
                          String metricShow, String metricOf, int storeType, boolean save)
        throws EntityException, CantModifyEntityException
    {
        addEntity(group, name, dependencies, view, metricLabel, metricShow, metricOf, storeType, false, save, false);
    }

    /**
     * For store type 0 the entity lives in the group file, so the group is written. For type 1,
     * register or saveEntity has already written the entity's own file. A failed write is logged
     * only.
     */
    private void joinGroup(EntityGroup group, String name, boolean save)
    {
        EntityNode node = getEntityFromMap(name);
        group.addMember(node.getName(), node);
        if (save && node.getStoreType() == 0)
        {
            try
            {
                group.save();
            }
            catch (IOException e)
            {
                LogFile.println("EntityEngine: unable to save entity group " + group.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Changes a filtered entity.
     */
    public synchronized void modifyEntity(String name, String filter, String view, String metricLabel,
                                          String metricShow, String metricOf, int storeType, boolean save)
        throws EntityException, NoSuchEntityException
    {
        // Only a filtered entity accepts a filter; a list is refused with an EntityException.
        EntityNode node = getNode(name);
        if (!(node instanceof EntityFiltered))
        {
            throw new EntityException(name + " is not a filtered entity");
        }
        ((EntityFiltered) node).setFilter(filter);
        modifyNode(node, view, metricLabel, metricShow, metricOf, storeType, save);
    }

    /**
     * Changes a list entity; its list may not lead back to itself.
     */
    public synchronized void modifyEntity(String name, String[] dependencies, String view, String metricLabel,
                                          String metricShow, String metricOf, int storeType, boolean save)
        throws EntityException, NoSuchEntityException, CantModifyEntityException
    {
        // Here a wrong type is a CantModifyEntityException, unlike the filtered overload above.
        EntityNode node = getNode(name);
        if (!(node instanceof EntityDepend))
        {
            throw new CantModifyEntityException(name + " is not a list of entities");
        }
        EntityDepend depend = (EntityDepend) node;
        // Each new dependency must exist, and none may lead back to this entity. All checks run
        // before anything changes, so a refused list leaves the entity as it was. Example: A lists
        // B and B lists C. Setting C's list to {A} calls reaches("A","C"), which finds B, then C
        // in B's list, so it is circular.
        for (int i = 0; i < dependencies.length; i++)
        {
            if (getEntityFromMap(dependencies[i]) == null)
            {
                throw new EntityException("No dependency " + dependencies[i] + " exists for entity " + name);
            }
            if (name.equals(dependencies[i]) || reaches(dependencies[i], name, new HashSet()))
            {
                throw new EntityException("Circular reference detected in " + name, EntityException.CIRCULAR_REFERENCE);
            }
        }
        // Unhooks from the old dependencies before the list is replaced, since stopListening reads
        // the current list.
        stopListening(depend);
        // Clearing resolved, cref and the cached filter makes resolve() work out the new list from
        // scratch.
        depend.depends = dependencies;
        depend.resolved = false;
        depend.cref = false;
        depend._filter = null;
        depend.resolve();
        // Hooks onto the new dependencies after resolving.
        listenToDependencies(depend);
        modifyNode(node, view, metricLabel, metricShow, metricOf, storeType, save);
    }

    // True if the entity from depends, directly or through other lists, on the entity to
    private boolean reaches(String from, String to, Set seen)
    {
        // A non-list has nothing further to reach. The seen set stops the walk on loops already in
        // the data and skips sub-lists shared by several paths.
        EntityNode node = getEntityFromMap(from);
        if (!(node instanceof EntityDepend) || !seen.add(from))
        {
            return false;
        }
        String[] deps = ((EntityDepend) node).getDependencies();
        for (int i = 0; i < deps.length; i++)
        {
            if (to.equals(deps[i]) || reaches(deps[i], to, seen))
            {
                return true;
            }
        }
        return false;
    }

    private void modifyNode(EntityNode node, String view, String metricLabel, String metricShow,
                            String metricOf, int storeType, boolean save)
    {
        // The DEFAULT_VIEW string is stored as null, so the entity follows whatever the default
        // view becomes.
        node.view = EntityNode.DEFAULT_VIEW.equals(view) ? null : view;
        node.setMetricLabel(metricLabel);
        node.setMetricShow(metricShow);
        node.setMetricOf(metricOf);
        // A negative store type keeps the current one. When leaving type 1, node.delete() is
        // called for the entity's own file before the type changes.
        if (storeType >= 0 && storeType != node.getStoreType())
        {
            if (node.getStoreType() == 1)
            {
                node.delete();
            }
            node.setStoreType(storeType);
        }
        // A list entity's cached filter is cleared so it is rebuilt with the new settings.
        if (node instanceof EntityDepend)
        {
            ((EntityDepend) node)._filter = null;
        }
        // The entity is smudged first, then its listeners are woken, so lists depending on it also
        // see the change.
        node.smudge();
        node.wakeUpListeners();
        if (save)
        {
            try
            {
                saveEntity(node);
            }
            catch (IOException e)
            {
                LogFile.println("EntityEngine: unable to save entity " + node.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Each dependency that exists registers the list under the list's name; missing names are
     * skipped.
     */
    protected void listenToDependencies(EntityNode node)
    {
        if (node instanceof EntityDepend)
        {
            String[] deps = ((EntityDepend) node).getDependencies();
            for (int i = 0; i < deps.length; i++)
            {
                EntityNode dep = getEntityFromMap(deps[i]);
                if (dep != null)
                {
                    dep.addListener(node.getName(), (EntityDepend) node);
                }
            }
        }
    }

    /**
     * Undoes listenToDependencies, removing by the list's name from each dependency that still
     * exists.
     */
    protected void stopListening(EntityNode node)
    {
        if (node instanceof EntityDepend)
        {
            String[] deps = ((EntityDepend) node).getDependencies();
            for (int i = 0; i < deps.length; i++)
            {
                EntityNode dep = getEntityFromMap(deps[i]);
                if (dep != null)
                {
                    dep.removeListener(node.getName());
                }
            }
        }
    }

    /**
     * Deletes an entity no list depends on: an entity in its own file has the file backed up, one
     * stored in its group file is dropped from it.
     */
    public synchronized void deleteEntity(String name)
        throws NoSuchEntityException, DeleteDependEntityException, IOException
    {
        // The dependents check runs before anything changes. The entity is unhooked, removed from
        // the table and removed from its group. A type 1 entity then has node.delete() called and
        // the group file is not rewritten; any other type has its group file saved without it.
        EntityNode node = getNode(name);
        if (getDependentEntities(name) != null)
        {
            throw new DeleteDependEntityException("Other entities depend on " + name);
        }
        stopListening(node);
        _entities.remove(name);
        EntityGroup group = (EntityGroup) _groups.get(node.getGroup());
        if (group != null)
        {
            group.removeMember(name);
        }
        if (node.getStoreType() == 1)
        {
            node.delete();
        }
        else if (group != null)
        {
            group.save();
        }
    }

    /**
     * Writes the entity to its file, or to its group file for an entity stored there.
     */
    public void saveEntities(String name) throws NoSuchEntityException, IOException
    {
        saveEntity(getNode(name));
    }

    /**
     * Store type 1 writes the entity's own file. Any other type rewrites its group file, and
     * nothing is written if that group is not in the table.
     */
    protected void saveEntity(EntityNode node) throws IOException
    {
        if (node.getStoreType() == 1)
        {
            node.save();
        }
        else
        {
            EntityGroup group = (EntityGroup) _groups.get(node.getGroup());
            if (group != null)
            {
                group.save();
            }
        }
    }
}
