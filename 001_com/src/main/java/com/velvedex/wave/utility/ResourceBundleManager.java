package com.velvedex.wave.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Loads resource bundles from the class path, keeping one source per name and locale.
 */
public class ResourceBundleManager
{
    private static final ResourceBundleManager _instance = new ResourceBundleManager();
    private Map _sources = new HashMap();

    private ResourceBundleManager()
    {
    }

    public static ResourceBundleManager getInstance()
    {
        return _instance;
    }

    /**
     * @throws java.util.MissingResourceException if no bundle of that name exists
     */
    public synchronized ResourceBundleSource getResourceBundleSource(String name, Locale locale)
    {
        String key = name + "_" + locale;
        ResourceBundleSource source = (ResourceBundleSource) _sources.get(key);
        if (source == null)
        {
            source = new ResourceBundleSource(ResourceBundle.getBundle(name, locale));
            _sources.put(key, source);
        }
        return source;
    }
}
