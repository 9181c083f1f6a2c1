package com.velvedex.wave.applets.ael.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the applet's translated strings from its resource bundles.
 */
public class ResourceManager
{
    /**
     * Static, so setLocale affects every later lookup in the applet.
     */
    private static Locale _locale = Locale.getDefault();

    private ResourceManager()
    {
    }

    /**
     * Sets the locale the strings are read in (the applet's Locale-* parameters).
     */
    public static void setLocale(Locale locale)
    {
        _locale = locale;
    }

    /**
     * @return the string of the key in the bundle, or the default if there is none.
     */
    public static String getStringResource(String bundle, String key, String defaultValue)
    {
        try
        {
            // The bundle is looked up on every call; a missing bundle and a missing key both give
            // the default.
            return ResourceBundle.getBundle(bundle, _locale).getString(key);
        }
        catch (MissingResourceException mre)
        {
            return defaultValue;
        }
    }
}
