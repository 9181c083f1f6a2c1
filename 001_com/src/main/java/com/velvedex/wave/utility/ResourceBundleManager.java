package com.velvedex.wave.utility;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles from the class path (ResourceBundle keeps them cached).
 */
public class ResourceBundleManager
{
    /**
     * Holds no state: each call goes to ResourceBundle.getBundle, which falls back through parent
     * locales.
     */
    private static final ResourceBundleManager _instance = new ResourceBundleManager();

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
    public ResourceBundleSource getResourceBundleSource(String name, Locale locale)
    {
        return new ResourceBundleSource(ResourceBundle.getBundle(name, locale));
    }
}
