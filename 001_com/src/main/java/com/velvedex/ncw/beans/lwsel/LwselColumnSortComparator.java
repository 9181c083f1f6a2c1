/*
 * Sorts LwselTableRow objects by the value found at the column's query position in the shared
 * LwselFieldIndex. The direction is fixed at construction, and the position is looked up again on
 * every compare.
 */
package com.velvedex.ncw.beans.lwsel;

import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the page's rows by the stored value of one column: numbers as numbers, other values as
 * text ignoring case, empty values first.
 */
public class LwselColumnSortComparator implements Comparator, Serializable
{
  protected String _columnName = null;
  protected LwselFieldIndex _fieldsIndex = null;
  protected boolean _isAscending = true;

  public LwselColumnSortComparator (String columnName, LwselFieldIndex fieldsIndex, boolean isAscending,
    String dataSourceName, NCWConnectionSessions connectionSessions)
  {
    _columnName = columnName;
    _fieldsIndex = fieldsIndex;
    _isAscending = isAscending;
  }

  public int compare (Object o1, Object o2)
  {
    // When the rows do not hold the column, the index is -1 and every pair counts as equal, so a
    // stable sort keeps the current order.
    int index = _fieldsIndex.getQueryIndex (_columnName);
    if (index < 0)
    {
      return 0;
    }
    Object v1 = ((LwselTableRow) o1).getData ()[index];
    Object v2 = ((LwselTableRow) o2).getData ()[index];
    int result;
    if (v1 == null || v2 == null)
    {
      // A null value counts 0 and any other value counts 1, so nulls come first. For example, null
      // against "x" gives 0 - 1 = -1, and two nulls give 0.
      result = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
    }
    else if (v1 instanceof Number && v2 instanceof Number)
    {
      // Numbers of different classes still compare by value: Integer 5 against Long 12 compares
      // 5.0 with 12.0 and gives -1.
      result = Double.compare (((Number) v1).doubleValue (), ((Number) v2).doubleValue ());
    }
    else
    {
      result = v1.toString ().compareToIgnoreCase (v2.toString ());
    }
    // Negating the result reverses every case, so nulls sort last when the order is descending.
    return _isAscending ? result : -result;
  }
}
