/*
 * Serializable holder for one column heading of the alert table: the translated heading text, the
 * field it shows, its width, title justification and an order value, filled by
 * LwselTableView.generateViewHeading.
 */
package com.velvedex.ncw.beans.lwsel;

import java.io.Serializable;

public class LwselViewHeading implements Serializable 
{


  protected int _order = 0;
  protected int _width = 0;
  protected String _columnHeading = null;
  protected String _columnField = null;
  protected String _titleJustify = null;

  public void setTitleJustify (String _justify)
  {
    this._titleJustify = _justify;
  }

  /**
   * Rewrites "centre" to "center" in the stored field when read, giving the spelling HTML
   * alignment uses; other values pass through unchanged.
   */
  public String getTitleJustify ()
  {
    if ("centre".equals (_titleJustify))
    {
      _titleJustify = "center";
    }
    
    return _titleJustify;
  }

  public void setOrder (int order)
  {
    _order = order;
  }

  public int getOrder ()
  {
    return _order;
  }

  public void setColumnHeading (String columnHeading)
  {
    _columnHeading = columnHeading;
  }

  public String getColumnHeading ()
  {
    return _columnHeading;
  }

  public void setColumnField (String columnField)
  {
    _columnField = columnField;
  }

  public String getColumnField ()
  {
    return _columnField;
  }

  public void setWidth (int width)
  {
    _width = width;
  }

  public int getWidth ()
  {
    return _width;
  }
}
