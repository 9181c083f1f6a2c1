package com.velvedex.wave.applets.ael.view;

import java.util.HashMap;
import java.util.Map;

/**
 * The type codes of the event fields of each data source, learnt from the events received
 * (0 integer, 2 string, 6 real, as the data sources number them).
 */
public class ViewManager
{
    private static ViewManager _instance;

    private final Map<String, Integer> _types = new HashMap<String, Integer>();

    private ViewManager()
    {
    }

    public static synchronized ViewManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new ViewManager();
        }
        return _instance;
    }

    /**
     * Records the type of a field from one of its values.
     */
    public synchronized void learnColumnType(String dataSource, String field, Object value)
    {
        // Stays -1 for other types, null included; such values record nothing and leave any known
        // type in place.
        int type = -1;
        if (value instanceof Integer || value instanceof Long || value instanceof Short)
        {
            type = 0;
        }
        else if (value instanceof String)
        {
            type = 2;
        }
        else if (value instanceof Double || value instanceof Float)
        {
            type = 6;
        }
        if (type != -1)
        {
            // The key joins data source and field with a newline, e.g. "ds1\nSeverity"; the latest
            // value wins, so a field seen as Integer and then String ends as 2.
            _types.put(dataSource + "\n" + field, Integer.valueOf(type));
        }
    }

    /**
     * @return the type code of the field, -1 if unknown.
     */
    public synchronized int getColumnType(String dataSource, String field)
    {
        Integer type = _types.get(dataSource + "\n" + field);
        return type == null ? -1 : type.intValue();
    }
}
