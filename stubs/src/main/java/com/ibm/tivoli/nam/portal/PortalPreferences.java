// Stand-in for the portal server's portlet preferences (the portal product is not available).
package com.ibm.tivoli.nam.portal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletPreferences;

/**
 * A working copy of one portlet window's stored preferences: changes are kept in the store only
 * when store() is called.
 */
public class PortalPreferences implements PortletPreferences
{
    private final Map<String, String[]> _stored;
    private final Map<String, String[]> _values;

    public PortalPreferences(Map<String, String[]> stored)
    {
        _stored = stored;
        synchronized (stored)
        {
            _values = new HashMap<String, String[]>(stored);
        }
    }

    public boolean isReadOnly(String name)
    {
        return false;
    }

    public String getValue(String name, String defaultValue)
    {
        String[] values = _values.get(name);
        return values == null || values.length == 0 || values[0] == null ? defaultValue : values[0];
    }

    public String[] getValues(String name, String[] defaultValues)
    {
        String[] values = _values.get(name);
        return values == null ? defaultValues : values;
    }

    public void setValue(String name, String value)
    {
        _values.put(name, new String[] { value });
    }

    public void setValues(String name, String[] values)
    {
        _values.put(name, values);
    }

    public Enumeration<String> getNames()
    {
        return Collections.enumeration(_values.keySet());
    }

    public Map<String, String[]> getMap()
    {
        return Collections.unmodifiableMap(_values);
    }

    /**
     * Drops the value, where a portlet container restores the stored default for that preference
     * if it has one.
     */
    public void reset(String name)
    {
        _values.remove(name);
    }

    /**
     * Stores in any phase; the Portlet API throws IllegalStateException when store is called
     * during render.
     */
    public void store()
    {
        synchronized (_stored)
        {
            _stored.clear();
            _stored.putAll(_values);
        }
    }
}
