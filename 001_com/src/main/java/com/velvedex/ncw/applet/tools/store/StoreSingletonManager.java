/*
 * Keeps named objects in a map inside one shared manager instance, created on the first
 * getInstance call, so code can register an object under a name and fetch it elsewhere.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.SingletonManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers Singletons for the Prompt Store.
 *
 */
public class StoreSingletonManager implements SingletonManager
{
    private StoreSingletonManager()
    {

    }

    /**
     * Returns an instance of Store singleton manager.
     *
     * @return an instance of this singleton class
     */
    public static SingletonManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new StoreSingletonManager();
        }
        return _instance;
    }

    public Object getSingleton(String singletonName)
    {
        assert singletonName != null && !singletonName.equals("") : "singletonName must not be null or \"\"!";
        // Returns null for a name that was never registered or has been deregistered; callers cast
        // the stored Object to its type.
        return _singletons.get(singletonName);
    }

    public void registerSingleton(String singletonName, Object singleton)
    {
        assert singletonName != null && !singletonName.equals("") : "singletonName must not be null or \"\"!";
        assert singleton != null : "singleton must not be null!";
        // Registering an existing name replaces the earlier object.
        _singletons.put(singletonName, singleton);
    }

    public void deregisterSingleton(String singletonName)
    {
        // Removing an unknown name does nothing.
        _singletons.remove(singletonName);
    }

    /**
     * Deregisters all Singletons.
     */
    public void deregisterAll()
    {
        _singletons.clear();
    }

    /**
     * Variable for singleton behaviour.
     */
    private static SingletonManager _instance;

    private Map _singletons = new HashMap();
}
