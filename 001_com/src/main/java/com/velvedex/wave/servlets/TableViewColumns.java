package com.velvedex.wave.servlets;

/**
 * The columns a table view showed: their titles and the column numbers asked for (null for all).
 */
public class TableViewColumns
{
    protected String[] _columnNames;
    /**
     * Column numbers asked for; null stands for all columns. Both setters keep the caller's array
     * rather than a copy.
     */
    protected int[] _columns;

    public void setColumnNames(String[] columnNames)
    {
        _columnNames = columnNames;
    }

    public void setColumns(int[] columns)
    {
        _columns = columns;
    }
}
