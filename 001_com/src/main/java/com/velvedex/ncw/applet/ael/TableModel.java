package com.velvedex.ncw.applet.ael;

import com.velvedex.ncoweb.nova.Nova;

/**
 * The event table as the tools see it.
 */
public interface TableModel
{
    /**
     * @return a "rows" Nova holding a row Nova (field name to value, with Serial) for each
     *  selected event, in table order.
     */
    public Nova getSelectedRows();

    /**
     * @return the type code of the field in the data source, -1 if unknown.
     */
    public int getFieldType(String dataSource, String fieldName);
}
