package com.velvedex.wave.entity;

/**
 * Makes the groups and entities read by the entity loaders. An entity added here is put in the
 * factory's entity table; the loader then adds it to its group.
 */
interface EntityFactory
{
    /**
     * A new, empty group; path is its folder below the entity folder (null for the top group).
     */
    EntityGroup getNewEntityGroup(String groupName, String[] path);

    /**
     * The store type of new entities: 0 stored in their group's entity.group file, 1 each in its
     * own .ent file.
     */
    int getDefaultStoreOption();

    /**
     * Filter form: the entity's events are picked by the SQL text in filter, and storeType takes
     * the values of getDefaultStoreOption.
     */
    void addEntity(String name, String filter, String view, String metricLabel, String metricShow,
                   String metricOf, boolean save, int storeType, boolean overwrite)
        throws EntityException, CantModifyEntityException;

    /**
     * Dependency form: the entity is built from the named entities instead of from a filter.
     */
    void addEntity(String name, String[] dependencies, String view, String metricLabel,
                   String metricShow, String metricOf, boolean save, int storeType, boolean overwrite)
        throws EntityException, CantModifyEntityException;

    /**
     * The path forms also say where the entity goes: path below the entity folder, and the group
     * it joins.
     */
    void addEntity(String[] path, String name, String filter, String view, String metricLabel,
                   String metricShow, String metricOf, String group, boolean save, int storeType,
                   boolean overwrite)
        throws EntityException, CantModifyEntityException;

    void addEntity(String[] path, String name, String[] dependencies, String view, String metricLabel,
                   String metricShow, String metricOf, String group, boolean save, int storeType,
                   boolean overwrite)
        throws EntityException, CantModifyEntityException;
}
