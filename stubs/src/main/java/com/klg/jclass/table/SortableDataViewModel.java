/*
 * Stand-in for the JClass LiveTable widget's sortable data view
 * (com.klg.jclass.table.SortableDataViewModel), over the row sorter of a Swing JTable.
 */
package com.klg.jclass.table;

import javax.swing.JTable;

public class SortableDataViewModel implements DataViewModel
{
    private final JTable _table;

    public SortableDataViewModel(JTable table)
    {
        _table = table;
    }

    /**
     * The data source's row shown at the given row on screen.
     */
    public int getDataRow(int row)
    {
        return _table.convertRowIndexToModel(row);
    }
}
