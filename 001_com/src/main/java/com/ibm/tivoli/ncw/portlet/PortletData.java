package com.ibm.tivoli.ncw.portlet;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.entity.EntityEngine;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.apache.struts.util.LabelValueBean;

/**
 * What the portlets offer in their edit forms: the names bound in each category ("Maps",
 * "Charts", ...), kept up to date by the boxes that own them. The entities and the data sources
 * are read from the entity engine and the data source factory when asked for.
 */
public class PortletData
{
    /** The entity a portlet shows when none is chosen. */
    public static final String DEFAULT_ENTITY = "Critical";

    /**
     * Defaults are kept as text, the form the edit form values take.
     */
    public static final String DEFAULT_SHOW_TOOLBARS = "true";

    public static final String DEFAULT_SHOWAS_MONITORBOX = "false";

    public static final String DEFAULT_MAXIMIZE_AEL_MONITORBOX = "false";

    /** No action on a single click. */
    public static final String DEFAULT_EVENTLIST_CLICK_ACTION = "";

    /** A double click opens the event's information window. */
    public static final String DEFAULT_EVENTLIST_DOUBLECLICK_ACTION = "information";

    public static final String DEFAULT_EVENTLIST_DOUBLECLICK_ACTION_MODIFIED = "false";

    public static final String DEFAULT_METRIC_FUNCTION = "Average";

    public static final String DEFAULT_METRIC_FIELD = "Severity";

    public static final String DEFAULT_CHART_WIDTH = "400";

    public static final String DEFAULT_CHART_HEIGHT = "300";

    public static final String DEFAULT_MAXROWS = "20";

    /** The entity metric functions, as the entity admin page offers them. */
    private static final String[] METRIC_FUNCTIONS = { "Average", "Count", "Sum", "Minimum", "Maximum" };

    /**
     * The empty action must stay first: getTranslatedClickActions relabels index 0 as the bundle's
     * "none" option.
     */
    private static final String[] CLICK_ACTIONS = { "", "information", "journal" };

    /**
     * Built when the class loads, so getPortletObject needs no locking.
     */
    private static final PortletData _instance = new PortletData();

    /**
     * Category name to a TreeSet of names. Categories are added but never dropped, so removeAll
     * leaves one offered but empty.
     */
    private final Map _bindings = new HashMap();

    private PortletData()
    {
    }

    public static PortletData getPortletObject()
    {
        return _instance;
    }

    /**
     * Making the category known first means the cast set is never null. A name added twice is kept
     * once.
     */
    public synchronized void add(String category, String name)
    {
        show(category);
        ((Set) _bindings.get(category)).add(name);
    }

    /**
     * An unknown category or a name not bound is ignored.
     */
    public synchronized void remove(String category, String name)
    {
        Set names = (Set) _bindings.get(category);
        if (names != null)
        {
            names.remove(name);
        }
    }

    public synchronized void removeAll(String category)
    {
        Set names = (Set) _bindings.get(category);
        if (names != null)
        {
            names.clear();
        }
    }

    /**
     * Makes the category known, so it is offered (empty) before its first name is added.
     */
    public synchronized void show(String category)
    {
        if (!_bindings.containsKey(category))
        {
            _bindings.put(category, new TreeSet());
        }
    }

    /**
     * The names bound in the category, sorted for the locale.
     */
    public List<String> getBindings(String category, Locale locale)
    {
        List<String> names = new ArrayList<String>();
        // Entities and data sources are always read live. Names added under these two categories
        // are never returned here.
        if ("Entities".equals(category))
        {
            names.addAll(Arrays.asList(EntityEngine.getInstance().getEntityNames()));
        }
        else if ("Datasources".equals(category))
        {
            names.addAll(NCWDataSourceFactory.getInstance().getDataSourceNames());
        }
        else
        {
            // Only the copy is made under the lock; sorting is done after it, on the caller's own
            // list.
            synchronized (this)
            {
                Set bound = (Set) _bindings.get(category);
                if (bound != null)
                {
                    names.addAll(bound);
                }
            }
        }
        // This replaces the TreeSet's char-code order with the locale's collation order. A null
        // locale sorts by the default locale.
        Collections.sort(names, Collator.getInstance(locale == null ? Locale.getDefault() : locale));
        return names;
    }

    public List<LabelValueBean> getTranslatedMetricFunctions(ResourceBundle bundle, Locale locale)
    {
        return translate(METRIC_FUNCTIONS, "ncw.portlet.editForms.metric.", bundle);
    }

    public List<LabelValueBean> getTranslatedBooleanOptions(ResourceBundle bundle, Locale locale)
    {
        return translate(new String[] { "true", "false" }, "ncw.portlet.editForms.boolean.", bundle);
    }

    public List<LabelValueBean> getTranslatedClickActions(ResourceBundle bundle, Locale locale)
    {
        List<LabelValueBean> actions = translate(CLICK_ACTIONS, "ncw.portlet.editForms.clickaction.", bundle);
        // the empty action is the bundle's own "none" option
        actions.get(0).setLabel(bundle.getString("ncw.portlet.editForms.options.none"));
        return actions;
    }

    /**
     * Each value gets the label found under keyPrefix + value, e.g.
     * "ncw.portlet.editForms.metric.Count". An empty value keeps an empty label, as no key is
     * looked up for it. A key missing from the bundle throws MissingResourceException.
     */
    private List<LabelValueBean> translate(String[] values, String keyPrefix, ResourceBundle bundle)
    {
        List<LabelValueBean> options = new ArrayList<LabelValueBean>();
        for (int i = 0; i < values.length; i++)
        {
            String label = values[i];
            if (label.length() > 0)
            {
                label = bundle.getString(keyPrefix + values[i]);
            }
            options.add(new LabelValueBean(label, values[i]));
        }
        return options;
    }
}
