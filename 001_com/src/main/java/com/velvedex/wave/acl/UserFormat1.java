/*
 * Parses a version-1 user data file of name=password lines into a Hashtable of UserNode objects
 * keyed by user name. checkFormat accepts the file only if its header line matches the version
 * string exactly. parseDataFile then skips lines starting with #, rejects malformed lines and
 * keeps those that pass UserNode validation; a repeated name replaces the earlier entry.
 */
package com.velvedex.wave.acl;

import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

public class UserFormat1 implements UserDataFormat
{
  private static final double _versionMajor = 1.0;
  private static final int    _versionMinor = 0;
  private static final String   _versionString = "#Password Properties for Jaffa";

  public double getMajorVersion()
  {
    return _versionMajor;
  }

  public String getVersionString()
  {
    return _versionString;
  }

  public int getMinorVersion()
  {
    return _versionMinor;
  }

  public boolean checkFormat(String headerString)
  {
    // The comparison is exact and case-sensitive, so trailing spaces on the header line cause a
    // mismatch.
    return _versionString.equals(headerString);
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
        //check to see if this is valid username / password
        if(invalidUserData(dataString))
        {
          Utility.debug(0, "Parse error in User file, line: " + fileReader.getLineNumber() + " ignoring entry");
          continue;
        }
        addPropsUser(userData, dataString);
      }
    }
    catch(IOException ex)
    {
      //a read error ends the parse, the users read so far are kept
    }
    return userData;
  }

  private void addPropsUser(Hashtable userData, String userString)
  {
    // Only the first '=' splits the line, so "bob=a=b" gives name "bob" and password "a=b".
    int equalsIndex = userString.indexOf("=");
    String userName = userString.substring(0, equalsIndex);
    String passwd = userString.substring(equalsIndex + 1);
    UserNode newUser = new UserNode();
    newUser.setProperty(UserNode.USERNAME, userName);
    newUser.setProperty(UserNode.PASSWORD, passwd);
    // Lines that fail validation are dropped without the debug message that malformed lines get.
    if(newUser.validateUserValues())
    {
      userData.put(newUser.getUserName() , newUser);
      Utility.debug(99, "Added: " + newUser + " from user data file");
    }
  }

  private boolean invalidUserData(String userData)
  {
    int equalsIndex = 0;
    // An index below 1 means there is no '=' or the name is empty; an '=' as the last character,
    // as in "bob=" (index 3, length 4), means the password is empty.
    if((equalsIndex = userData.indexOf("=")) < 1)
    { return true; }
    else
    if(equalsIndex >= (userData.length() - 1))
    { return true; }
    return false;
  }

}
