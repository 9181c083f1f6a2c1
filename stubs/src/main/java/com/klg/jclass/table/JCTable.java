/*
 * Stand-in for the JClass LiveTable widget (com.klg.jclass.table.JCTable): a Swing JTable whose
 * model is its data source.
 */
package com.klg.jclass.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JCTable extends JTable
{
    public JCTable(TableModel dataSource)
    {
        super(dataSource);
    }

    public TableModel getDataSource()
    {
        return getModel();
    }

    public int getNumRows()
    {
        return getRowCount();
    }

    public DataViewModel getDataView()
    {
        return new SortableDataViewModel(this);
    }

    /**
     * One range for each run of selected rows on screen.
     */
    public Collection<JCCellRange> getSelectedCells()
    {
        List<JCCellRange> cells = new ArrayList<JCCellRange>();
        int[] rows = getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
            int start = rows[i];
            while (i + 1 < rows.length && rows[i + 1] == rows[i] + 1)
            {
                i++;
            }
            cells.add(new JCCellRange(start, rows[i]));
        }
        return cells;
    }
}
