/*
 * Keeps the filters of one named box in a map keyed by filter name, and every read and change
 * takes a lock on that map. Filters enter the box only through createFilter, which rejects a name
 * already present. removeFilter takes a filter out only when it belongs to this box. getFilters
 * returns all filters ordered by name using the box's locale.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.utility.Utility;

import java.util.TreeMap;

/**
 * An implementation of FilterBox based on XML repository.
 *
 */
public final class XMLFilterBox extends XMLDataBox
    implements FilterBox
{
    /**
     * Constructor initializes the data access object for this
     * XMLFilterBox.
     *
     * @param dao the data access object servicing this XMLFilterBox
     */
    public XMLFilterBox(XMLDAO dao, String name)
    {
        this.dao = dao;
        this.boxname = name;
    }


    /** the filters under this filter box */
    private TreeMap filters = new TreeMap();

    /**
     * @return all filters of this FilterBox in sorted order
     */
    public Filter[] getFilters()
    {
        synchronized(filters)
        {
            Filter[] results = new XMLFilter[filters.size()];
            // Values are first copied in the map's own key order. The loops below then replace
            // each slot by looking up the name at that position in the locale-sorted name list,
            // while the lock is still held.
            results = (Filter[]) filters.values().toArray(results);
            String[] filterNames = new String[filters.size()];

            //
            // Sort the filter names
            //
            for (int i=0; i<filters.size(); i++)
            {
                filterNames[i] = results[i].getFiltername();
            }

            filterNames = Utility.sortStringArray(filterNames, locale);

            for (int i=0; i<filters.size(); i++)
            {
                results[i] = getFilter(filterNames[i]);
            }

            return results;
        }
    }

    public Filter getFilter(String name)
    {
        synchronized(filters)
        {
            return (Filter) filters.get(name);
        }
    }

    public Filter createFilter(String filtername)
    {
        synchronized(filters)
        {
            // A duplicate name throws IllegalArgumentException and leaves the existing filter in
            // place.
            if (filters.get(filtername) != null)
            {
                 throw new IllegalArgumentException("Duplicate filter name '" + filtername + "'");
            }

            Filter filter = new XMLFilter(this, filtername);
            synchronized(filters)
            {
                filters.put(filtername, filter);
            }
            return filter;
        }
    }


    public void removeFilter(Filter filter)
    {
        // Membership is checked by object identity, so a filter from another box throws
        // IllegalArgumentException even if it has the same name.
        if (this != filter.getFilterBox())
            throw new IllegalArgumentException("Filter not associated with this user");
        synchronized(filters)
        {
            filters.remove(filter.getFiltername());
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("FilterBox[name=");
        sb.append(this.boxname);
        sb.append("]");
        return sb.toString();
    }

    /** Constructor */
    public XMLFilterBox()
    {
    }

}
