package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.Data;

/**
 * The data source part shared by the XML filters and views.
 */
public abstract class XMLData implements Data
{
    /** the name of the data source the entry was built for */
    protected String os = null;

    public String getOs()
    {
        return os;
    }

    /**
     * The name is stored as given; null is kept and not replaced by the default source.
     */
    public void setOs(String os)
    {
        this.os = os;
    }
}
