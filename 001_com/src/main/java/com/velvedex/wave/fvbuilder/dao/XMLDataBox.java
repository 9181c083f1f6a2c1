package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.DataBox;

import java.util.Locale;

/**
 * The name and data access object shared by the XML filter and view boxes.
 */
public abstract class XMLDataBox implements DataBox
{
    /** the data access object servicing this box */
    protected XMLDAO dao = null;

    /** the user name, or "global" */
    protected String boxname = null;

    /** the locale the entries are sorted in; null for the default locale */
    protected Locale locale = null;

    public String getBoxname()
    {
        return boxname;
    }

    public XMLDAO getXMLDAO()
    {
        return dao;
    }

    /**
     * This only stores the locale and sorts nothing. A change therefore shows only where the
     * entries are sorted later. Null means the default locale.
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
}
