package com.velvedex.wave.configmanager;

import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.map.MapBox;

/**
 * Checks that a name given in configuration data names something that exists.
 */
public class ConfigData
{
    public ConfigData()
    {
    }

    /**
     * type "users": a user known to the security service; type "maps": a map loaded in MapBox.
     * Any other type is not valid.
     */
    public static boolean validateData(String type, String data)
    {
        // The constant comes first, so a null type falls through to false instead of throwing.
        if ("users".equals(type))
        {
            return NCWUserManager.userExists(data);
        }
        if ("maps".equals(type))
        {
            return MapBox.getInstance().validMapName(data);
        }
        // Only "users" and "maps" are checked; every other type is rejected.
        return false;
    }
}
