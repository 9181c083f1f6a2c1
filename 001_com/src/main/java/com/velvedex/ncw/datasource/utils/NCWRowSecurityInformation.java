/*
 * Carries one row's serial, owner user ID and owner group ID so NCWUpdateRequestFactory can decide
 * whether a user may modify that row.
 */
package com.velvedex.ncw.datasource.utils;

public class NCWRowSecurityInformation
{

  /**
   * Each field holds -1 until its setter runs; getRowSet sets all three from one query row.
   */
  protected int _serial = -1;
  protected int _userID = -1;
  protected int _groupID = -1;

  public NCWRowSecurityInformation()
  {
  }

  public String toString()
  {
    return "NCWRowSecurityInformation(serial=" + getSerial() + ",userID=" + getUserID() + ",groupID=" + getGroupID() + ")";
  }

  public int getSerial()
  {
    return _serial;
  }

  public void setSerial(int p_serial)
  {
    _serial = p_serial;
  }

  public int getUserID()
  {
    return _userID;
  }

  public void setUserID(int p_userID)
  {
    _userID = p_userID;
  }

  public int getGroupID()
  {
    return _groupID;
  }

  public void setGroupID(int p_groupID)
  {
    _groupID = p_groupID;
  }
}
