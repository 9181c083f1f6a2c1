/*
 * Bridges a JCTable and the shared ViewManager. Field types come from the view manager, and the
 * table's selected cells become a Nova named "rows" holding one data-row Nova per selected row.
 * setTable must be called before getSelectedRows, because both the selection and the data source
 * are read from that table.
 */
package com.velvedex.ncw.applet.ael;

import com.klg.jclass.table.DataViewModel;
import com.klg.jclass.table.JCCellRange;
import com.klg.jclass.table.JCTable;
import com.klg.jclass.table.SortableDataViewModel;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaJCDataSource;
import com.velvedex.wave.applets.ael.view.ViewManager;
import com.velvedex.wave.utility.LogFile;

import java.util.Collection;
import java.util.Iterator;

public class TableModelImpl implements TableModel {
	private JCTable _table;
	private ViewManager _viewMgr;

	public TableModelImpl() {
		_viewMgr = ViewManager.getInstance();
	}

	public void setTable(JCTable table) {
		_table = table;
	}

	public int getFieldType(String dataSource, String fieldName) {
		assert dataSource != null : "dataSource must not be null!";
		assert fieldName != null : "fieldName must not be null!";

		// A result of -1 means the type is unknown; it is logged but still returned, so callers
		// must handle -1.
		int fieldType = _viewMgr.getColumnType(dataSource, fieldName);
		if (fieldType == -1) {
			LogFile.println("Unknown field type for field: " + fieldName);
		}

		return fieldType;
	}

	public Nova getSelectedRows() {
		assert _table != null : "_table has not been set!";

		Collection cells = _table.getSelectedCells();
		return sortSelectedRowData(cells);
	}

	/**
	 * Each selected range is reordered, clamped to the table, and mapped from display row to data
	 * row before its Nova is fetched. Overlapping ranges are not merged, so a row in two ranges is
	 * added twice.
	 */
	private Nova sortSelectedRowData(Collection cells) {
		Nova rows = new Nova("rows");
		if (cells == null)
			return rows;

		NovaJCDataSource dataSource = (NovaJCDataSource) (Object) _table.getDataSource();

		// Iterate over selected cells
		for (Iterator it = cells.iterator(); it.hasNext();) {
			JCCellRange cellRange = (JCCellRange) it.next();

			// Should really deal in columns too...

			int start = cellRange.start_row, end = cellRange.end_row;

			// A range selected upward, such as start 7 and end 3, is swapped to cover rows 3
			// through 7.
			if (cellRange.start_row > cellRange.end_row) {
				start = cellRange.end_row;
				end = cellRange.start_row;
			}

			// Spec. Case: Silly selection...
			int numRows = _table.getNumRows();
			// Clamping keeps the loop inside the table: with 5 rows, a range from -1 to 9 becomes
			// 0 to 4.
			end = end >= numRows ? numRows - 1 : end;
			start = start < 0 ? 0 : start;

			// Get selected cell data
			for (int i = start; i <= end; i++) {
				try {
					int row = i;

					DataViewModel dataView = _table.getDataView();
					// When the table is sorted, the displayed index differs from the data index.
					// getDataRow translates it so the Nova matches the row the user sees.
					if (dataView instanceof SortableDataViewModel) {
						row = ((SortableDataViewModel) dataView).getDataRow(row);
					}

					Nova rowNova = dataSource.getRowNova(row);
					rows.addNova(rowNova);
				} catch (Exception e) {
					LogFile.println("TableModelImpl.sortSelectedRowData Unable to find row data for row " + e.getMessage());
				}
			}
		}

		return rows;
	}
}
