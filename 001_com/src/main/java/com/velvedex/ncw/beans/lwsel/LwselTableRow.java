package com.velvedex.ncw.beans.lwsel;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.View;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One event of the list: its stored values (the query fields) and the text shown for each view
 * field, with integer values converted (e.g. Severity 5 to "Critical") and times formatted.
 */
public class LwselTableRow implements Serializable
{
  protected NCWConversions _conversions = null;
  protected LwselQuickFilter _quickFilter = null;
  protected View _view = null;
  protected LwselFieldIndex _fieldsIndex = null;
  protected String _userName = null;
  protected Locale _locale = null;
  protected NCWDataSource _objectServer = null;
  protected Object[] _data = null;
  protected String[] _cells = null;

  public void setConversions (NCWConversions conversions)
  {
    _conversions = conversions;
  }

  public void setQuickFilter (LwselQuickFilter quickFilter)
  {
    _quickFilter = quickFilter;
  }

  public void setView (View view)
  {
    _view = view;
  }

  public void setFieldsIndex (LwselFieldIndex fieldsIndex)
  {
    _fieldsIndex = fieldsIndex;
  }

  public void setUserName (String userName)
  {
    _userName = userName;
  }

  public void setLocale (Locale locale)
  {
    // Null falls back to the JVM default locale.
    _locale = locale == null ? Locale.getDefault () : locale;
  }

  public void setObjectServer (NCWDataSource objectServer)
  {
    _objectServer = objectServer;
  }

  /**
   * Sets the stored values and works out the shown text of each view field.
   */
  public void setData (Object[] data)
  {
    // The data array is kept, not copied. Cells are worked out once here, so the field index,
    // conversions and locale must be set before. Later changes to them do not redo the cells.
    _data = data;
    String[] viewFields = _fieldsIndex.getViewFields ();
    _cells = new String[viewFields.length];
    for (int i = 0; i < viewFields.length; i++)
    {
      _cells[i] = display (viewFields[i], getValue (viewFields[i]));
    }
  }

  public Object[] getData ()
  {
    return _data;
  }

  /**
   * The shown text of each view field, in the view's order.
   */
  public String[] getCells ()
  {
    return _cells;
  }

  /**
   * The stored value of the field, or null if the rows do not hold it.
   */
  public Object getValue (String field)
  {
    int index = _fieldsIndex.getQueryIndex (field);
    // data must be at least as long as the query fields, or a high index throws.
    return index < 0 ? null : _data[index];
  }

  /**
   * The event's severity number as text; "0" if the rows do not hold Severity.
   */
  public String getSeverity ()
  {
    Object severity = getValue ("Severity");
    return severity == null ? "0" : severity.toString ().trim ();
  }

  /**
   * 1 if the event is acknowledged, 0 if not or if the rows do not hold Acknowledged.
   */
  public int getAcked ()
  {
    Object acked = getValue ("Acknowledged");
    // Only a nonzero Number counts as acknowledged; a string "1" gives 0.
    return (acked instanceof Number && ((Number) acked).intValue () != 0) ? 1 : 0;
  }

  /**
   * Whether the quick filter leaves this event out.
   */
  public boolean isFiltered ()
  {
    if (_quickFilter == null || !_quickFilter.isActive ())
    {
      return false;
    }
    Object value = getValue (_quickFilter.getField ());
    // The filter sees both the stored value and the text the table shows for it.
    return !_quickFilter.accepts (value, display (_quickFilter.getField (), value));
  }

  protected String display (String field, Object value)
  {
    if (value == null)
    {
      return "";
    }
    // Time fields hold seconds. Multiplying by 1000 gives the milliseconds Date expects, e.g. 60
    // becomes 60000.
    if (value instanceof Number && ("FirstOccurrence".equals (field) || "LastOccurrence".equals (field)
      || "StateChange".equals (field) || "InternalLast".equals (field)))
    {
      return DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM, _locale).format (
        new Date (((Number) value).longValue () * 1000L));
    }
    if (value instanceof Date)
    {
      return DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM, _locale).format ((Date) value);
    }
    // Only Integer is converted; Long and other numbers show as plain text.
    if (value instanceof Integer && _conversions != null)
    {
      try
      {
        return _conversions.getConversion (new NCWConversionKey (field, ((Integer) value).intValue ())).getConversion ();
      }
      catch (Exception e)
      {
        // Any exception while converting is logged, and the plain text is shown instead.
        Utility.printStackTrace (e);
      }
    }
    return value.toString ();
  }
}
