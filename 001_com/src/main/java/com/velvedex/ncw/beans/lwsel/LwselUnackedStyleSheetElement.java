/*
 * A style sheet element whose acknowledged flag is always zero, exposing its inherited base, light
 * and dark colour hex strings.
 */
package com.velvedex.ncw.beans.lwsel;

public class LwselUnackedStyleSheetElement extends LwselStyleSheetElement
{
  public LwselUnackedStyleSheetElement()
  {
    super();
  }

  @Override
  public int getAcked()
  {
    return 0;
  }

  public String getBaseColorHex()
  {
    return _baseColorHex;
  }

  public String getLightColorHex()
  {
    return _lightColorHex;
  }

  public String getDarkColorHex()
  {
    return _darkColorHex;
  }
}
