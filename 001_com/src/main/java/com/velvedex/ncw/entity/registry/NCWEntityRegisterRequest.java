package com.velvedex.ncw.entity.registry;

import com.velvedex.ncw.entity.NCWEntityConstants;

import java.util.HashMap;

/**
 * A request to register a transient entity: "container" (the NCWEntityStore), "name", "username",
 * "sql", "datasource", "viewname", "metriclabel", "metriccondition" (e.g. Average), "metricfield"
 * (e.g. Severity), "forceoverwrite" ("true" to replace an entity of the same name); or, for a
 * removal, "entities" and "groups" (comma lists, "*" for all).
 */
public class NCWEntityRegisterRequest extends HashMap implements NCWEntityConstants
{
    public NCWEntityRegisterRequest()
    {
    }
}
