package com.velvedex.wave.fvbuilder.dao;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Creates the view box of a viewbox element (attribute name) in the data access object.
 */
class ViewBoxCreationFactory extends AbstractObjectCreationFactory
{
    private XMLDAO fm = null;
    private boolean update = false;

    public ViewBoxCreationFactory(XMLDAO fm, boolean update)
    {
        this.fm = fm;
        this.update = update;
    }

    public Object createObject(Attributes attributes) throws Exception
    {
        // Same as the filter box factory: name from the element, and update passed on to the data
        // access object.
        return fm.createViewBox(attributes.getValue("name"), update);
    }
}
