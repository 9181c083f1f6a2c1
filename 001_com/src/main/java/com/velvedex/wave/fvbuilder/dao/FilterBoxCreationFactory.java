package com.velvedex.wave.fvbuilder.dao;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Creates the filter box of a filterbox element (attribute name) in the data access object;
 * with update set, a box of the same name is replaced.
 */
class FilterBoxCreationFactory extends AbstractObjectCreationFactory
{
    /**
     * Both fields are set once, in the constructor.
     */
    private XMLDAO fm = null;
    private boolean update = false;

    public FilterBoxCreationFactory(XMLDAO fm, boolean update)
    {
        this.fm = fm;
        this.update = update;
    }

    public Object createObject(Attributes attributes) throws Exception
    {
        // The box name comes from the element's name attribute; update decides whether an existing
        // box of that name is replaced.
        return fm.createFilterBox(attributes.getValue("name"), update);
    }
}
