package com.velvedex.wave.utility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of one resource bundle.
 */
public class ResourceBundleSource
{
    private ResourceBundle _bundle;

    public ResourceBundleSource(ResourceBundle bundle)
    {
        _bundle = bundle;
    }

    /**
     * @throws MissingResourceException if the key is not in the bundle
     */
    public String getString(String key)
    {
        return _bundle.getString(key);
    }

    /**
     * Like getString, but a missing key gives defaultValue instead of throwing.
     */
    public String str(String key, String defaultValue)
    {
        try
        {
            return _bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return defaultValue;
        }
    }
}
