package com.velvedex.ncw.beans.lwsel;

import java.io.Serializable;

/**
 * The page's quick filter: keeps the events whose field compares to the value with the operator
 * ("=", "!=", "<", ">"). Numbers compare as numbers, other values as text ignoring case. With no
 * operator or field every event is kept.
 */
public class LwselQuickFilter implements Serializable
{
  protected String _op = null;
  protected String _field = null;
  protected String _value = null;

  public LwselQuickFilter (String op, String field, String value)
  {
    _op = op;
    _field = field;
    // An empty value instead of null lets passes compare without a null check.
    _value = value == null ? "" : value;
  }

  public boolean isActive ()
  {
    return _op != null && _op.length () > 0 && _field != null && _field.length () > 0;
  }

  public String getField ()
  {
    return _field;
  }

  /**
   * Whether the event is kept; it is when either its stored or its displayed value passes.
   */
  public boolean accepts (Object rawValue, String displayValue)
  {
    if (!isActive ())
    {
      return true;
    }
    // Either value passing keeps the event. A filter on a converted label therefore matches
    // through the displayed text, even though the stored value is a number.
    return passes (rawValue == null ? "" : rawValue.toString ()) || passes (displayValue == null ? "" : displayValue);
  }

  protected boolean passes (String fieldValue)
  {
    int comparison;
    try
    {
      // Compared as numbers only when both sides parse: "10" > "9" as numbers, but "10" < "9" as
      // text.
      comparison = Double.compare (Double.parseDouble (fieldValue.trim ()), Double.parseDouble (_value.trim ()));
    }
    catch (NumberFormatException e)
    {
      comparison = fieldValue.compareToIgnoreCase (_value);
    }
    if ("=".equals (_op))
    {
      return comparison == 0;
    }
    if ("!=".equals (_op))
    {
      return comparison != 0;
    }
    if ("<".equals (_op))
    {
      return comparison < 0;
    }
    if (">".equals (_op))
    {
      return comparison > 0;
    }
    // An unknown operator keeps every event.
    return true;
  }
}
