/*
 * Keeps one shared instance that adds transient EntityFiltered objects to the NCWEntityStore
 * passed in each request. Each call reports whether the name was newly stored or already present.
 * The store comes from the request, so the registry itself holds no state.
 */
package com.velvedex.ncw.entity.registry;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.entity.NCWEntityConstants;
import com.velvedex.ncw.entity.store.NCWEntityStore;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.EntityFiltered;

/**
 * Registers transient entities in the store a request names.
 */
public class NCWTransientEntityRegistry implements NCWEntityConstants
{
    /**
     * Created eagerly when the class loads; the private constructor keeps other classes from
     * making another instance.
     */
    private static final NCWTransientEntityRegistry _instance = new NCWTransientEntityRegistry();

    private NCWTransientEntityRegistry()
    {
    }

    public static NCWTransientEntityRegistry getInstance()
    {
        return _instance;
    }

    /**
     * Puts the entity the request describes into its container, unless one of that name is there
     * and forceoverwrite is not "true".
     */
    public NCWEntityRegisterResponse register(NCWEntityRegisterRequest request)
    {
        NCWEntityRegisterResponse response = new NCWEntityRegisterResponse();
        NCWEntityStore store = (NCWEntityStore) request.get("container");
        String name = (String) request.get("name");
        String user = (String) request.get("username");
        // Stays exists unless the branch below stores the entity; with forceoverwrite "true", an
        // existing entry is replaced and reported as registered.
        String status = "exists";

        if (!store.containsKey(name) || "true".equals(request.get("forceoverwrite")))
        {
            EntityFiltered entity = new EntityFiltered(null, EntityEngine.getInstance(), name,
                    (String) request.get("sql"), (String) request.get("viewname"),
                    (String) request.get("metriclabel"), (String) request.get("metriccondition"),
                    (String) request.get("metricfield"), user, 0);
            // The entity is marked transient and given the request's data source before it goes
            // into the store.
            entity.setIsTransient(true);
            entity.setDefaultDataSource((String) request.get("datasource"));
            store.put(name, entity);
            status = "registered";
        }
        Nova result = new Nova("entity");
        result.setProperty("status", status);
        result.setProperty("name", name);
        // The group is the requesting user's name and is left out when no username was given.
        if (user != null)
        {
            result.setProperty("group", user);
        }
        // Each call puts exactly one entity child into the response.
        response.addNova(result);
        return response;
    }
}
