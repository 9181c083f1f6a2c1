package com.velvedex.ncw.beans.lwsel;

import java.io.Serializable;

/**
 * The page of the event list being shown: rows are numbered from 1, the page runs from start for
 * pageSize rows.
 */
public class LwselPageBean implements Serializable
{
  protected int _pageSize = 500;
  protected int _start = 1;
  protected int _totalNumberOfRows = 0;

  public void setPageSize (int pageSize)
  {
    _pageSize = pageSize;
  }

  public int getPageSize ()
  {
    return _pageSize;
  }

  public void setStart (int start)
  {
    _start = start;
  }

  public int getStart ()
  {
    return _start;
  }

  /**
   * The number of the page's last row (inclusive).
   */
  public int getEndPoint ()
  {
    // Start 501 with size 500 gives 1000. The result is not limited by the total number of rows.
    return _start + _pageSize - 1;
  }

  public void setTotalNumberOfRows (int totalNumberOfRows)
  {
    _totalNumberOfRows = totalNumberOfRows;
  }

  public int getTotalNumberOfRows ()
  {
    return _totalNumberOfRows;
  }
}
