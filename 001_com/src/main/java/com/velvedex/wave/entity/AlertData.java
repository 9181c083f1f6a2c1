package com.velvedex.wave.entity;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.wave.fvbuilder.VisualEntry;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.NoSuchViewException;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * The event queries of the event lists: the events of an entity (its filter and the user's
 * filter) with the fields and order of the entity's view (a system view, or for a user's
 * transient entity one of the user's views), those changed since a time, and their
 * serials. With a top-n value (ael.topn.value) only the first n events are read.
 */
public class AlertData
{
    private static final AlertData _instance = new AlertData();

    protected AlertData()
    {
    }

    public static AlertData getInstance()
    {
        return _instance;
    }

    /**
     * The most events an event list reads (0 for all).
     */
    public int getTopNValue(String user)
    {
        // Read from the system property on every call; a missing or non-numeric value gives 0,
        // which reads every event.
        return Integer.getInteger("ael.topn.value", 0).intValue();
    }

    /**
     * 1 if the event lists follow which events enter and leave the top n.
     */
    public int getTopNRefresh()
    {
        // Follows the same property rules; 0 when the property is not set.
        return Integer.getInteger("ael.topn.refresh", 0).intValue();
    }

    public boolean isTopNSupported(String dataSource)
    {
        // The same answer holds for every data source; it depends only on the configured top-n
        // value.
        return getTopNValue(null) > 0;
    }

    /**
     * The fields the entity's events are read with: those of its view that the data source has,
     * and Serial, StateChange, Severity, Acknowledged and Class, which the event lists read.
     */
    public String[] getQueryFieldsAsArray(String entity, HttpSession session, String dataSource) throws Exception
    {
        Object view = getView(entity, session);
        List fields = new ArrayList();
        if (view instanceof View)
        {
            fields.addAll(Arrays.asList(((View) view).getFilteredFieldsAsArray(dataSourceName(dataSource))));
        }
        else
        {
            // Any view that is not a system View is a filter and view builder View.
            Iterator entries = ((com.velvedex.wave.fvbuilder.View) view).getFilteredVisualEntries(
                    dataSourceName(dataSource)).iterator();
            while (entries.hasNext())
            {
                fields.add(((VisualEntry) entries.next()).getFieldName());
            }
        }
        // These are added only when the view lacks them, after its fields, so view order is kept
        // and no field repeats. Node,Severity becomes
        // Node,Severity,Serial,StateChange,Acknowledged,Class.
        String[] needed = { "Serial", "StateChange", "Severity", "Acknowledged", "Class" };
        for (int i = 0; i < needed.length; i++)
        {
            if (!fields.contains(needed[i]))
            {
                fields.add(needed[i]);
            }
        }
        return (String[]) fields.toArray(new String[fields.size()]);
    }

    /**
     * The entity's events as rows of the query fields.
     */
    public List getAlerts(String entity, String dataSource, HttpSession session) throws Exception
    {
        return select(entity, dataSource, session, fieldList(entity, session, dataSource), null);
    }

    /**
     * The entity's events whose StateChange is at or after the time (seconds).
     */
    public List getChangedAlerts(String entity, String dataSource, HttpSession session, long timeStamp)
        throws Exception
    {
        // Inclusive: with 100, an event changed at 100 is read.
        return select(entity, dataSource, session, fieldList(entity, session, dataSource),
                      "StateChange >= " + timeStamp);
    }

    /**
     * As above for the events of the old serials, plus every event of the added serials (each a
     * comma list of serials, either may be empty).
     */
    public List getChangedAlerts(String entity, String dataSource, HttpSession session, long timeStamp,
                                 String oldSerials, String addedSerials) throws Exception
    {
        // With timeStamp 100, oldSerials "1,2" and addedSerials "5" the condition is "( (
        // StateChange >= 100 and Serial in (1,2) ) or Serial in (5) )".
        String changed = Utility.isEmpty(oldSerials) ? null
                         : "( StateChange >= " + timeStamp + " and Serial in (" + oldSerials + ") )";
        String added = Utility.isEmpty(addedSerials) ? null : "Serial in (" + addedSerials + ")";
        if (changed == null && added == null)
        {
            // With nothing to ask for, no query is sent and an empty list is returned rather than
            // null.
            return new ArrayList();
        }
        String condition = changed == null ? added : (added == null ? changed : "( " + changed + " or " + added + " )");
        return select(entity, dataSource, session, fieldList(entity, session, dataSource), condition);
    }

    /**
     * The serials of the entity's events, one per row.
     */
    public List getAlertSerials(String entity, String dataSource, HttpSession session) throws Exception
    {
        // Reads only Serial, but under the same filters, top n and sort as the full rows.
        return select(entity, dataSource, session, "Serial", null);
    }

    private String fieldList(String entity, HttpSession session, String dataSource) throws Exception
    {
        // Joined without spaces, e.g. "Node,Serial".
        return String.join(",", getQueryFieldsAsArray(entity, session, dataSource));
    }

    /**
     * The entity's view: a system view, else one of the user's (or the global) views of the
     * filter and view builder.
     */
    private Object getView(String entity, HttpSession session) throws Exception
    {
        String name = EntityEngine.getInstance().getEntityView(entity, session);
        try
        {
            return ViewBox.getInstance().getView(name);
        }
        catch (NoSuchViewException e)
        {
            // The user's views are searched under the session's login name; with no session that
            // name is null.
            Object view = TransientEntityFactory.findView(
                    session == null ? null : (String) session.getAttribute("login.name"), name);
            if (view == null)
            {
                // The system lookup's exception is rethrown when the user's views lack the name as
                // well.
                throw e;
            }
            return view;
        }
    }

    private String getSortStatement(Object view, String dataSource)
    {
        return (view instanceof View) ? ((View) view).getFilteredSortStatement(dataSource)
               : ((com.velvedex.wave.fvbuilder.View) view).getFilteredSortStatement(dataSource);
    }

    private static String dataSourceName(String dataSource) throws Exception
    {
        // A null or empty name gives the factory's default data source.
        return Utility.isEmpty(dataSource) ? NCWDataSourceFactory.getInstance().getDefaultDataSourceName()
                                           : dataSource;
    }

    private List select(String entity, String dataSource, HttpSession session, String fields, String condition)
        throws Exception
    {
        EntityEngine engine = EntityEngine.getInstance();
        String name = dataSourceName(dataSource);
        List conditions = new ArrayList();
        String filter = engine.getEntityFilter(entity, session);
        if (!Utility.isEmpty(filter))
        {
            // Each filter is wrapped in parentheses so that an "or" inside it stays within the
            // "and" that joins the conditions.
            conditions.add("( " + filter + " )");
        }
        String userFilter = session == null ? null : engine.getFilter((String) session.getAttribute("login.name"));
        if (!Utility.isEmpty(userFilter))
        {
            conditions.add("( " + userFilter + " )");
        }
        if (condition != null)
        {
            conditions.add(condition);
        }
        int topN = isTopNSupported(name) ? getTopNValue(null) : 0;
        StringBuffer sql = new StringBuffer("select ");
        if (topN > 0)
        {
            // With 100, the query starts "select top 100 Serial from alerts.status".
            sql.append("top ").append(topN).append(" ");
        }
        sql.append(fields).append(" from alerts.status");
        for (int i = 0; i < conditions.size(); i++)
        {
            // The first condition follows "where" and the rest follow "and", e.g. " where ( f )
            // and ( u ) and StateChange >= 100".
            sql.append(i == 0 ? " where " : " and ").append(conditions.get(i));
        }
        // The sort statement is appended directly after the last condition, with no separator
        // added here.
        sql.append(getSortStatement(getView(entity, session), name)).append(";");

        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(name);
        NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) ds.doQuery(new NCWSimpleSQLQueryRequest(sql.toString()));
        // A failed query gives null, unlike the empty list returned when there is nothing to ask
        // for.
        return (result == null || result.getStatus() != 0) ? null : result.getResultsList();
    }
}
