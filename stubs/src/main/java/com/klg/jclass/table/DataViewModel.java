/*
 * Stand-in for the JClass LiveTable widget's data view (com.klg.jclass.table.DataViewModel):
 * how a table's rows on screen stand to the rows of its data source.
 */
package com.klg.jclass.table;

public interface DataViewModel
{
}
