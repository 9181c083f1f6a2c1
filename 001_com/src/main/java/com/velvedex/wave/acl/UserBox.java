package com.velvedex.wave.acl;

import com.ibm.tivoli.nam.security.exceptions.DCIUserException;
import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWOSAuthenticationType;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUserFilter;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.preferences.UserPreferences;
import com.velvedex.ncw.preferences.UserPreferencesException;
import com.velvedex.ncw.preferences.UserPreferencesManager;
import com.velvedex.ncw.preferences.UserPreferencesManagerException;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.filemanager.FileManager;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.fvbuilder.dao.XMLDAO;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the list of Webtop users and gives access to their properties
 * and preferences.
 */
public class UserBox
{
    /**
     * Every read or change of this list synchronizes on the list object, except userExists.
     */
    private List<String> users;

    // The following variables relate to different ACLs use
    // they are used for Read , ReadAcknowledge, Acknowledge

    // user flag for user has no access
    public final static int USER_DENY = 0;

    // user flag for read-only access
    public final static int USER_USER = 1;

    // user flag for read-write access
    public final static int USER_ADMIN = 2;

    // The following variables relate to user login. They are set when a user
    // is added to a user acl. They are used to control user login.

    // user flag for user has no access
    public final static int USER_NONE = 0;

    // user flag for user not requiring a password
    public final static int USER_NOPASSWORD = 1;

    // user flag for local user who is hosted by the tip server
    public final static int USER_LOCAL = 2;

    // user flag for remote (OS) user
    public final static int USER_REMOTE = 3;

    // AEL user level none for users inserted into user acl
    public final static int AEL_NONE = 0;

    // AEL user level reestrict for users inserted into user acl
    public final static int AEL_RESTRICT = 1;

    // AEL user level full for users inserted into user acl
    public final static int AEL_FULL = 2;

    // Flag for Password change
    public static final int USER_PASSWORD_CHANGE = 0;

    // Flag for Licences change
    public static final int USER_LICENCES_CHANGE = 1;

    // Flag for Filter change
    public static final int USER_FILTER_CHANGE = 2;

    // Flag for User Delete
    public static final int USER_DELETE_CHANGE = 3;

    // Flag for User Add
    public static final int USER_ADD_CHANGE = 4;

    // Flag for User Property change
    public static final int USER_PROPERTY_CHANGE = 5;

    // Flag for User timezone change
    public static final int USER_TIMEZONE_CHANGE = 6;

    // Flag for User licences band change
    public static final int USER_LICENCES_BAND_CHANGE = 7;

    private Collection<UserChangeListener> _userChangeListeners = null;

    protected NCWDataSourceFactory _dsFactory = null;

    String tmpFileName;

    public static final String NO_PASSWORD = "no password";

    public static final String LOCAL_PASSWORD = "local password";

    public static final String SERVER_VALIDATED = "server validated";

    /**
     * The order of the user types is NO_PASSWORD, SERVER_VALIDATED, LOCAL_PASSWORD, which does not
     * follow the numeric order of the USER_ flags.
     */
    protected String[] _userTypes =
    {
        NO_PASSWORD, SERVER_VALIDATED, LOCAL_PASSWORD
    };

    public static String NCW_ADMIN = "ncw_admin";

    public static String NCW_USER = "ncw_user";

    public static String NCW_DT = "netcool_rw";

    public static String NCW_RO = "netcool_ro";

    // -----------------------------------------------------------------------
    public static String NGF_USER = "user";

    // -----------------------------------------------------------------------

    // Determines which set of users is loaded and presented to the client.
    // A value of 0 loads the users from NCWUserManager.getUsers(), any other
    // value loads all Webtop users.
    private String userReloadMode;

    private Integer userGlobalFilterMode;

    private Integer userGlobalViewMode;

    private UserPreferencesManager userPreferencesManager;

    private static UserBox instance = new UserBox();

    /**
     * @return  instance of UserBox
     */
    public static UserBox getInstance()
    {
        return instance;
    }

    /**
     * Constructor for UserBox
     */
    private UserBox()
    {
        init();
    }

    /*
     * Helper method to set a datasource factory.
     */
    protected void setDataSourceFactory(NCWDataSourceFactory factory)
    {
        _dsFactory = factory;
    }

    /*
     * Returns the data source factory used by this manager.
     */
    protected NCWDataSourceFactory getDataSourceFactory()
    {
        return _dsFactory;
    }

    public void init()
    {
        userPreferencesManager = UserPreferencesManager.getInstance();
        AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();

        setDataSourceFactory(NCWDataSourceFactory.getInstance());

        _xmlrpc.addHandler("user", this);
        // Listeners are kept in an unsynchronized list. Adding one while an event is being fired
        // makes the iterator in fireChangeEvent fail.
        _userChangeListeners = new ArrayList<UserChangeListener>(89);
        users = new ArrayList<String>();

        userReloadMode = getUserReloadMode();

    }


    /**
     * Retrieve the users from the security server.
     * @return the retrieved user names
     * @throws DCIUserException
     */
    private Collection<String> retrieveUsers() throws DCIUserException
    {
        Utility.debug(3, "Retrieving users...");
        // Reload mode 0 fetches the users via NCWUserManager.getUsers(),
        // otherwise all Webtop users are fetched.
        boolean useAccReload = "0".equals(userReloadMode);
        // Either call can throw DCIUserException, which reLoadUsers wraps in a UserException.
        Collection<String> users = useAccReload ? NCWUserManager.getUsers() : NCWUserManager.getAllWebtopUsers();
        Utility.debug(3, users.size() + " users retrieved.");
        return users;
    }

    /**
     *  Compare the current list of users loaded with the collection of users retrieved from the security mgr;
     *  This removes users no longer in the security mgr, and add all those new that ARE.
     * 
     *@exception  UserException
     */

    private void reLoadUsers() throws UserException
    {
        // the users we've just fetched from the security mgr
        Collection<String> newUserNames = new ArrayList<String>(0);

        try
        {
            newUserNames = retrieveUsers();
        }
        catch (DCIUserException due)
        {
            throw new UserException("UserBox.loadUser() Unable to reload users from security manager - " + due.getMessage());
        }

        // Iterate through the users we currently are managing and ditch any that have since disappeared.
        String[] oldUsers = (String[]) users.toArray(new String[users.size()]);

        for (int i = 0; i < oldUsers.length; i++)
        {
            String user = oldUsers[i];
            if (!newUserNames.contains(user))
            {
                // deleteUser also removes the user from every ACL and notifies the listeners.
                // Dropping a user from the security manager therefore removes that user's ACL
                // entries too.
                deleteUser(user);
            }
            // We have handled this user, so remove it from the new list;
            newUserNames.remove(user);
        }
        Iterator<String> newUserNamesIterator = newUserNames.iterator();

        // Now go through the remaining new users and add them to the local list.
        while (newUserNamesIterator.hasNext())
        {
            addUser((String) newUserNamesIterator.next());
        }
    }

    /**
     * Read from webtop.properties' 'users.reload.mode' property the mode of 
     * reloading users. Also will check for badly formated data or out
     * of range value and sets to 0 in case.
     * @return a value indicating the reload mode. 0 or 1.
     */
    private String getUserReloadMode()
    {
        // When the property is missing, parseInt of null throws NumberFormatException, so a
        // missing value is also treated as invalid and becomes "0".
        String reloadMode = WebtopProps.getInstance().getProperty("users.reload.mode");
        int reloadModeInt = 0;
        boolean invalidValue = false;
        try
        {
            reloadModeInt = Integer.parseInt(reloadMode);
        }
        catch (NumberFormatException nfe)
        {
            invalidValue = true;
        }
        if (invalidValue || reloadModeInt < 0 || reloadModeInt > 1)
        {
            LogFile.println("WARNING UserBox.addUsers(): Invalid property value: " + reloadMode);
            // Set the reload mode property when invalid to the default value.
            reloadMode = "0";

        }
        return reloadMode;
    }

    /**
     * Accepts only 0 or 1. Anything else, including a missing key, gives defaultMode. defaultMode
     * must itself be a number, or this throws.
     */
    private Integer getPropertyModeValue(String key, String defaultMode)
    {
        String globalMode = WebtopProps.getInstance().getProperty(key);
        boolean invalidValue = false;
        int mode = Integer.parseInt(defaultMode);
        try
        {
            mode = Integer.parseInt(globalMode);
        }
        catch (NumberFormatException nfe)
        {
            invalidValue = true;
        }
        if (invalidValue || mode < 0 || mode > 1)
        {
            LogFile.println("WARNING UserBox.addUsers(): Invalid property value: " + globalMode);
            // Set the mode when invalid to the default value.
            mode = Integer.parseInt(defaultMode);

        }
        return mode;
    }

    public Integer getUserGlobalFilterMode()
    {
        // Read once and then cached, so a later change to the property has no effect until
        // restart.
        if (userGlobalFilterMode == null)
            userGlobalFilterMode = getPropertyModeValue("users.global.filter.mode", "1");
        return userGlobalFilterMode;
    }

    public Integer getUserGlobalViewMode()
    {
        if (userGlobalViewMode == null)
            userGlobalViewMode = getPropertyModeValue("users.global.view.mode", "1");
        return userGlobalViewMode;
    }

    /**
     * The password is not checked. Only the admin role decides between USER_ADMIN and USER_USER.
     * Any error checking the role gives USER_DENY.
     */
    public int allowUser(String user, String pass)
    {
        try
        {
            if (!NCWUserManager.hasRole(user, NCWUserManager.NCW_ADMIN))
            {
                return UserBox.USER_USER;
            }
            else
            {
                return UserBox.USER_ADMIN;
            }
        }
        catch (Exception e)
        {
            Utility.debug(1, "UserBox.allowUser() Error checking user's role - " + e.getMessage());
        }

        return UserBox.USER_DENY;
    }

    /**
     *  This method reloads the users and returns their names, sorted
     *
     *@return    The userNames value
     *
     */
    public String[] getUserNames()
    {
        String[] usersString = new String[0];

        synchronized (users)
        {
            try
            {
                // Reload the users in case there are new ones;
                reLoadUsers();
                usersString = users.toArray(new String[users.size()]);
            }
            catch (UserException ue)
            {
                Utility.printStackTrace(ue);
            }
        }

        return Utility.sortStringArray(usersString);
    }

    /**
     * Gets a desired Property value from the ser's preferences. Refer to the Propertis
     * DTD file and the loaded UserPreferences in appServer as to what propertie's are
     * settable via this method. Refer also to the User Preferences DTD file for a
     * fuller understanding of this operation.
     * 
     * @see  UserPreferencesManager
     * @see  UserPreferences
     * @param  userName the user to fetch this property fo
     * @param  property the property name (e.g a XML element name in the userPRefs doc)
     * @return  The userProperty value
     * @exception  UserException     
     */
    public String getUserProperty(String userName, String property) throws UserException
    {
        // We need to check a couple of things then allow the property to be got from the
        // user prefereneces
        if (userExists(userName) && property != null)
        {
            UserPreferences preferences = userPreferencesManager.getPreferences(userName);

            return (String) preferences.getAttributeValueByName(property);
        }

        return null;
    }

    // Sets a desired property in the user's preferences and saves them
    public void setUserProperty(String userName, String property, String value) throws UserException
    {
        // Only "root" is blocked, and only for the timezone property. When the user is unknown or
        // the property or value is null, the call returns without saving or firing an event.
        if (!isModifiable(userName) && property.equals("timezone"))
        {
            throw new UserException("User 'root' can not be modifed.");
        }
        // We need to check a couple of things then allow the property to be set in the
        // user prefereneces
        if (userExists(userName) && property != null && value != null)
        {
            UserPreferences preferences = userPreferencesManager.getPreferences(userName);

            preferences.setPreference(property, value);

            try
            {
                userPreferencesManager.savePreferences(userName, preferences);
                fireChangeEvent(USER_PROPERTY_CHANGE, userName, property);
            }
            catch (UserPreferencesManagerException upme)
            {
                Utility.printStackTrace(upme);
                throw new UserException("Error during saving user preferences for " + userName);
            }
        }
    }

    // The restriction filter configured for the OS user, if it is enabled
    public String getOSUserFilter(String userName)
    {
        // Any failure, such as a missing datasource, OS user or filter, is logged and gives null.
        String restrictionFilterString = null;

        if (userName != null)
        {
            try
            {
                String dataSourceName = getUserProperty(userName, "datasource");

                NCWOSConfig config = (NCWOSConfig) getDataSourceFactory().getDataSource(dataSourceName).getDataSourceConfig();

                NCWOSUsers osUsers = config.getUsers();
                NCWOSUser osUser = osUsers.getUser(userName);
                NCWOSUserFilter osUsersFilter = osUser.getUserFilter();

                if (osUsersFilter.filterEnabled())
                    restrictionFilterString = osUsersFilter.getFilter();
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }
        }

        return restrictionFilterString;
    }

    /**
     *  A Feature to get the currently defined filter for the user.
     * For remote users first tries the OS user filter, then a preference filter.
     * @param userName
     * @return	String the filter definition
     */
    public String getUserFilter(String userName)
    {

        String userFilter = null;

        if (userName != null)
        {
            try
            {
                // For remote users the OS filter comes first, and the "filter" preference is used
                // only when that filter is empty. An empty result becomes null.
                if (getType(userName) == UserBox.USER_REMOTE)
                {
                    userFilter = getOSUserFilter(userName);

                    if (Utility.isEmpty(userFilter))
                        userFilter = getUserProperty(userName, "filter");
                }
                else
                    userFilter = getUserProperty(userName, "filter");

                if (!isValidFilter(userFilter))
                    userFilter = null;
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }

        }
        return userFilter;
    }

    /*
     * Check the passed filter for valid config
     * @param String a filter definition
     * @return boolean	true if the filter is ok, false otherwise
     */
    private boolean isValidFilter(String filter)
    {
        if (StringUtils.isEmpty(filter))
        {
            return false;
        }
        return true;
    }

    /**
     *  This method adds a user to the users list
     *
     *@param  username         The user to add
     *
     */
    public void addUser(String username) throws UserException
    {
        synchronized (users)
        {
            users.add(username);
        }
    }

    /**
    * Deletes the filter box and viewbox directories associated with 
    * the username and removes them from the cache.
    * If the directory is not empty then it is removed with the 
    * FileManager.recurseRemove() method.
    * After this operation there should be no DAO boxes associated with
    * the user and no directory with the same name as the user, but
    * there might still have corresponding configuration file.
    * @param userName
    */
    private void deleteFVDir(String userName) throws UserException
    {
        String rootdir = WebtopProps.getInstance().getFileProperty("data.file");
        // The path is built by joining strings, so "data.file" must end with a separator.
        String path = rootdir + "users" + File.separator + userName + File.separator;
        // remove view and filter directory
        File dir = new File(path);
        if (dir.exists())
        {
            LogFile.println("Deleting filter and view data for user " + userName);
            // File.delete removes only an empty directory, so a directory with contents falls
            // through to recurseRemove.
            if (!dir.delete())
            {
                try
                {
                    FileManager.getInstance().recurseRemove(path, "");
                    LogFile.println("UserTable: removed " + path);
                }
                catch (IOException ie)
                {
                    throw new UserException(
                            "Cannot delete the directory '" + path + "' for user " + userName + " - " + ie.getMessage());
                }
            }
            // The cached filter and view boxes are dropped only when the directory existed, so the
            // cache is left as it is for users who have no directory.
            DAO dao = DAO.getDAO(1);
            FilterBox fb = dao.getFilterBox(userName);
            ViewBox vb = dao.getViewBox(userName);
            if (fb != null)
            {
                dao.removeFilterBox(fb);
                LogFile.println("UserTable: removed filterbox " + fb);
            }
            if (vb != null)
            {
                dao.removeViewBox(vb);
                LogFile.println("UserTable: removed viewbox " + vb);
            }
        }
    }

    /**
     *  Helper method to determine if this user is a functional OS user on the
     *  target OS. Use this method to check if a user exists on the OS.
     *
     *@param  userName        The user to query for
     *@param  dataSourceName  The dataSourceName of the data source to query
     *@return                 true if the user specified exists on the OS false
     *      if not. If there are any errors locating the config file then any
     *      exceptions are consumed quietly and we return false.
     */
    public boolean isOSUser(String userName, String dataSourceName, boolean resync)
    {
        try
        {
            NCWOSConfig config = (NCWOSConfig) getDataSourceFactory().getDataSource(dataSourceName).getDataSourceConfig();

            NCWOSUsers osUsers = config.getUsers();

            // If want a complete resync of data then refresh the users AND groups!
            if (resync)
            {
                osUsers.resync();
                config.getGroups().resync();
            }

            return osUsers.userExists(userName);
        }
        catch (NCWDataSourceException Ex)
        {
            return false;
        }
        // Should be indicative of poor datasource setup
        catch (Exception Ex)
        {
            Utility.printStackTrace(Ex);
        }
        return false;
    }

    public boolean isOSUser(String userName, boolean resync) throws UserException
    {
        String dataSource = getUserProperty(userName, "datasource");

        return isOSUser(userName, dataSource, resync);
    }

    /**
     *  This method deletes a user from the acl
     *
     *@param  username                The user to delete
     *@exception  UserException       Other errors
     */
    public void deleteUser(String username) throws UserException
    {
        if (!userExists(username))
        {
            throw new UserException("User " + username + " does not exist.");
        }

        synchronized (users)
        {
            ACLManager aclmanager = ACLManager.getInstance();
            // This check runs after userExists, so for "[Default User]" the error is "does not
            // exist" if the name is not in the list.
            if (username.equals("[Default User]"))
            {
                throw new UserException("The '" + username + "' user cannot be deleted");
            }

            // delete the user from all its ACLs
            aclmanager.removeUserFromAllACLs(username);

            // remove the user

            users.remove(username);
            // Listeners are notified while the lock on users is still held.
            fireChangeEvent(USER_DELETE_CHANGE, username, username);

        }
    }

    /**
     *  Gets the type attribute of the USER object
     *
     *@param  username         user to return the type (AEL) for
     *@return                  The type value
     *@exception  UserException
     */
    public int getType(String username) throws UserException
    {
        // Remote is checked first. A user who is an OS user is reported as USER_REMOTE even when
        // they are not in the local list.
        if (isOSUser(username, false))
        {
            return UserBox.USER_REMOTE;
        }
        else if (userExists(username))
        {
            return UserBox.USER_LOCAL;
        }
        else
        {
            return UserBox.USER_NONE;
        }
    }

    /**
     *  Gets the modifiable attribute of the USER object
     *
     *@param  username         user we want to check can be modified
     *@return                  true if the user can be modified, false if not
     */
    public boolean isModifiable(String username)
    {
        // Throws NullPointerException for a null name.
        return !username.equals("root");
    }

    /*
     * Determine if the given user is a NIS user. This is done by checking the authentication type of a user.
     * If the authentication type of the user is -100 then return TRUE, otherwise return FALSE.
     * @param username
     * @return isNISUser
     */
    public boolean isNISUser(String username, String dataSourceName)
    {

        try
        {

            NCWOSConfig config = (NCWOSConfig) getDataSourceFactory().getDataSource(dataSourceName).getDataSourceConfig();

            NCWOSUsers osUsers = config.getUsers();

            NCWOSAuthenticationType authType = null;

            // A missing user or datasource throws, which is logged and gives false.
            authType = osUsers.getUser(username).getAuthenticationType();

            return (-100 == authType.getType());
        }
        catch (Exception Ex)
        {
            Utility.printStackTrace(Ex);
        }

        return false;
    }

    /**
     *  This method determines if a user exists in the users list
     *
     *@param  user  user to check for
     *@return       returns true if we maintain this user
     */
    public boolean userExists(String user) throws UserException
    {
        if (users == null || user == null)
        {
            return false;
        }

        // This read is not synchronized on users, unlike the methods that change the list.
        return users.contains(user);
    }

    /**
     * Registers a listener for user changes
     *
     * @param listener  The listener to be added
     */
    public void addUserChangeListener(UserChangeListener listener)
    {
        _userChangeListeners.add(listener);
    }

    /**
     * Removes the specific UserChangeListener described.
     *
     * @param listener
     */
    public void removeUserChangeListener(UserChangeListener listener)
    {
        _userChangeListeners.remove(listener);
    }

    /**
     * This will fire an event to each object registered in this factory so
     * they are aware of the event.
     *
     * @param  changeType  The Flag / type of change that gots fired.
     * @param changeObject  The data that has changed
     * @param  userName  The user name to which the cahnge applies.
     */
    private void fireChangeEvent(int changeType, Object changeObject, String userName)
    {
        UserChangeEvent event = new UserChangeEvent(this, changeType, changeObject, userName);

        Iterator<UserChangeListener> listeners = _userChangeListeners.iterator();

        //Notify all listeners of the event
        //
        while (listeners.hasNext())
        {
            UserChangeListener changeListener = (UserChangeListener) listeners.next();

            changeListener.UserChanged(event);
        }
    }

    /**
     * Gets the default Property from the user preferencs module. A exception is trapped here and
     * rethrown. However we wrap this into a UserPreferencesException so it less confusing for
     * external classes.
     *
     * @param  propertyName the property name
     * @return  a String value for this property
     * @exception  UserPreferencesException
     */
    public String getDefaultProperty(String propertyName) throws UserPreferencesException
    {
        try
        {
            return (String) userPreferencesManager.getDefaultPreferences().getProperty(propertyName);
        }
        catch (NoSuchItemException nsie)
        {
            throw new UserPreferencesException("Unkown preferences " + propertyName, nsie);
        }

    }

    /**
     * This method will determine if a user has permission to modify the journal for an
     * event.
     * @param  username username wanting to change journal
     * @return  true if user can modify journal, false otherwise
     */
    public boolean canModifyJournal(String username)
    {
        try
        {
            String editJournal = getUserProperty(username, "ael_user_properties_allow_journal_edit");

            // Only the exact lowercase string "true" grants permission. A missing preference or an
            // unknown user gives false.
            return "true".equals(editJournal);
        }
        catch (UserException e)
        {
            Utility.printStackTrace(e);
        }

        return false;
    }

    /**
     * Used to completely get the User preferences model
     * @param  userName
     * @return  UserPreferences
     */
    public UserPreferences getUserPreferences(String userName)
    {
        return userPreferencesManager.getPreferences(userName);
    }

    /**
     * Saves a user preferences from an externally generated / created
     * userPreferences model. The user must exist for this to be a valid save
     * @param  userName
     * @param  userPreferences
     */
    public void saveUserPreferences(String userName, UserPreferences userPreferences) throws UserException
    {
        if (userExists(userName))
        {
            try
            {
                userPreferencesManager.savePreferences(userName, userPreferences);
            }
            catch (UserPreferencesManagerException upme)
            {
                Utility.printStackTrace(upme);
                throw new UserException("Error while saving user preferences for user " + userName + ".");
            }
        }
        else
            throw new UserException("The user " + userName + " does not exist.");
    }

    /**
     * This command is used to retrieve a current list of users 
     * hosted on webtop/TIP.
     * @param args      parameters for the command (not used)
     * @return the list of users as text
     */
    public String getList(Vector args)
    {
        StringBuilder message = new StringBuilder("\nWebtop users hosted on TIP\n");
        message.append(Utility.appendStars());
        try
        {
            // Lists getWebtopUsers, which is not the same call used by reload mode 1 or by
            // maintainUsers.
            Collection<String> users = NCWUserManager.getWebtopUsers();
            Iterator<String> userIt = users.iterator();
            String user;
            while (userIt.hasNext())
            {
                user = (String) userIt.next();
                message.append("\n" + user);
            }
        }
        catch (Exception e)
        {
            message.append("Cannot list users - error getting users from VMM");
        }
        return message.toString();
    }

    /**
     * This is one of the commands used to maintain or correct errors with users,
     * that have been deleted from VMM/LDAP, but still have residual data files
     * associated with them. Its aim is to clear out the config data for these users.
     * NOTE !!! This is only suitable for users where the userid
     * is a String
     * @param args      parameters for the command (not used)
     * @return	String summary of how the maintenance went.
     */
    public String maintainUsers(Vector args)
    {
        String userName;
        StringBuilder message = new StringBuilder("\nUser configuration cleanup initiated...");
        LogFile.println("User configuration cleanup initiated...");
        try
        {

            // get a list of current Webtop users
            Collection<String> usersWithRoles = NCWUserManager.getAllWebtopUsers();
            Iterator<String> userIt = usersWithRoles.iterator();

            while (userIt.hasNext())
            {
                userName = (String) userIt.next();
                Utility.debug(2, "User " + userName + " is a Webtop user");
            }

            // A set merges the users who have data boxes with those who have preference files, so
            // each name is processed once.
            Set<String> usersWithConfigFiles = new HashSet<String>();
            // get a list of users who have configuration data.
            String[] usersWithDataboxes = XMLDAO.getUsersWithDataboxes();
            for (String userName1 : usersWithDataboxes) {
				usersWithConfigFiles.add(userName1);
			}
            usersWithConfigFiles.addAll(UserPreferencesManager.getInstance().getUserPreferencesNames());

            Iterator<String> iter = usersWithConfigFiles.iterator();

            // delete configuration data for all users with config data
            // who are not current Webtop users
            while (iter.hasNext())
            {
                userName = iter.next();
                if (!usersWithRoles.contains(userName))
                {
                    Utility.debug(1,
                            "User " + userName + " has no Webtop roles." + " Deleting user's Webtop configuration data.");
                    if (UserPreferencesManager.getInstance().preferencesExist(userName))
                    {
                        LogFile.println("Deleting preferences data for user " + userName);
                        try
                        {
                            UserPreferencesManager.getInstance().deletePreferences(userName);
                        }
                        catch (UserPreferencesManagerException upme)
                        {
                            Utility.printStackTrace(upme);
                        }
                    }
                    // A failure here throws UserException, which ends the whole cleanup and leaves
                    // the remaining users untouched. A failure to delete preferences is only
                    // logged.
                    deleteFVDir(userName);
                }
            }
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            message.append("\nUser configuration cleanup had errors.");
        }
        // "complete" is appended even after errors.
        message.append("\nUser configuration cleanup complete.");

        message.append("\nSee server log file for details.\n");
        LogFile.println("User configuration cleanup completed.");
        return message.toString();
    }

}
