package com.velvedex.wave.fvbuilder;

/**
 * A sort column of a view: its field and order ("asc" or "desc").
 */
public interface SortColumn
{
    public String getFieldName();

    public View getView();

    public String getOrder();

    public void setOrder(String order);

    /**
     * @return the order as one of Constants.ORDER_BY
     */
    public String getOrderType();

    /**
     * Places the column among the view's sort columns.
     */
    public int getSequenceNumber();

    public void setSequenceNumber(int num);
}
