package com.velvedex.wave.applets.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the applets and the pages that embed them, looked up by key.
 */
public class AppletConstants
{
    /** Key of the name of the applet parameter that carries the portal's URI prefix. */
    public static final Integer PORTAL_PREFIX_PARAMETER = Integer.valueOf(1);

    /**
     * Filled once in the static block and only read after that.
     */
    private static final Map<Integer, String> _values = new HashMap<Integer, String>();

    static
    {
        _values.put(PORTAL_PREFIX_PARAMETER, "portalprefix");
    }

    private AppletConstants()
    {
    }

    /**
     * @return the setting of the key, or the default if there is none.
     */
    public static String get(Integer key, String defaultValue)
    {
        String value = _values.get(key);
        // An unknown key gives the default; get(PORTAL_PREFIX_PARAMETER, x) gives "portalprefix".
        return value == null ? defaultValue : value;
    }
}
