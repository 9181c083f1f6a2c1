package com.ibm.tivoli.ncw.portlet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the portlets offer in their edit forms: the names bound in each category ("Maps",
 * "Charts", ...), kept up to date by the boxes that own them.
 */
public class PortletData
{
    private static final PortletData _instance = new PortletData();

    private final Map _bindings = new HashMap();

    private PortletData()
    {
    }

    public static PortletData getPortletObject()
    {
        return _instance;
    }

    public synchronized void add(String category, String name)
    {
        Set names = (Set) _bindings.get(category);
        if (names == null)
        {
            names = new TreeSet();
            _bindings.put(category, names);
        }
        names.add(name);
    }

    public synchronized void remove(String category, String name)
    {
        Set names = (Set) _bindings.get(category);
        if (names != null)
        {
            names.remove(name);
        }
    }
}
