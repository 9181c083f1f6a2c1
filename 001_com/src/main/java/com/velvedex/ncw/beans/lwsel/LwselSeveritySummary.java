package com.velvedex.ncw.beans.lwsel;

import java.io.Serializable;

/**
 * The number of events of one severity on the page and in the whole list.
 */
public class LwselSeveritySummary implements Serializable
{
  protected int _severity = 0;
  protected int _pageCount = 0;
  protected int _totalCount = 0;

  public void setSeverity (int severity)
  {
    _severity = severity;
  }

  public int getSeverity ()
  {
    return _severity;
  }

  /**
   * Counts start at 0 and only increase; there is no reset.
   */
  public void incrPageCount ()
  {
    _pageCount++;
  }

  public int getPageCount ()
  {
    return _pageCount;
  }

  public void incrTotalCount ()
  {
    _totalCount++;
  }

  public int getTotalCount ()
  {
    return _totalCount;
  }
}
