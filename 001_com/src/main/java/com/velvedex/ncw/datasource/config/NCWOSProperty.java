/*
 * Holds one Object Server property: a non-empty name, a type code (boolean by default) and an
 * untyped value, with package-private setters. The typed getters convert the value's string form
 * and fall back to a default when the type doesn't match.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.wave.utility.Utility;

public class NCWOSProperty {

  public static int BOOLEAN_PROPERTY = 1;
  public static int INTEGER_PROPERTY = 2;
  public static int STRING_PROPERTY = 3;
  
  protected String _name = "";
  protected Object _value = null;
  protected int _type = NCWOSProperty.BOOLEAN_PROPERTY;
  
  public NCWOSProperty(String name) {
    setName(name);
  }

  void setName(String name) throws NullPointerException {
    if(name == null || "".equals(name)) {
      throw new NullPointerException("NCWOSProperty.setName() name null!");
    }
    _name = name;
  }
  public String getName() {
    return _name;
  }
  void setType(int type) throws IllegalArgumentException {
    if(type != NCWOSProperty.BOOLEAN_PROPERTY && type != NCWOSProperty.INTEGER_PROPERTY && type != NCWOSProperty.STRING_PROPERTY) {
      throw new IllegalArgumentException("Uknown property type " + type);
    } else {
      _type = type;
    }
  }
  public int getType() {
    return _type;
  }
  /**
   * True only for a boolean-typed property whose value reads as the integer 1; "0" gives false,
   * and "true" fails to parse, is logged and also gives false.
   */
  public boolean getBooleanValue() {
    boolean val = false;
    if(getType() == NCWOSProperty.BOOLEAN_PROPERTY) {
      try {
        if(new Integer(getValue().toString()).intValue() == 1) {
          val = true;
        }
      } catch(Exception e) {
        Utility.printStackTrace(e);
      }
    }
    return val;
  }
  /**
   * Gives -1 for a non-integer type or an unparsable value, which can't be told apart from a
   * stored -1.
   */
  public int getIntegerValue() {
    int val = -1;
    if(getType() == NCWOSProperty.INTEGER_PROPERTY) {
      try {
        val = new Integer(getValue().toString()).intValue();
      } catch(Exception e) {
        Utility.printStackTrace(e);
      }
    }
    return val;
  }

  public String getStringValue() {
    return (String)getValue().toString();
  }
  
  void setValue(Object value) {
    _value = value;
  }
  public Object getValue() {
    return _value;
  }
  
}
