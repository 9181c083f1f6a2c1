package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Creates a view of a view element (attributes viewName, os) in the view box on top of the
 * digester stack; the type (0 user, 1 global) comes from the box being loaded.
 */
class ViewCreationFactory extends AbstractObjectCreationFactory
{
    private XMLDAO fm = null;
    private int type = 0;

    public ViewCreationFactory(XMLDAO fm, int type)
    {
        this.fm = fm;
        this.type = type;
    }

    public Object createObject(Attributes attributes) throws Exception
    {
        // The enclosing view box must be the top of the digester stack; peek leaves it there for
        // the views that follow.
        ViewBox viewbox = (ViewBox) digester.peek();
        View view = viewbox.createView(attributes.getValue("viewName"));

        view.setViewtype(type);

        // As for filters, a view without a data source belongs to the default one
        String os = attributes.getValue("os");
        // An os that is blank or only whitespace counts as missing, just like an absent attribute.
        if (os == null || os.trim().equals(""))
            os = NCWDataSourceFactory.getInstance().getDefaultDataSource().getName();

        view.setOs(os);
        return view;
    }
}
