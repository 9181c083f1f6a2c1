package com.velvedex.wave.acl;

import com.velvedex.ncw.datasource.NCWOSUtils;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.preferences.UserPreferencesManager;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.UserDefaultsProperties;
import com.velvedex.wave.utility.Utility;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one user's attributes as name/value strings; PASSWORD uses "-", "*" and "%" to select the
 * access type.
 */
public class UserNode
{

  /**
   * parameter names
   */
  public static final String USERNAME = "name";
  public static final String PASSWORD = "passwd";
  public static final String LICENCE  = "licences";
  public static final String FILTER   = "filter";
  public static final String TIMEZONE = "timezone";

  public static final String DEFAULT_USER = "[Default User]";

    /**
     * indicates that a user is not allowed access to
     * the web top
     */
    public static final int  USER_NONE = 0;

    /**
     * indicates no password protection on the user
     */
    public static final int USER_NOPASSWORD = 1;

    /**
     * the user is authenticated locally, i.e. the
     * password is set in the jaffa password file
     */
    public static final int USER_LOCAL = 2;

    /**
     * the user is authenticated in the object server, i.e.
     * the password is set to '*' in the jaffa password file
     */
    public static final int USER_REMOTE = 3;

    /**
     * The user is authenticated through NIS/NIS+, i.e.
     * the password entry is set to %
     */
    public static final int USER_NIS = 4;

  /**
   * number of licences available, used by the web toproxy
   * to limit the number of user able to log in to the web top
   * at any one time
   */
  public static final int LICENCE_ANY       =   -1;
  public static final int LICENCE_NONE      =    0;
  /**
   * LICENCE_NONE and LICENCE_READ_ONLY share the value 0, as do LICENCE_READ_WRITE and
   * LICENCE_DESKTOP_OLD, so a stored number cannot tell those pairs apart.
   */
  public static final int LICENCE_READ_ONLY =   0;
  public static final int LICENCE_DESKTOP   =   1;
  public static final int LICENCE_READ_WRITE=    2;
  public static final int LICENCE_DESKTOP_OLD    =   2;


  private Hashtable _nameValuePairs = null;

    public UserNode()
      {
        _nameValuePairs = new Hashtable();
      }

    public UserNode(String nameValuePairString)
    {
      _nameValuePairs = new ParsedElement(nameValuePairString).getAttribs();
    }

    public UserNode(Hashtable nameValuePairs)
    {
      // The table is used directly, so later changes through this node show up in the caller's
      // Hashtable.
      _nameValuePairs = nameValuePairs;
    }

    public String getUserName()
    {
      if(_nameValuePairs == null) return null;
      return (String)_nameValuePairs.get(USERNAME);
    }

    public String getProperty(String propertyName)
    {
      if(_nameValuePairs == null) return null;
      String value = (String)_nameValuePairs.get(propertyName);
      // A value missing from this user falls back to the shared defaults, so a non-null result
      // does not mean the user has that property set.
      if(value == null) value = (String)UserDefaultsProperties.getInstance().get(propertyName);
      return value;
    }

    /**
     * find the type of access assigned to this user
     *
     * @return <code>int</code>, one of the following constants:<pre>
     *  USER_NONE, USER_NOPASSWORD, USER_LOCAL, USER_REMOTE</pre>
     */
    public int getType()
      {
          if(validateUserValues() == false)
          {
              return USER_NONE;
          }

          // validateUserValues allows a null password for DEFAULT_USER, so for that user passwd
          // can be null here and is treated as no password protection.
          String passwd = (String)_nameValuePairs.get(PASSWORD);
          if(passwd == null) return USER_NOPASSWORD;

          if(passwd.equals("-"))
          {
              return USER_NOPASSWORD;
          }

          // "%" is caught here as well, so the USER_NIS branch below is never reached.
          if(passwd.equals("*") || "%".equals(passwd))
          {
              return USER_REMOTE;
          }

         if (passwd.equals("%"))
         {
             return USER_NIS;
         }
         return USER_LOCAL;
      }

      public String getTypeString(NCWTranslator translator)
      {
         String typeString = translator.str("usertype.unknown", "Unknown");
         if(validateUserValues())
         {
            typeString = translator.str("usertype.objectservervalidated", "ObjectServer Validated");
         }
         return typeString;
      }



    /**
     * check that the mandatory parameters are present in the user values
     *
     * @return <code>boolean</code>
     *
     */
    public boolean validateUserValues()
    {
      if(_nameValuePairs == null) return false;
      if(_nameValuePairs.get(USERNAME) == null || _nameValuePairs.get(PASSWORD) == null)
      {
        if(DEFAULT_USER.equals(_nameValuePairs.get(USERNAME)) && (_nameValuePairs.get(PASSWORD) == null))
        {
          // user without password is allowed - if default user
          return true;
        }
        return false;
      }
      // Checked after the presence test so the null-password default user bypasses the name check
      // entirely.
      if (Utility.validateNameString((String)_nameValuePairs.get(USERNAME)) == false)
      {
          return false;
      }
      String filter = (String)_nameValuePairs.get(FILTER);
      // An empty filter counts as no filter; any other filter must pass the ObjectServer filter
      // check.
      if (filter != null && !"".equals( filter ))
      {
         return NCWOSUtils.validateFilter( filter, null );
      }
      return true;
    }

    public String removeProperty(String propertyName)
    {
      if(_nameValuePairs == null) return null;
      return (String)_nameValuePairs.remove(propertyName);
    }

    public void setProperty(String propertyName, String value)
    {
      if((propertyName == null) || (value == null)) return;
      // This is called on a node whose table may be null, which would throw here, unlike the
      // getters.
      _nameValuePairs.put(propertyName, value);
    }

  public boolean hasProperty(String propertyName)
  {
    if(propertyName == null) return false;
    // Unlike getProperty, this looks only at this user's own values, not the defaults.
    return _nameValuePairs.containsKey(propertyName);
  }

  public String getPasswd()
    {
      if(_nameValuePairs == null) return null;
      return (String)_nameValuePairs.get(PASSWORD);
    }

  public String toString()
  {
    UserPreferencesManager.getInstance();
    if(_nameValuePairs != null)
    {
      Enumeration nvpEnum = null;
      String keyName = null;
      StringBuffer nvpBuffer = new StringBuffer("user(");
      for(nvpEnum = _nameValuePairs.keys(); nvpEnum.hasMoreElements(); )
      {
        keyName = (String)nvpEnum.nextElement();
        nvpBuffer.append(keyName).append("=\"");
        nvpBuffer.append((String)_nameValuePairs.get(keyName)).append("\",");
      }
      //replace the trailing comma with the closing bracket
      nvpBuffer.setCharAt(nvpBuffer.length() - 1, ')' );
      return nvpBuffer.toString();
    }
    return "user()";
  }

}
