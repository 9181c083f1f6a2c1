package com.velvedex.wave.utility;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The old three-letter time zone IDs, each mapped to the full ID that replaces it. Such IDs are
 * left out of the time zone choices, and a preference holding one is read as its replacement.
 */
public class TimeZoneConstants
{
    /**
     * Filled once at class load and never changed afterwards; getMapping returns this same map, so
     * callers must not modify it.
     */
    private static final Map _mapping = new HashMap();

    static
    {
        Iterator ids = ZoneId.SHORT_IDS.entrySet().iterator();
        while (ids.hasNext())
        {
            Map.Entry id = (Map.Entry) ids.next();
            String target = (String) id.getValue();
            // Fixed offsets such as "-05:00" are written in the form java.util.TimeZone reads
            if (target.startsWith("+") || target.startsWith("-"))
            {
                // For example "EST" maps to "-05:00", stored as "GMT-05:00".
                target = "GMT" + target;
            }
            _mapping.put(id.getKey(), target);
        }
    }

    public static Map getMapping()
    {
        return _mapping;
    }
}
