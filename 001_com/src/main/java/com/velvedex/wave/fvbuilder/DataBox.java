package com.velvedex.wave.fvbuilder;

import com.velvedex.wave.fvbuilder.dao.XMLDAO;

/**
 * A box of filters or views: a user's own (named after the user) or the global one ("global").
 */
public interface DataBox
{
    /**
     * The user's name for a user's box, or "global" for the shared one.
     */
    public String getBoxname();

    /**
     * @return the data access object that loads and saves this box
     */
    public XMLDAO getXMLDAO();

    /**
     * Sets the locale the box's entries are sorted in.
     */
    public void setLocale(java.util.Locale locale);
}
