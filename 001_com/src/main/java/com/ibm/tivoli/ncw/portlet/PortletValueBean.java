/*
 * Holds the edit-form values that portlet forms share, as plain fields behind getters and setters
 * with no checks, defaults or conversions; TableviewPortletValueBean extends it with its map and
 * row settings. Every field starts null (false for useCustomizer) until a setter runs, so a caller
 * must fill the bean before a form reads it. The list setters keep the caller's list object
 * itself, so later changes to that list show through the getters.
 */
package com.ibm.tivoli.ncw.portlet;

import java.util.List;

/**
 * The values every portlet edit form shares: title, size, data source, entity choices and the
 * options offered for them.
 */
public class PortletValueBean
{
    private String title;
    /**
     * Height and width are kept as text, so a value such as "300" is neither parsed nor
     * range-checked here.
     */
    private String height;
    private String previousHeight;
    private String width;
    private String datasource;
    private String entity;
    private boolean useCustomizer;
    /**
     * These lists are raw, so any element type can be stored and readers must cast.
     */
    private List entities;
    private List allEntities;
    private List allDatasources;
    private List booleanOptions;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getHeight()
    {
        return height;
    }

    public void setHeight(String height)
    {
        this.height = height;
    }

    public String getPreviousHeight()
    {
        return previousHeight;
    }

    public void setPreviousHeight(String previousHeight)
    {
        this.previousHeight = previousHeight;
    }

    public String getWidth()
    {
        return width;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public String getDatasource()
    {
        return datasource;
    }

    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public boolean isUseCustomizer()
    {
        return useCustomizer;
    }

    public void setUseCustomizer(boolean useCustomizer)
    {
        this.useCustomizer = useCustomizer;
    }

    public List getEntities()
    {
        return entities;
    }

    public void setEntities(List entities)
    {
        this.entities = entities;
    }

    public List getAllEntities()
    {
        return allEntities;
    }

    public void setAllEntities(List allEntities)
    {
        this.allEntities = allEntities;
    }

    public List getAllDatasources()
    {
        return allDatasources;
    }

    public void setAllDatasources(List allDatasources)
    {
        this.allDatasources = allDatasources;
    }

    public List getBooleanOptions()
    {
        return booleanOptions;
    }

    public void setBooleanOptions(List booleanOptions)
    {
        this.booleanOptions = booleanOptions;
    }
}
