/*
 * Builds one sort column per parsed element, as a Digester object-creation factory. It takes the
 * View on top of the digester stack and registers a new sort column there under the element's
 * fieldName. It then sets the column's order and sequence number from the attributes. setDigester
 * must be called before parsing.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.SortColumn;
import com.velvedex.wave.fvbuilder.View;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Create SortColumn object according to the results of the parsing
 * on a single view.
 *
 */
class SortColumnCreationFactory
    implements ObjectCreationFactory
{
    /* Data Access Object */
    private XMLDAO fm = null;

    /* Parse the info of one Sortcolumn */
    private Digester digester = null;

    public SortColumnCreationFactory(XMLDAO fm)
    {
        this.fm = fm;
    }

    public Digester getDigester()
    {
        return digester;
    }

    public void setDigester(Digester digester)
    {
        this.digester = digester;
    }

    public Object createObject(Attributes attributes)
        throws Exception
    {
        String fieldName = attributes.getValue("fieldName");
        // The enclosing View must be on top of the stack, and createSortColumn throws on a
        // fieldName already used in that view.
        View view = (View) digester.peek();
        SortColumn sc = view.createSortColumn(fieldName);

        String order = attributes.getValue("order");
        if (order == null)
            order = "desc";

        sc.setOrder(order);

        String sn = attributes.getValue("sequenceNumber");
        int snInt = 0;
        // sequenceNumber is required because XMLView.getSortColumns places each column at that
        // index and drops any value outside 0 to size minus 1.
        if (sn == null)
            throw new Exception("No sequence number input");

        try {
            snInt = (new Integer(sn)).intValue();
        } catch (java.lang.NumberFormatException e) {
            throw new Exception("Error sequence number '" + sn + "'");
        }

        sc.setSequenceNumber(snInt);

        return sc;
    }
}
