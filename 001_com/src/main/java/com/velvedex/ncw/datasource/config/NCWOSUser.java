/*
 * Holds one Object Server user's ids, name, password, privilege, authentication type, filter and
 * ISQL access flags. Identity rests on the user id alone: equals() accepts any NCWUserIdentifier
 * with the same id and hashCode() returns that id, so the two agree for hash-based collections.
 */
package com.velvedex.ncw.datasource.config;

public class NCWOSUser implements NCWUserIdentifier {

  /**
   * Integer.MIN_VALUE marks an unset id, so two users without ids compare equal.
   */
  private int     _uid = Integer.MIN_VALUE;
  private String  _userName = "";
  private int     _gid = Integer.MIN_VALUE;
  private boolean _allowISQL = false;
  private boolean _allowISQLWrite = false;
  private NCWOSUserPrivilege    _privilege = new NCWOSUserPrivilege();
  
  private NCWOSAuthenticationType   _authenticationType = new NCWOSAuthenticationType();
  /**
   * Stays null until setPassword() is called; that setter rejects null.
   */
  private String _password = null;
  public  NCWOSUserFilter _filter = new NCWOSUserFilter();
  
  /**
   * Equality is defined as having an identical User ID.
   */
  @Override
  public boolean equals(Object identifier) {
    boolean isEqual = false;
    if(identifier instanceof NCWUserIdentifier) {
      isEqual = (getId() == ((NCWUserIdentifier) identifier).getId());
    }
    return isEqual;
  }

  @Override
  public int hashCode() {
    return getId();
  }
  
  /**
   * Returns the same object as getFilter().
   */
  public NCWOSUserFilter getUserFilter() {
    return _filter;
  }
  public void setUserFilter(NCWOSUserFilter filter) throws NullPointerException {
    if(filter == null) {
      throw new NullPointerException();
    }
    _filter = filter;
  }

  /**
   * Package-private, so only code in this package can set the password.
   */
  void setPassword(String password) throws NullPointerException {
    if(password == null) {
      throw new NullPointerException();
    }
    _password = password;
  }

  public String getPassword() {
    return _password;
  }

  public String getUsername() {
    return _userName;
  }

  public void setUsername(String userName) throws NullPointerException {
    if(userName == null) {
      throw new NullPointerException();
    }
    _userName = userName;
  }

  public NCWOSUserPrivilege getPrivilege() {
    return _privilege;
  }

  public void setPrivilege(NCWOSUserPrivilege privilege) throws NullPointerException {
    if(privilege == null) {
      throw new NullPointerException();
    }
    _privilege = privilege;
  }

  public NCWOSAuthenticationType getAuthenticationType() {
    return _authenticationType;
  }

  public void setAuthenticationType(NCWOSAuthenticationType type) throws NullPointerException {
    if(type == null) {
      throw new NullPointerException();
    }
    _authenticationType = type;
  }

  public NCWOSUserFilter getFilter() {
    return _filter;
  }

  public boolean allowISQL() {
    return _allowISQL;
  }
  public void setAllowISQL(boolean allowISQL) {
    _allowISQL = allowISQL;
  }
  
  public boolean allowISQLWriteAccess() {
    return _allowISQLWrite;
  }
  public void setAllowISQLWriteAccess(boolean allowISQLWrite) {
    _allowISQLWrite = allowISQLWrite;
  }

  public int getId() {
    return _uid;
  }

  public void setId(int id) {
    _uid = id;
  }
  
}
