/*
 * Holds a user's privilege level as an int code, checked by setType() and turned into a label by
 * getTypeAsString().
 */
package com.velvedex.ncw.datasource.config;

public class NCWOSUserPrivilege  {
  
  /**
   * Starts as UNKNOWN_USER, so a fresh instance reports "Unknown".
   */
  protected int _type = Integer.MIN_VALUE;
  public static final int SUPER_USER   = 1;
  public static final int NORMAL_USER  = 3;
  public static final int ADMIN_USER   = 2;
  public static final int NOBODY_USER  = 4;
  public static final int UNKNOWN_USER = Integer.MIN_VALUE;
  
  public int getType() {
    return _type;
  }
  public String getTypeAsString() {
    String str = "Unknown";
    switch(_type) {
      case SUPER_USER:
        str = "Super User";
        break;
      case ADMIN_USER:
        str = "Administrator";
        break;
      case NORMAL_USER:
        str = "User";
        break;
      case NOBODY_USER:
        str = "Nobody";
        break;
      default:
        str = "Unknown";
        break;
    }
    return str;
  }
  /**
   * Accepts only the four level codes 1 to 4 or UNKNOWN_USER; any other value throws and leaves
   * the current type unchanged.
   */
  public void setType(int type) throws IllegalArgumentException {
    if(type == NCWOSUserPrivilege.SUPER_USER ||
       type == NCWOSUserPrivilege.NORMAL_USER ||
       type == NCWOSUserPrivilege.ADMIN_USER ||
       type == NCWOSUserPrivilege.NOBODY_USER ||
       type == NCWOSUserPrivilege.UNKNOWN_USER) {
      _type = type;
    } else {
      throw new IllegalArgumentException("Attempt to set unknown user type: " + type);
    }
  }
}
