package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.wave.fvbuilder.Constants;
import com.velvedex.wave.fvbuilder.SortColumn;
import com.velvedex.wave.fvbuilder.View;

/**
 * An implementation of SortColumn based on XML repository.
 *
 */
public final class XMLSortColumn   implements SortColumn
{
    /**
     * Constructor sets the view of this object.
     * @param view the view this sort column belongs to
     * @param fieldName the field name of this sort column
     */
    public XMLSortColumn(XMLView view, String fieldName)
    {
        this.view = view;
        this.fieldName = fieldName;
    }

    /** The view of the sort column */
    private XMLView view = null;

    /** The field name */
    private String fieldName = null;

    /** The order type: asc or desc */
    private String order = "desc";

    /** sequence number */
    private int sequenceNumber = 0;


    public void setSequenceNumber(int num)
    {
        sequenceNumber = num;
    }

    /**
     * @return  the sequence number
     */
    public int getSequenceNumber()
    {
        return this.sequenceNumber;
    }

    /**
     * @return  the field name
     */
    public String getFieldName()
    {
        return this.fieldName;
    }

    /**
     * @return  the order of the sort column: asc or desc
     */
    public String getOrder()
    {
        return this.order;
    }

    /**
     * set the order of the sort column: asc or desc
     */
    public void setOrder(String order)
    {
        this.order = order;
    }

    /**
     * @return  the view to which this SortColumn belongs
     */
    public View getView()
    {
        return this.view;
    }

    /**
     * @return  the order word  of the sort column: asc or desc
     */
    public String getOrderType()
    {
        int orderBy = 0;
        // Any order other than ORDER_BY[1] maps to ORDER_BY[0], so unknown or null orders fall
        // back to the first entry.
        if (Constants.ORDER_BY[1].equals(this.order))
            orderBy = 1;

        return Constants.ORDER_BY[orderBy];
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("SortColumn[");
        sb.append("fieldName=");
        sb.append(this.fieldName);
        sb.append(", order=");
        sb.append(this.order);
        sb.append("]");
        return sb.toString();
    }
}
