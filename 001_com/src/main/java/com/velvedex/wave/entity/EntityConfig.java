package com.velvedex.wave.entity;

import com.velvedex.wave.utility.DataHolder;

/**
 * What an entity needs of its engine: where its files live, the user filters and the status
 * query against the event server.
 */
public interface EntityConfig
{
    /**
     * The number of smudges after which a status held for a user filter and data source that
     * nobody reads any more is dropped.
     */
    int getMaxCountAge();

    /**
     * The user's own event filter, or null if the user has none.
     */
    String getFilter(String user);

    /**
     * Fills dataHolder with the status of the events matching filter and the user filter on the
     * data source: the metric (metricSql, e.g. "avg(Severity), "), the lowest and highest
     * severity and the number of events at each severity.
     */
    void getStatusSummary(String userFilter, String filter, String metricSql, String dataSource,
                          DataHolder dataHolder) throws Exception;

    /**
     * The entity folder; it ends with a path separator.
     */
    String getBasePath();

    /**
     * True if a group of that name is held by the engine. Groups are keyed by name, so one name
     * means one group; after start the default group always answers true.
     */
    boolean hasGroup(String groupName);
}
