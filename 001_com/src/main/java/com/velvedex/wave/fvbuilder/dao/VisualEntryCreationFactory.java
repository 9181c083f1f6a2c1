/*
 * Builds one visual entry per parsed element, as a Digester object-creation factory. It adds the
 * entry to the View on top of the digester stack under the element's fieldName. It copies the
 * title, justification, column width and sequence number from the attributes. setDigester must be
 * called before parsing.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.VisualEntry;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Create VisualEntry object according to the results of the parsing
 * on a single view.
 *
 */
class VisualEntryCreationFactory
    implements ObjectCreationFactory
{
    /* Data Access Object */
    private XMLDAO fm = null;

    /* Parse the info of one VisualEntry */
    private Digester digester = null;

    public VisualEntryCreationFactory(XMLDAO fm)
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
        View view = (View) digester.peek();
        VisualEntry ve = view.createVisualEntry(fieldName);

        ve.setFieldTitle(attributes.getValue("fieldTitle"));

        String djf = attributes.getValue("dataJustify");
        // A missing dataJustify falls back to "centre", and titleJustify below does the same.
        if (djf == null)
            djf = "centre";

        ve.setDataJustify(djf);

        String tjf = attributes.getValue("titleJustify");
        if (tjf == null)
            tjf = "centre";

        ve.setTitleJustify(tjf);

        String cw = attributes.getValue("columnWidth");
        int cwInt = 0;
        // A missing columnWidth gives 0, but a present, non-numeric one throws
        // NumberFormatException out of createObject.
        if (cw != null)
            cwInt = (new Integer(cw)).intValue();
        ve.setColumnWidth(cwInt);

        String sn = attributes.getValue("sequenceNumber");
        int snInt = 0;
        // sequenceNumber is required because XMLView.getVisualEntrys puts each entry at index
        // sequenceNumber and drops values outside 0 to size minus 1.
        if (sn == null)
            throw new Exception("No sequence number input");

        try {
            snInt = (new Integer(sn)).intValue();
        } catch (Exception e) {
            throw new Exception("Error sequence number '" + sn + "'");
        }

        ve.setSequenceNumber(snInt);

        ve.setSequenceNumber(new Integer(attributes.getValue("sequenceNumber")).intValue());

        return ve;
    }
}
