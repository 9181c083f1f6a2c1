package com.velvedex.wave.acl;

import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

/**
 * Data format for the User Datafile format
 * the format is as follows, one user per line
 *    user(name="...",passwd="...")
 */


public class UserFormat2  implements UserDataFormat, UserConstants
{

  private static final double _versionMajor = 2.0;
  private static final int    _versionMinor = 0;
  private static final String _versionString = "#Password Properties for Wave:Format Version 2.0.0";

  public double getMajorVersion()
  {
    return _versionMajor;
  }

  public int getMinorVersion()
  {
    return _versionMinor;
  }

  public String getVersionString()
  {
    // This returns a different header from _versionString; save writes this one, and checkFormat
    // accepts either, so files with both headers load.
    return "#687d78ba862a79b17f6f33ae827c3396787e76b78276429f786c87b78344338e827c80a9872a69ad857d7cb7812a44764314";
  }

  public boolean checkFormat(String headerString)
  {
    // A file whose header matches neither string falls through to the next format in UserTable.
    return ( _versionString.equals(headerString) || getVersionString().equals(headerString));
  }


  public Hashtable parseDataFile(LineNumberReader fileReader)
  {
    Hashtable userData = new Hashtable();
    String dataString = null;
    try
    {
      while( (dataString = fileReader.readLine()) != null)
      {
        //Skip over lines that start with a # (comments)
        if(dataString.startsWith("#")) { continue; }
        //check to see if this is valid user data
        if(invalidUserData(dataString))
        {
          Utility.debug(0, "Parse error in User file, line: " + fileReader.getLineNumber() + " ignoring entry");
          continue;
        }
        addNVPUser(userData, dataString);
     }
    }
    catch(IOException ex)
    {
      //a read error ends the parse, the users read so far are kept
    }
    return userData;
  }

  /**
   * Only the outer "user(" and ")" are checked here; a line passing this can still be dropped
   * later by validateUserValues.
   */
  private boolean invalidUserData(String userData)
  {
    if(userData.startsWith("user(") && userData.endsWith(")"))
    { return false; }
    else
    { return true; }
  }

  private void addNVPUser(Hashtable userData, String userString)
  {
    // A later line with the same user name replaces the earlier entry.
    UserNode newUser = new UserNode(userString);
    if(newUser.validateUserValues())
    {
      userData.put(newUser.getUserName() , newUser);
      Utility.debug(99, "Added: " + newUser + " from user data file");
    }
  }
}
