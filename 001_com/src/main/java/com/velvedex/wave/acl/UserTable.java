package com.velvedex.wave.acl;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfigException;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.filemanager.FileManager;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.utility.FileFormatException;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class is used to hold the user information, keyed by user name,
 * and to read and write it from and to the user data file.
 *
 */
public class UserTable
{
  /**
   * this is a hashtable of User objects ( which contain the users name
   * among other things....
   */
  private Hashtable  _users    = null;

  /**
   * processFileHeader returns one of these two flags, and load compares against _fileHeaderOK.
   */
  private static final boolean _fileHeaderOK = true;
  private static final boolean _fileHeaderIncomplete = !_fileHeaderOK;

  /**
   * a record of the last file read
   */
  private String lastFileRead  = null;

  /**
   * the date stamp of the last file written
   */
  private String lastFileWrite  = null;

  /**
   * the first line of the file being read
   *
   */
  private String _fileVersionHeader  = null;

  /**
   * this is a vector containing UserDataFormat objects
   * which are able to interpret the file format (
   * they each correspond to a particular file version
   */
  private Vector _userDataFormats = null;

  /**
   * Datasource factory instance, used for managing the datasources
   * that we can obtain information from
   */
  private NCWDataSourceFactory _dataSourceFactory = NCWDataSourceFactory.getInstance();


  public UserTable()
  {
    // The data formats are added once here; their order sets which format processFile tries first.
    _users = new Hashtable(89);
    _userDataFormats = new Vector();
    addDataFormats();
  }

  public void setUser(Hashtable user)
    {
      _users = user;
    }

  /**
   * writes out the contents of the user data file to a file
   *
   * @param file <code>FileOutputStream</code> the file to write to
   * @exception IOException if an error occurs
   */
  public void save(FileOutputStream file) throws IOException
  {
    Utility.debug(7, "Saving user data");
    BufferedWriter fileWriter = null;
    fileWriter = new BufferedWriter(new OutputStreamWriter(file));
    // The first registered format, UserFormat2, supplies the header, so saved files are always in
    // format 2.
    fileWriter.write( ((UserDataFormat)_userDataFormats.firstElement()).getVersionString() );
    fileWriter.newLine();
    // The date line fills the second header line that processFileHeader reads back into
    // lastFileWrite.
    fileWriter.write( "#" + (lastFileWrite = new Date().toString()) );
    fileWriter.newLine();
    UserNode user = null;
    String userName = null;
    if(_users != null)
    {
      for( Enumeration usersEnum = _users.keys(); usersEnum.hasMoreElements();)
      {
        userName = (String)usersEnum.nextElement();
        user = (UserNode)_users.get(userName);
        // Each user is written as its toString form, which UserFormat2 reads back one line at a
        // time.
        fileWriter.write( user.toString() );
        fileWriter.newLine();
      }
    }
    // The writer is flushed but not closed; closing the stream stays with the caller.
    fileWriter.flush();
    Utility.debug(7, "Saved user data");
  }

  /**
   * Loads the contents of file into the UserTable.
   * @param file the file to be read
   * @exception IOException, FileFormatException Is thrown
   */
  public void load(FileInputStream file) throws IOException, FileFormatException
  {
    Utility.debug(7, "loading user data");
    LineNumberReader fileReader = new LineNumberReader( new InputStreamReader(file));
    // Both header lines must exist before anything changes; a truncated file leaves the current
    // users in place.
    if(processFileHeader(fileReader) != _fileHeaderOK)
    {
      throw new FileFormatException("File Header is corrupt");
    }
    processFile(fileReader);
    Utility.debug(7, "loading user data..done..");
  }




  /**
   * finds a list of keys ( user names ) and returns the list of strings
   * ( i.e. the hashtable keys ).
   * This method removes the default username from this list
   *
   * @exception UserException if there are no users
   * @return <code>String[]</code>, an array of strings holding
   * the users names.
   */
  public String[] getUserSummary(NCWTranslator translator) throws UserException
  {
    int n = 0;
    Enumeration userEnum = null;
    Vector fileVector = new Vector();
    if(_users != null && !_users.isEmpty())
    {
      userEnum = _users.keys();
    }
    else
    {
      throw new UserException("No users avalible");
    }
    String userName;
    // Names other than DEFAULT_USER are gathered first, then copied into an array of that size.
    while(userEnum.hasMoreElements())
    {
      userName = (String)userEnum.nextElement();
      //The default user entry is not required by the admin
      if(!UserNode.DEFAULT_USER.equals(userName))
      {
        fileVector.addElement(userName);
      }
    }

    String usersString[] = new String[fileVector.size()];
    fileVector.copyInto(usersString);
    return usersString;
  }

  /**
   * given the name of a user, the name of a variable and
   * a value this function modifies (or adds) a variable to a
   * user.
   *
   * @param userName <code>String</code> the name of the user to be modified
   * @param property <code>String</code> the name of the variable (name) to set
   * @param value <code>String</code> the value of the variable (value) to set
   * @exception UserException if a problem occurs
   */
  public void modifyUser(String userName, String property, String value) throws UserException
  {
    UserNode user = null;
    if(userName == null)
    {
      throw new UserException("Null user name in attempt to modify user.");
    }
    // A null _users was never guarded against here, unlike in getUserSummary.
    user = (UserNode)_users.get(userName);
    if(user == null)
    {
      throw new UserException("The user " + userName + " does not exist.");
    }


    if((property == null) || (value == null))
    {
      throw new UserException("Attempt to set null property or value for user");
    }
    user.setProperty(property, value);
  }

  /**
   * given the name of a user this function will delete that user from the user
   * table.
   *
   * @param userName <code>String</code> the username of the user to delete.
   * @exception UserException if a problem occurs
   */
  public void deleteUser(String userName) throws UserException
  {
    if(userName == null)
    {
      throw new UserException("Attempt to delete null user");
    }

    // The user's directory is data.file followed by "users/<name>/", so data.file must end with a
    // separator.
    String rootdir = WebtopProps.getInstance().getFileProperty( "data.file" );
    String path = rootdir + "users" + File.separator + userName + File.separator;
    File dir = new File ( path );
    try
    {
        // The canonical path must stay under the users root, so names with ".." or separators that
        // lead outside are refused before anything is deleted.
        if( ! isUserDir( rootdir, dir ) )
        {
            throw new UserException ( "Cannot delete the directory '" + path + "' for user " + userName );
        }
    }
    catch( IOException ie )
    {
        throw new UserException ( "Cannot delete the directory '" + path + "' for user " + userName + " - " + ie.getMessage() );
    }
    if( dir.exists () )
    {
        // File.delete only removes an empty directory; a non-empty one is removed recursively
        // instead.
        if( ! dir.delete () )
        {
            try
            {
                FileManager.getInstance().recurseRemove( path, "" );
                LogFile.println( "UserTable: removed " + path );
            }
            catch( IOException ie )
            {
                throw new UserException ( "Cannot delete the directory '" + path + "' for user " + userName + " - " + ie.getMessage() );
            }
        }

        // Filter and view boxes are only removed when the directory existed; a user without a
        // directory keeps any stored boxes.
        DAO dao = DAO.getDAO ( 1 );
        FilterBox fb = dao.getFilterBox ( userName );
        ViewBox vb = dao.getViewBox ( userName );
        if( fb != null )
        {
            dao.removeFilterBox( fb );
            LogFile.println( "UserTable: removed filterbox " + fb );
        }
        if( vb != null )
        {
            dao.removeViewBox( vb );
            LogFile.println( "UserTable: removed viewbox " + vb );
        }
    }
    // The table entry is removed last, so a missing user is reported only after its directory and
    // boxes have been removed.
    if(_users.remove(userName) == null)
    {
      throw new UserException( "The user " + userName + " does not exist." );
    }
  }

  /**
   * Creates a user from a string formatted as follows:
   * user(name=\"username\",passwd=\"password\").
   * @param nvpString String containing the users details.
   * @exception UserException If adding fails.
   */
  public void addUser( String nvpString ) throws UserException
  {
    UserNode user = null;
    if(nvpString == null)
    {
      throw new UserException( "Attempt to add new user using invalid data" );
    }
    user = new UserNode( nvpString );
    if( user.validateUserValues() )
    {
       //can add a user properly constructed
       if (user.getUserName().equals("nobody"))
       {
    	   throw new UserException(ADD_NOBODY_ERROR_MSG);
       }
       if(_users.containsKey(user.getUserName()))
       {
          throw new UserException("Attempt to add existing user ");
       }
       // The user stays in the table even when createFVDir fails below.
       _users.put(user.getUserName(), user);
       try {
         createFVDir(user.getUserName());
       }
       catch (UserException e) {
          throw new UserException( e.getMessage() );
       }
    }
    else
    {
      throw new UserException( "Attempt to add new user using invalid data: " + nvpString );
    }

  }
  /**
   * Creates a new user from the username and password,
   * with the default datasource
   * and will have no property information
   * @param userName String New users name.
   * @param passwd String New users password.
   * @exception UserException If function fails.
   */
  public void addUser(String userName, String passwd) throws UserException {
    String dataSourceName = null;
    try {
      // Any failure getting the default datasource, including a null one, is turned into a
      // UserException.
      NCWDataSource dataSource = _dataSourceFactory.getDefaultDataSource();
      dataSourceName = dataSource.getName();
    } catch (Exception e) {
      throw new UserException("Failed to obtain default datasource name for new user");
    }
    addUser(userName, passwd, dataSourceName);
  }


  /**
   * Creates a new user from the username and password,
   * this user will have no property information.
   * This method allows a specific datasource name to
   * be specified for the new user.
   * @param userName String New users name.
   * @param passwd String New users password.
   * @param dataSource String Datasource name for new user.
   * @exception UserException If function fails.
   */
  public void addUser(String userName, String passwd, String dataSource) throws UserException
  {
    if((userName == null) || (passwd == null)) {
      throw new UserException("Attempt to add new user using invalid data");
    }
    if (userName.equals("nobody"))
    {
	   throw new UserException(ADD_NOBODY_ERROR_MSG);
    }
    if(_users.containsKey(userName)) {
      throw new UserException("Attempt to add existing user ");
    }
    // "*" and "%" mean the password is checked by the ObjectServer, so the user must already exist
    // there; other passwords skip this lookup.
    if ("*".equals(passwd) || "%".equals(passwd)) {
      //user is going to be an objectserver user, so check and see if they exist in OS
      try {
        NCWDataSource ds = _dataSourceFactory.getDataSource(dataSource);
        if (ds.isInAvailable() == false) {
          throw new UserException("Attempt to add new user while connection lost to ObjectServer:" + dataSource);
        }


        NCWOSUsers osUsers = ((NCWOSConfig)ds.getDataSourceConfig()).getUsers();
        // Resyncing first makes sure a user created in the ObjectServer since the last read is
        // found.
        osUsers.resync(); //make sure database is up-to-date before we add
        try{
          osUsers.getUser(userName);
        }
        catch (NCWDataSourceConfigException e) { //thrown if user does not exist
          throw new UserException("Unable to add user " + userName + ". This user not exist in the ObjectServer!");
        }
      }
      catch (NCWDataSourceException e) {
        throw new UserException("Unable to add user " + userName + ". Unable to determine if user is an ObjectServer user.");
      }
    }
    try {
       // The directory is created before the user is put into the table, so a directory failure
       // leaves the table unchanged, unlike the other addUser methods.
       createFVDir(userName);
    }
    catch (UserException e) {
         throw new UserException( e.getMessage() );
    }
    // A quote in the name, password or datasource would break the parsing of this string.
    _users.put( userName, new UserNode("user(" + UserNode.USERNAME + "=\"" + userName + "\","
                                    + UserNode.PASSWORD + "=\"" + passwd + "\","
                                    + "datasource=\"" + dataSource + "\")" ) );
  }

  private void createFVDir( String userName ) throws UserException {
      String rootdir = WebtopProps.getInstance().getFileProperty( "data.file" );
      String path = rootdir + "users" + File.separator + userName + File.separator;
      File dir =  new File ( path );
      try
      {
         // Same containment check as deleteUser, so a name cannot create a directory outside the
         // users root.
         if( ! isUserDir( rootdir, dir ) )
             throw new UserException ( "Cannot create a directory '" + path + "' for user " + userName );
      }
      catch( IOException ie )
      {
         throw new UserException ( "Cannot create a directory '" + path + "' for user " + userName + " - " + ie.getMessage() );
      }
      if( ! dir.exists () )
      {
         // mkdir creates only the last level, so the users directory itself must already exist.
         if( ! dir.mkdir () )
             throw new UserException ( "Cannot create a directory '" + path + "' for user " + userName );
      }
      else {
        LogFile.println("Adding user " + userName + ". Directory " + path + "already exists.");
      }
  }
  /**
   * Creates a new user from the hashtable of properties.
   * This hashtable must contain, at a minimum, a user
   * name and a password.
   * @param userData Hashtable of properties for new user
   * @exception UserException If function fails
   */
  public void addUser(Hashtable userData) throws UserException {
    UserNode user = null;
    if(userData == null) {
      throw new UserException("Attempt to add new user using invalid data");
    }
   // The caller's table is kept as the user's own, so later edits to it change the stored user.
   user = new UserNode(userData);
   // avoid creation of the same userobjects. cannot check datasource existence
   if (user.validateUserValues() == false) {
     throw new UserException("Attempt to add new user using invalid data");
   }
   if (user.getUserName().equals("nobody"))
   {
	   throw new UserException(ADD_NOBODY_ERROR_MSG);
   }
   if(_users.containsKey(user.getUserName())) {
     throw new UserException("Attempt to add existing user ");
   }
   _users.put(user.getUserName(), user);
   try {
     createFVDir(user.getUserName());
   }
   catch (UserException e) {
        throw new UserException( e.getMessage() );
   }
  }

  /**
   * this method returns the password of the user
   *
   * @param userName <code>String</code> the name of the user to get the password for
   * @exception UserException if a problem occurs
   * @return <code>String</code>, the password, may be null!!!
   */
  public String getPassword(String userName) throws UserException
  {
    UserNode user = null;
    if(userName == null)
    {
      throw new UserException("Attempt to obtain password for not existing user");
    }
    user = (UserNode)_users.get(userName);
    if(user == null)
    {
      throw new UserException("Attempt to obtain password for not existing user");
    }
    return user.getPasswd();
  }

  /**
   * this method gets the value of variable held by a user
   * NOTE: the string returned may be NULL
   *
   * @param userName <code>String</code> the user to get the variable from
   * @param propName <code>String</code> the name of the variable to get
   * @exception UserException if something is wrong with the parameters
   * @return <code>String</code>, the string value of the variable
   */
  public String getProperty(String userName, String propName) throws UserException
  {
    UserNode user = null;
    if(userName == null || propName == null)
    {
      throw new UserException("Attempt to obtain property for not existing user or a user with no property");
    }
    user = (UserNode)_users.get(userName);
    if(user == null)
    {
      throw new UserException("Attempt to obtain property for not existing user");
    }
    return user.getProperty(propName);
  }

  /**
   * This method sets the property of the given user.
   *
   * @param userName <code>String</code> The user to set the property to
   * @param propName <code>String</code> The name of the property
   * @param value <code>String</code> The value of the property
   * @exception UserException if no such property or an invalid user
   */
  public void setProperty(String userName, String propName, String value) throws UserException
  {
    UserNode user = null;
    if(userName == null || propName == null)
    {
      throw new UserException("Attempt to set property for user with null username or property");
    }
    user = (UserNode)_users.get(userName);
    if(user == null)
    {
      throw new UserException("Attempt to set property for null user");
    }
    user.setProperty(propName, value);
  }


  /**
   * this method is used to process the file that contains
   * all the user information, using the first data format
   * that recognises the file header.
   *
   * @param fileReader <code>LineNumberReader</code>
   * @exception FileFormatException if no known format matches the file header
   */
  private void processFile(LineNumberReader fileReader) throws FileFormatException
  {
    //start looking for the correct way to process the file
    boolean formatObjectFound = false;
    Enumeration formatEnum = _userDataFormats.elements();
    UserDataFormat formatObject = null;
    Utility.debug(7, "Password datafile format: " + _fileVersionHeader);
    while(formatEnum.hasMoreElements() && (formatObjectFound == false))
    {
      formatObject = (UserDataFormat)formatEnum.nextElement();
      // The first format that accepts the header is used; UserFormat2 is checked before
      // UserFormat1.
      if(formatObject.checkFormat(_fileVersionHeader))
      {
        // The table is replaced by the parsed one, so the clear just below does not affect the
        // result.
        //empty the users
        _users.clear();
        _users = formatObject.parseDataFile(fileReader);
        formatObjectFound = true;
      }
    }
    if(formatObjectFound == false)
    {
      throw new FileFormatException("The format of the passwords file does not match any know password file format");
    }
  }

  /**
   * read the first two lines of the data file, the version header
   * and the date stamp of the last write.
   * @param fileReader LineNumberReader
   * @return boolean true = data file is OK, false otherwise
   */
  private boolean processFileHeader(LineNumberReader fileReader) throws IOException
  {
    // Reading the second line into lastFileWrite means a load also resets the stored write stamp.
    if((_fileVersionHeader = fileReader.readLine()) == null) { return _fileHeaderIncomplete; }
    if((lastFileWrite = fileReader.readLine()) == null) { return _fileHeaderIncomplete; }
    return _fileHeaderOK;
  }


  private void addDataFormats()
  {
    _userDataFormats.addElement(new UserFormat2());
    _userDataFormats.addElement(new UserFormat1());
  }

  /**
   * This method checks the licence information of all the users.
   * If it finds that one of the users does not have any licence information associated with it,
   * it will add the default licence amount to the user properties.
   * It also makes sure the default user exists and has no licences.
   *
   * @return <code>boolean</code>, true if any user was added or updated
   */
  public boolean setDefaultValues()
  {
    // The enumeration is taken before the default user might be added; any later Hashtable change
    // leaves what it shows unspecified.
    Enumeration usersEnum = _users.elements();
    UserNode currentUser = null;

    boolean updated = false;

    Utility.debug(10, "Setting default values: starting");
    if(_users.containsKey(UserNode.DEFAULT_USER) == false)
    {
      Utility.debug(7, "Adding default user ( as one does not currently exist )");
      try
      {
        // This goes through the string addUser, so it also creates a directory for the default
        // user, and a failure is only logged.
        addUser("user(" + UserNode.USERNAME + "=\"" + UserNode.DEFAULT_USER + "\","
                        + UserNode.LICENCE + "=\"" + 0 + "\")");
        updated = true;
      }
      catch(UserException Uex)
      {
        Utility.monitor(0, "Unable to add default user, exiting: " + Uex.getMessage());
        Utility.debug(0, "Unable to add default user, exiting");
      }
    }
    else
    { //set the default values to have no licences
      UserNode user = (UserNode)_users.get(UserNode.DEFAULT_USER);
      // An existing default user is always forced back to zero licences, but this does not set
      // updated.
      user.setProperty(UserNode.LICENCE, "0");
    }
    while(usersEnum.hasMoreElements())
    {
      Utility.debug(11, "Setting licence values:starting");
      if( (currentUser = (UserNode)usersEnum.nextElement()) != null)
      {
        Utility.debug(11, "adding user licence information for: " + currentUser);
        if(currentUser.hasProperty(UserNode.LICENCE) == false)
        {
          currentUser.setProperty(UserNode.LICENCE, String.valueOf(getDefaultLicenceValue()));
          updated = true;
        }
      }
      else
      {
        Utility.debug(11, "null user warning");
      }
    }
    return updated;
  }

  public int getDefaultLicenceValue()
  {
    Integer licenceNum = null;
    // Reads a JVM system property, not a webtop property; a missing or non-numeric value gives
    // LICENCE_ANY.
    licenceNum = Integer.getInteger("default.userlicences", new Integer(UserNode.LICENCE_ANY));
    // Values below 1 mean unlimited: 0 or -5 give -1, while 3 stays 3.
    return (licenceNum.intValue() < 1) ? UserNode.LICENCE_ANY : licenceNum.intValue();
  }

  public String[] getUserNames()
  {
    String userNames[] = new String[_users.size()];
    int i = 0;
    for(Enumeration userEnum = _users.keys();userEnum.hasMoreElements();)
    {
       userNames[i++] = (String)userEnum.nextElement();
    }
    return userNames;
  }


  public List getUserNamesList()
  {
     List userNamesList = new ArrayList();

     for (Enumeration userEnum = _users.keys(); userEnum.hasMoreElements(); )
     {
        userNamesList.add((String)userEnum.nextElement());
     }

     return userNamesList;
  }


  public boolean userExists(String user)
  {
    if(user == null) return false;
    return _users.containsKey(user);
  }

  /**
   * Returns the datasource name for this user.
   * @param userName String
   * @return String
   */
  public String getUserDataSource(String userName) {
    String dataSource = null;
    try {
      // A null or unknown user name is treated the same as a user with no datasource set.
      dataSource = getProperty(userName, "datasource");
    }
    catch (UserException Uex) {
      dataSource = null;
    }
    if (dataSource == null) {
      try {
        NCWDataSource ds = _dataSourceFactory.getDefaultDataSource();
        dataSource = ds.getName();
      }
      catch (Exception e) {
        // If the default datasource also fails, this returns null.
        Utility.printStackTrace(e);
      }
    }
    return dataSource;
  }

  private static boolean isUserDir( String rootdir, File dir ) throws IOException {
      // The separator is added so that a sibling such as "users2" does not match by prefix.
      String base = new File( rootdir + "users" ).getCanonicalPath() + File.separator;
      return dir.getCanonicalPath().startsWith( base );
  }

  private static final String NOBODY = "nobody";
  private static final String ADD_NOBODY_ERROR_MSG = "Attempt to add the \"nobody\" user - this is not permitted!";
}
