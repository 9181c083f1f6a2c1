/*
 * Builds the Nova form of an entity under the element name entity by copying from an
 * EntityFiltered.
 */
package com.velvedex.ncw.entity;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.entity.EntityFiltered;

/**
 * A transient entity as a Nova: its name, group, view, filter and data source.
 */
public class NCWEntity extends Nova implements NCWEntityConstants
{
    public NCWEntity()
    {
        super("entity");
    }

    public void setSource(EntityFiltered entity)
    {
        // The name is written even when null; the other four properties are written only when
        // present.
        setProperty("name", entity.getName());
        setIfSet("group", entity.getGroup());
        setIfSet("view", entity.getView());
        setIfSet("filter", entity.getFilter());
        setIfSet("datasource", entity.getDefaultDataSource());
    }

    /**
     * Skipping nulls leaves a property absent instead of setting it to null.
     */
    private void setIfSet(String name, String value)
    {
        if (value != null)
        {
            setProperty(name, value);
        }
    }
}
