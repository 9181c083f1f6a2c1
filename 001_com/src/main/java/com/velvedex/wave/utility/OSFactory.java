package com.velvedex.wave.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one OS (the query front of a data source) per data source name;
 * an empty name stands for the default data source.
 */
public class OSFactory
{
    private static OSFactory _instance;

    private Map _oses = new HashMap();

    /**
     * Created lazily; the lock ensures only one instance.
     */
    public static synchronized OSFactory getInstance()
    {
        if (_instance == null)
        {
            _instance = new OSFactory();
        }
        return _instance;
    }

    /**
     * Entries are never removed, and the lock makes callers asking for the same name share one OS.
     */
    public synchronized OS getOS(String dataSourceName)
    {
        // null and "" share the default OS.
        String key = dataSourceName == null ? "" : dataSourceName;
        OS os = (OS) _oses.get(key);
        if (os == null)
        {
            os = new OS(key);
            _oses.put(key, os);
        }
        return os;
    }
}
