package com.velvedex.wave.utility;

/**
 * The server settings: the System properties that server.init is loaded into at start-up
 * (Utility.loadSystemProperties).
 */
public class WebtopProps
{
    private static final WebtopProps _instance = new WebtopProps();

    private WebtopProps()
    {
    }

    public static WebtopProps getInstance()
    {
        return _instance;
    }

    public String getProperty(String key)
    {
        // Reads the live System properties on each call, so values merged later are seen.
        return System.getProperty(key);
    }

    /**
     * A file or directory setting, with "%%" replaced by the profile root; null if not set.
     */
    public String getFileProperty(String key)
    {
        // There is no default path, so an unset key gives null.
        return LogFile.expandPath(key, null);
    }
}
