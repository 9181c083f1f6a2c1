package com.velvedex.ncw.entity.registry;

import com.velvedex.ncw.entity.NCWEntityConstants;

import java.util.HashMap;

/**
 * A request to register a transient entity: "container" (the NCWEntityStore), "name", "username",
 * "sql", "datasource", "viewname", "metriclabel", "metriccondition" (e.g. Average), "metricfield"
 * (e.g. Severity), "forceoverwrite" ("true" to replace an entity of the same name).
 */
public class NCWEntityRegisterRequest extends HashMap implements NCWEntityConstants
{
    /**
     * "forceoverwrite" must be the String "true" exactly. Boolean.TRUE or "TRUE" does not
     * overwrite.
     */
    public NCWEntityRegisterRequest()
    {
    }
}
