package com.velvedex.wave.entity;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.entity.store.NCWEntityStore;
import com.velvedex.ncw.entity.store.NCWEntityStoreManager;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * Makes the transient entities of a session: an entity for one of the user's (or the global)
 * filters shown with a view, or one for a filter given as SQL. They live in the session's
 * NCWEntityStore and are never saved; their group is the name of the user they were made for.
 */
public class TransientEntityFactory
{
    /**
     * Made eagerly; every method is static, so the instance holds no state.
     */
    private static final TransientEntityFactory _instance = new TransientEntityFactory();

    protected TransientEntityFactory()
    {
    }

    public static TransientEntityFactory getInstance()
    {
        return _instance;
    }

    /**
     * The name of the transient entity for a filter, view and data source: "filter-view@datasource".
     */
    public static String getTransientEntityName(String filter, String view, String dataSource)
    {
        // Example: filter "Open", view "Default", data source "ds1" give "Open-Default@ds1".
        return filter + "-" + view + "@" + dataSource;
    }

    public static EntityNode registerUserTransientEntity(String filterName, String viewName,
            HttpSession session, String dataSource) throws Exception
    {
        // Leaves the useUserView flag off.
        return registerUserTransientEntity(filterName, viewName, session, dataSource, false);
    }

    /**
     * Registers, for the session's user, the transient entity of the named filter (the user's own,
     * else the global one) shown with the view (the user's default view if none is given) on the
     * data source (the default one if none is given).
     */
    public static EntityNode registerUserTransientEntity(String filterName, String viewName,
            HttpSession session, String dataSource, boolean useUserView) throws Exception
    {
        // With no user in the session, only the global filter can be found.
        String user = (String) session.getAttribute("login.name");
        Filter filter = findFilter(user, filterName);
        if (filter == null)
        {
            // Thrown before anything is put in the store.
            throw new EntityException("No filter called " + filterName + " for user " + user);
        }
        if (Utility.isEmpty(viewName))
        {
            View view = null;
            try
            {
                // A user with no view box, or one with no views, gets the global default view.
                view = getUserDefaultView(user);
            }
            catch (Exception e)
            {
                view = getUserDefaultView("global");
            }
            viewName = view.getViewName();
        }
        if (Utility.isEmpty(dataSource))
        {
            // Resolved before the name is built, so the name always holds a concrete data source.
            dataSource = NCWDataSourceFactory.getInstance().getDefaultDataSourceName();
        }
        // The name is built from the resolved view and data source, so the same filter, view and
        // data source always give the same name.
        EntityFiltered entity = newEntity(getTransientEntityName(filterName, viewName, dataSource),
                filter.getSql(), filter.getMetriclabel(), filter.getMetricshow(), filter.getMetricof(),
                viewName, user);
        // Kept so that deleteTransientEntities and updateTransientEntitiesFilter can find the
        // entity by its filter later.
        entity.setFilterName(filterName);
        entity.setDisplayNameSeed(filterName);
        entity.setDefaultDataSource(dataSource);
        entity.setUseUserView(useUserView);
        getStore(session).put(entity.getName(), entity);
        return entity;
    }

    /**
     * Registers a transient entity for an event filter given as SQL.
     */
    public static EntityNode registerDynamicTransientEntity(String name, String filter, String metricShow,
            String metricOf, String metricLabel, String view, HttpSession session)
    {
        // The name, SQL and view are used as given; nothing here checks that the view exists.
        EntityFiltered entity = newEntity(name, filter, metricLabel, metricShow, metricOf, view,
                (String) session.getAttribute("login.name"));
        getStore(session).put(name, entity);
        return entity;
    }

    private static EntityFiltered newEntity(String name, String filter, String metricLabel, String metricShow,
                                            String metricOf, String view, String user)
    {
        // The user becomes the entity's group, which userEntities matches on. A blank metricShow
        // or metricOf takes the EntityNode default, while metricLabel is passed as given.
        EntityFiltered entity = new EntityFiltered(null, EntityEngine.getInstance(), name, filter, view,
                metricLabel, Utility.isEmpty(metricShow) ? EntityNode.DEFAULT_METRIC_SHOW : metricShow,
                Utility.isEmpty(metricOf) ? EntityNode.DEFAULT_METRIC_OF : metricOf, user, 0);
        // Marks the entity as transient, so it is never saved.
        entity.setIsTransient(true);
        return entity;
    }

    private static NCWEntityStore getStore(HttpSession session)
    {
        // The store is found by the session's MASTERJSESSIONIDSSO attribute together with the
        // session id.
        return NCWEntityStoreManager.getInstance().getStore(session.getAttribute("MASTERJSESSIONIDSSO"),
                                                             session.getId());
    }

    private static Filter findFilter(String user, String filterName)
    {
        Filter filter = null;
        // The user's own filter comes first; the global one is tried only when that is missing, or
        // when there is no user.
        if (user != null)
        {
            FilterBox box = (FilterBox) getBox("filter", user);
            filter = box == null ? null : box.getFilter(filterName);
        }
        if (filter == null)
        {
            FilterBox box = (FilterBox) getBox("filter", "global");
            filter = box == null ? null : box.getFilter(filterName);
        }
        return filter;
    }

    // The user's (or for "global" the global) filter or view box, loaded if not yet loaded; null
    // if there is none
    private static Object getBox(String type, String boxName)
    {
        // Boxes are loaded lazily, on the first request for each name.
        DAO dao = DAO.getDAO(DAO.XML);
        Object box = "filter".equals(type) ? (Object) dao.getFilterBox(boxName) : (Object) dao.getViewBox(boxName);
        if (box == null)
        {
            try
            {
                // "global" is loaded from the global area and every other name from "users". An
                // IOException reads as "no box"; any other exception is passed on.
                dao.load(type, "global".equals(boxName) ? "global" : "users", boxName);
            }
            catch (IOException e)
            {
                return null;
            }
            // Looked up again after loading; this is still null if the load found no box of that
            // name.
            box = "filter".equals(type) ? (Object) dao.getFilterBox(boxName) : (Object) dao.getViewBox(boxName);
        }
        return box;
    }

    /**
     * The user's view of that name, else the global one; null if there is none.
     */
    static View findView(String user, String viewName)
    {
        View view = null;
        if (user != null)
        {
            ViewBox box = (ViewBox) getBox("view", user);
            view = box == null ? null : box.getView(viewName);
        }
        if (view == null)
        {
            ViewBox box = (ViewBox) getBox("view", "global");
            view = box == null ? null : box.getView(viewName);
        }
        return view;
    }

    /**
     * The user's default view (for "global", the global one): the view called "Default", else
     * the first of the user's views.
     */
    public static View getUserDefaultView(String user) throws Exception
    {
        // Throws EntityException, never returns null, when the box is missing or holds no views.
        ViewBox box = (ViewBox) getBox("view", user);
        if (box == null)
        {
            throw new EntityException("No views for " + user);
        }
        View view = box.getView("Default");
        if (view == null)
        {
            View[] views = box.getViews();
            if (views == null || views.length == 0)
            {
                throw new EntityException("No views for " + user);
            }
            view = views[0];
        }
        return view;
    }

    /**
     * The transient entities made for the user, in every session.
     */
    private static Iterator userEntities(String user, ArrayList stores)
    {
        ArrayList entities = new ArrayList();
        // Walks copies of the manager's stores and of each store's values, not the live
        // collections.
        Iterator it = new ArrayList(NCWEntityStoreManager.getInstance().values()).iterator();
        while (it.hasNext())
        {
            NCWEntityStore store = (NCWEntityStore) it.next();
            Iterator values = new ArrayList(store.values()).iterator();
            while (values.hasNext())
            {
                // Every store value is cast to EntityFiltered; any other kind of value throws
                // ClassCastException.
                EntityFiltered entity = (EntityFiltered) values.next();
                // A null user matches nothing.
                if (user != null && user.equals(entity.getGroup()))
                {
                    entities.add(entity);
                    // One store is added per entity, at the same index, so stores.get(i) is the
                    // store of the i-th entity returned.
                    stores.add(store);
                }
            }
        }
        return entities.iterator();
    }

    /**
     * Removes the user's transient entities of the filter.
     */
    public static void deleteTransientEntities(String user, Filter filter)
    {
        ArrayList stores = new ArrayList();
        Iterator it = userEntities(user, stores);
        // i counts every entity returned, not just those that match, so it stays aligned with
        // stores.
        for (int i = 0; it.hasNext(); i++)
        {
            EntityFiltered entity = (EntityFiltered) it.next();
            if (filter.getFiltername().equals(entity.getFilterName()))
            {
                ((NCWEntityStore) stores.get(i)).remove(entity.getName());
            }
        }
    }

    /**
     * Removes the user's transient entities shown with the view.
     */
    public static void deleteTransientEntities(String user, View view)
    {
        ArrayList stores = new ArrayList();
        Iterator it = userEntities(user, stores);
        for (int i = 0; it.hasNext(); i++)
        {
            EntityFiltered entity = (EntityFiltered) it.next();
            if (view.getViewName().equals(entity.getView()))
            {
                ((NCWEntityStore) stores.get(i)).remove(entity.getName());
            }
        }
    }

    /**
     * Gives the user's transient entities of the filter its new SQL and metric.
     */
    public static void updateTransientEntitiesFilter(String user, Filter filter)
    {
        // The stores are not needed here, so a throwaway list is passed.
        Iterator it = userEntities(user, new ArrayList());
        while (it.hasNext())
        {
            EntityFiltered entity = (EntityFiltered) it.next();
            if (filter.getFiltername().equals(entity.getFilterName()))
            {
                entity.setFilter(filter.getSql());
                // The label is always replaced, even by a blank one. A blank metricShow or
                // metricOf keeps the old value instead of taking the default that newEntity uses.
                entity.setMetricLabel(filter.getMetriclabel());
                if (!Utility.isEmpty(filter.getMetricshow()))
                {
                    entity.setMetricShow(filter.getMetricshow());
                }
                if (!Utility.isEmpty(filter.getMetricof()))
                {
                    entity.setMetricOf(filter.getMetricof());
                }
                entity.smudge();
            }
        }
    }
}
