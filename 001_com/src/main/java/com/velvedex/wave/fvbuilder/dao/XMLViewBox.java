/*
 * Keeps the views of one named box in a map keyed by view name, and every read and change takes a
 * lock on that map. createView adds a new view and rejects a name already present. removeView
 * takes a view out only when it belongs to this box. getViews returns all views ordered by name
 * through Utility.sortStringArray with the box's locale.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.utility.Utility;

import java.util.TreeMap;

/**
 * An implementation of ViewBox based on XML repository.
 *
 */
public final class XMLViewBox extends XMLDataBox
    implements ViewBox
{
    /**
     * Constructor initializes the data access object for ViewBox
     *
     * @param fm the data access object servicing this viewbox
     */
    public XMLViewBox(XMLDAO fm, String name)
    {
        this.dao = fm;
        this.boxname = name;
    }

    /** the views under this view box */
    private TreeMap views = new TreeMap();


    /**
     * @return all views of this ViewBox in sorted order
     */
    public View[] getViews()
    {
        synchronized(views)
        {
            View[] results = new View[views.size()];
            // The copy follows the map's key order. The loops below rebuild it by fetching each
            // view by name in locale-sorted order, while the lock is still held.
            results = (View[]) views.values().toArray(results);
            String[] viewNames = new String[views.size()];

            //
            // Sort the view names
            //
            for (int i=0; i<views.size(); i++)
            {
                viewNames[i] = results[i].getViewName();
            }

            viewNames = Utility.sortStringArray(viewNames, locale);

            for (int i=0; i<views.size(); i++)
            {
                results[i] = getView(viewNames[i]);
            }

            return results;
        }
    }

    public View getView(String name)
    {
        synchronized(views)
        {
            return (View) views.get(name);
        }
    }

    public View createView(String viewname)
    {
        synchronized(views)
        {
            // A duplicate view name throws IllegalArgumentException naming the view and this box,
            // and keeps the existing view.
            if (views.get(viewname) != null)
            {
                 throw new IllegalArgumentException("Duplicate view name '"
                                                    + viewname + "' for viewbox '" + this.boxname  + "'");
            }

            View view = new XMLView(this, viewname);
            synchronized(views)
            {
                views.put(viewname, view);
            }
            return view;
        }
    }

    public void removeView(View view)
    {
        // Checked by identity, so a view of another box throws even if a view of that name exists
        // here.
        if (this != view.getViewBox())
            throw new IllegalArgumentException("View not associated with this viewbox '"
                                               + this.boxname  + "'");
        synchronized(views)
        {
            views.remove(view.getViewName());
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("ViewBox[name=");
        sb.append(this.boxname);
        sb.append("]");
        return sb.toString();
    }

}
