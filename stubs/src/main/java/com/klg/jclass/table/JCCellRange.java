/*
 * Stand-in for the JClass LiveTable widget's cell range (com.klg.jclass.table.JCCellRange): a
 * run of selected rows, first and last included.
 */
package com.klg.jclass.table;

public class JCCellRange
{
    public int start_row;

    public int end_row;

    public JCCellRange(int startRow, int endRow)
    {
        start_row = startRow;
        end_row = endRow;
    }
}
