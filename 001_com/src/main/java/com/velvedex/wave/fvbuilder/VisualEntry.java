package com.velvedex.wave.fvbuilder;

/**
 * A column of a view: its field, title, justifications and width.
 */
public interface VisualEntry
{
    public String getFieldName();

    public View getView();

    public String getFieldTitle();

    public void setFieldTitle(String fieldTitle);

    /**
     * The data and the title are justified separately, as the two default lists in Constants show.
     */
    public String getDataJustify();

    public void setDataJustify(String dataJustify);

    public String getTitleJustify();

    public void setTitleJustify(String titleJustify);

    public int getColumnWidth();

    public void setColumnWidth(int columnWidth);

    /**
     * Places the column among the view's columns.
     */
    public int getSequenceNumber();

    public void setSequenceNumber(int num);

    /**
     * @return the type of the field in alerts.status of the view's data source
     */
    public int getFieldType();
}
