/*
 * Stand-in for the portal security service's log manager
 * (com.ibm.tivoli.nam.security.log.DCILogManager): one manager per component name, each over
 * the java.util.logging logger of that name.
 */
package com.ibm.tivoli.nam.security.log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DCILogManager
{
    private static final Map<String, DCILogManager> MANAGERS = new HashMap<String, DCILogManager>();

    private final Logger _logger;

    private DCILogManager(String component)
    {
        _logger = Logger.getLogger(component);
    }

    public static synchronized DCILogManager getInstance(String component)
    {
        return MANAGERS.computeIfAbsent(component, DCILogManager::new);
    }
}
