package com.velvedex.ncw.beans.lwsel;

import java.awt.Color;
import java.io.Serializable;

/**
 * The colours of one severity's rows for the page's style sheet: the base colour and a lighter and
 * a darker shade of it. This element is for acknowledged events.
 */
public class LwselStyleSheetElement implements Serializable
{
  protected String _baseColorHex = null;
  protected String _lightColorHex = null;
  protected String _darkColorHex = null;

  public LwselStyleSheetElement ()
  {
  }

  public void setColor (Color color)
  {
    // color must not be null. The shades come from Color.brighter and Color.darker.
    _baseColorHex = toHex (color);
    _lightColorHex = toHex (color.brighter ());
    _darkColorHex = toHex (color.darker ());
  }

  public int getAcked ()
  {
    // Always 1: this element styles acknowledged rows only.
    return 1;
  }

  public String getBaseColorHex ()
  {
    return _baseColorHex;
  }

  protected static String toHex (Color color)
  {
    // Two lowercase hex digits per channel, with alpha dropped: Color(255, 128, 0) gives
    // "#ff8000".
    return String.format ("#%02x%02x%02x", color.getRed (), color.getGreen (), color.getBlue ());
  }
}
