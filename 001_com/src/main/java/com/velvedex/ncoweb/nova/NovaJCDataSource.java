package com.velvedex.ncoweb.nova;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/**
 * The data source of the event table: one row Nova (field name to value) per row, one column
 * per field.
 */
public class NovaJCDataSource extends AbstractTableModel
{
    private List<String> _columns = new ArrayList<String>();

    private List<Nova> _rows = new ArrayList<Nova>();

    /**
     * Replaces the columns and rows.
     */
    public void setData(List<String> columns, List<Nova> rows)
    {
        // Copies both lists, so later changes to the caller's lists reach the table only through
        // another setData call.
        _columns = new ArrayList<String>(columns);
        _rows = new ArrayList<Nova>(rows);
        // A structure change rather than a data change, because the columns may differ as well as
        // the rows.
        fireTableStructureChanged();
    }

    /**
     * @return the row Nova of the row.
     */
    public Nova getRowNova(int row)
    {
        return _rows.get(row);
    }

    public int getRowCount()
    {
        return _rows.size();
    }

    public int getColumnCount()
    {
        return _columns.size();
    }

    public String getColumnName(int column)
    {
        return _columns.get(column);
    }

    public Object getValueAt(int row, int column)
    {
        // A row without this field gives null as its cell value.
        return _rows.get(row).getProperty(_columns.get(column), null);
    }
}
