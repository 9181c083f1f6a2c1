package com.velvedex.wave.applets.ael.preferences;

import com.velvedex.ncoweb.nova.Nova;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The user's AEL preferences, as the UserProperties servlet sends them.
 */
public class PreferenceManager
{
    private static PreferenceManager _instance;

    private Properties _preferences = new Properties();

    private PreferenceManager()
    {
    }

    /**
     * Created on first use; synchronized so that every caller shares one set of preferences.
     */
    public static synchronized PreferenceManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new PreferenceManager();
        }
        return _instance;
    }

    /**
     * Takes the preferences from the properties of a "preferences" Nova.
     */
    public synchronized void setPreferences(Nova preferences)
    {
        // Merges rather than replaces: names absent from the Nova keep their earlier values.
        for (Enumeration<String> names = preferences.getPropertyNames(); names.hasMoreElements();)
        {
            String name = names.nextElement();
            Object value = preferences.getProperty(name, null);
            // Properties takes no null values, so a null also leaves any earlier value in place.
            if (value != null)
            {
                _preferences.setProperty(name, value.toString());
            }
        }
    }

    /**
     * @return the preference, or null if it is not set.
     */
    public synchronized String getStringValue(String name)
    {
        return _preferences.getProperty(name);
    }

    /**
     * @return true if the preference is set to true.
     */
    public boolean getBooleanValue(String name)
    {
        // An unset preference, or any text other than "true" in any letter case, gives false.
        return Boolean.valueOf(getStringValue(name)).booleanValue();
    }
}
