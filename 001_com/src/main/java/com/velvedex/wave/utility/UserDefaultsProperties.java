package com.velvedex.wave.utility;

import com.velvedex.ncw.preferences.UserPreferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The preferences every user starts with: one property per preference name, read once from the
 * file named by the system property users.defaults.file (default
 * %%/etc/webtop/userdefaults.properties). The names listed here are also the preferences sent
 * to the AEL and map applets.
 */
public class UserDefaultsProperties extends Properties
{
    /**
     * Built when the class is first used, so the file is read once and later edits are not seen.
     */
    private static UserDefaultsProperties _instance = new UserDefaultsProperties();

    private UserDefaultsProperties()
    {
        // The system property names the file; "%%" in the path becomes the profile root.
        String fileName = Utility.expandPath("users.defaults.file", "%%/etc/webtop/userdefaults.properties");
        try
        {
            InputStream in = new FileInputStream(fileName);
            try
            {
                load(in);
            }
            finally
            {
                // Closed even when load throws.
                in.close();
            }
        }
        catch (IOException e)
        {
            // Users then start with no preferences set
            LogFile.println("WARNING UserDefaultsProperties: cannot read user defaults " + fileName + " - " + e.getMessage());
        }
    }

    public static UserDefaultsProperties getInstance()
    {
        return _instance;
    }

    /**
     * A new UserPreferences holding every default, so the caller may change and save it.
     */
    public UserPreferences getDefaultUserPreferences()
    {
        // A fresh object on each call, so changes the caller makes never reach the shared
        // defaults.
        UserPreferences preferences = new UserPreferences();
        for (Enumeration names = propertyNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            // Every value is a String, as read from the file.
            preferences.setPreference(name, getProperty(name));
        }
        return preferences;
    }
}
