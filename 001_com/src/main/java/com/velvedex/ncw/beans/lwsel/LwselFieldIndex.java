package com.velvedex.ncw.beans.lwsel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where each field sits in an event row: the rows hold the query fields in order, the page shows
 * the view fields.
 */
public class LwselFieldIndex implements Serializable
{
  protected String[] _viewFields = new String[0];
  protected String[] _queryFields = new String[0];
  protected Map _queryIndex = new HashMap ();

  public void setViewFields (String[] viewFields)
  {
    // The caller's array is kept, not copied.
    _viewFields = viewFields;
  }

  public String[] getViewFields ()
  {
    return _viewFields;
  }

  public void setQueryFields (String[] queryFields)
  {
    _queryFields = queryFields;
  }

  /**
   * Indexes the query fields by name; call after setting them.
   */
  public void init ()
  {
    // Cleared first so names from earlier query fields do not stay. A repeated name maps to its
    // last position: ["Serial","Node","Serial"] gives Serial 2.
    _queryIndex.clear ();
    for (int i = 0; i < _queryFields.length; i++)
    {
      _queryIndex.put (_queryFields[i], Integer.valueOf (i));
    }
  }

  /**
   * The field's position in a row, or -1 if the rows do not hold it.
   */
  public int getQueryIndex (String field)
  {
    // Until init runs, every field gives -1.
    Integer index = (Integer) _queryIndex.get (field);
    return index == null ? -1 : index.intValue ();
  }
}
