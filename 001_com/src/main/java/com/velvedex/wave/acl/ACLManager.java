/*
 * Keeps an in-memory table of group (ACL) nodes loaded from the files in the directory named by
 * the acl.dir property, and registers itself with the XML-RPC server under "acl" when its single
 * instance is built. Creating a group, editing its members and deleting it each change a node in
 * that table and then write or destroy the node's file in that directory. Listing groups, listing
 * members and checking membership go instead to NCWGroupManager and NCWUserManager. The overloads
 * that take a Vector only log the call and return an error string.
 */
package com.velvedex.wave.acl;

import com.ibm.tivoli.nam.security.exceptions.DCIUserException;
import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.acl.NCWGroupManager;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ACLManager {

  /**
   * Maps each group name to its ACL node; loadAcls, createACL and getLocalACL add entries, and
   * deleteACL removes them.
   */
  Hashtable aclnodes;

  private ACLManager() {
    init();
  }
  /**
   * Built during class initialisation; instance field initialisers such as dir run before the
   * constructor body calls init, so the directory is already set when loading starts.
   */
  private static ACLManager instance = new ACLManager();
  public static ACLManager getInstance() {
    return instance;
  }

  /**
   * File paths are built by appending a group or file name directly to this value, so it is
   * expected to end with a path separator, e.g. "/opt/acl/" plus "staff" gives "/opt/acl/staff".
   */
  String dir = WebtopProps.getInstance().getFileProperty("acl.dir");
  public static final String NAME = "name";
  UserBox userbox = UserBox.getInstance();

  public void init() {
    AutoAdminXMLRPCServer xmlrpc = AutoAdminXMLRPCServer.getInstance();
    xmlrpc.addHandler("acl", this);
    aclnodes = new Hashtable();
    // Registration comes before loading, and each call to init replaces the table with a freshly
    // loaded one.
    loadAcls(aclnodes, dir);
  }

  private void loadAcls(Hashtable h, String dir) {

    File f = new File(dir);
    // A missing path, or one that is not a directory, leaves the table empty instead of failing.
    if (!f.isDirectory()) {
      LogFile.println("No ACL Directory");
      return;
    }

    String[] files = f.list();

    for (int n = 0; n < files.length; n++) {
      // Names ending in "bak" are skipped, e.g. "staff.bak"; a file that fails to read is logged
      // and the remaining files still load.
      if (!files[n].endsWith("bak")) {
        try {
          addACL(dir + files[n]);
        } catch (FileNotFoundException fnfe) {
          LogFile.println("Error: ACLManager: Unable to find file " + dir + files[n]);
        } catch (IOException ioe) {
          LogFile.println("Error: ACLManager: " + files[n] + " caused IOException when read");
        }
      }
    }

  }

  private String addACL(String filename) throws FileNotFoundException,IOException {
    ACL a = new ACL(filename);
    String name = a.getACLName();
    // Hashtable.put returns the node that was stored under the name before, so when two files
    // declare the same group the one read later replaces it and the clash is only logged.
    if (aclnodes.put(name, a) != null) {
      LogFile.println("Duplicate group name " + name + " in " + filename);
    }
    return name;
  }

  /**
   * Like the other Vector overloads, this only logs the call and returns an error message string.
   */
  public String getList(Vector ignor) {
    // getList is no longer supported
    LogFile.println("WAAPI: getList called, command removed");
    return  "Error: getList is no longer supported";
  }

  public String createACL(Vector acldata) {
    // Has Vector param for XMLRPC only
    StringBuffer sb = new StringBuffer();
    LogFile.println("WAAPI: createACL called, command removed");
    sb.insert(0, "Error: createACL is no longer supported\n");
    return sb.toString();
  }

  /**
   * Answers from the in-memory table only, that is, groups loaded from files or created or touched
   * through this class.
   */
  public boolean aclExists(String aclname) {
    return aclnodes.containsKey(aclname);
  }

  public void createACL(String aclname) throws AclException, IOException {
    LogFile.println("Create new group " + aclname);

    // The duplicate check runs before the name check, so an existing name is reported as a
    // duplicate whatever its characters.
    if (aclnodes.containsKey(aclname)) {
      LogFile.println("Found Duplicate group name "+aclname);
      throw new AclException("Duplicate group name " + aclname);
    }

    if (!Utility.validateNameString(aclname))
      throw new AclException("An group name can only contain alpha-numeric, '_' and '.' characters.");

    try {
      ACL a = new ACL();
      a.setName(aclname);
      String name = a.getACLName();
      // The node goes into the table before it is saved; a failed save is only logged, so the
      // group stays in memory without a file.
      if (aclnodes.put(name, a) != null) {
        LogFile.println("Duplicate group name " + name);
      }
      a.saveACL(dir + aclname);
    } catch (FileNotFoundException e) {
      LogFile.println("Error saving group file " + aclname);
    } catch (IOException e) {
      LogFile.println("Error saving group file " + aclname);
    }
  }

  public void modifyACL(String acl, String users) throws UserException, IOException {
    LogFile.println("Modify " + acl + " with " + users);
    // getLocalACL creates and registers an empty node for an unknown name, so modifying a group
    // not loaded here writes a new file for it.
    ACL a = getLocalACL(acl);
    a.setUser(users);
    a.saveACL(dir + acl);
  }

  public String addUserToACL(Vector acldata) {
    // Has Vector param for XMLRPC only
    StringBuffer sb = new StringBuffer();
    LogFile.println("WAAPI: assUserToACL called, command removed");
    sb.insert(0, "Error: addUserToACL is no longer supported\n");
    return sb.toString();
  }

  public void addUserToACL(String acl, String username) throws UserException, IOException {
    try {
      LogFile.println("Adding " + username + " to " + acl);
      ACL a = getLocalACL(acl);
      a.addUser(username);
      a.saveACL(dir + acl);
    } catch (UserException ufe) {
      LogFile.println(username + " already in " + acl);
      throw new UserException(username + " already in " + acl);
    } catch (FileNotFoundException fnfe) {
      LogFile.println("Error: ACLManager: " + acl + " caused FileNotFoundException when saving");
      throw new IOException("cannot save " + acl);
    } catch (IOException ioe) {
      LogFile.println("Error: ACLManager: " + acl + " caused IOException when saving");
      throw new IOException("cannot save " + acl);
    }
  }

  public String removeUserFromACL(Vector acldata) {
    // Has Vector param for XMLRPC only
    StringBuffer sb = new StringBuffer();
    LogFile.println("WAAPI: removeUserFromACL called, command removed");
    sb.insert(0, "Error: removeUserFromACL is no longer supported\n");
    return sb.toString();
  }


  public void removeUserFromACL(String acl, String username) throws UserException, IOException {
    try {
      // A FileNotFoundException from saving falls into the IOException branch below.
      ACL a = getLocalACL(acl);
      LogFile.println("Removing " + username + " from " + acl);
      a.delUser(username);
      a.saveACL(dir + acl);
    } catch (UserException unfe) {
      LogFile.println("Error: ACLManager: " + acl + " user not found when removing");
      throw new UserException("user not found when removing");
    } catch (IOException ioe) {
      LogFile.println("Error: ACLManager: " + acl + " caused IOException when saving after removing User");
      throw new IOException("IOException when saving after removing user");
    }
  }

  public String removeUserFromAllACLs(Vector acldata) {
    // Has Vector param for XMLRPC only
    StringBuffer sb = new StringBuffer();
    LogFile.println("WAAPI: removeUserFromAllACLs called, command removed");
    sb.insert(0, "Error: removeUserFromAllACLs is no longer supported\n");
    return sb.toString();
  }

  public void removeUserFromAllACLs(String username) {
    // Only groups that list the user are changed; a failure in one group is logged and the loop
    // continues, so no exception leaves this method.
    Enumeration elem = aclnodes.keys();
    while (elem.hasMoreElements()) {
      String tmp = (String) elem.nextElement();
      ACL a = (ACL)(aclnodes.get(tmp));
      if (a.isListed(username)) {
        try {
          this.removeUserFromACL(a.getACLName(), username);
        } catch (UserException unfe) {
          LogFile.println("Error: ACLManager: user " + username + " not found when removing");
        } catch (IOException ioe) {
          LogFile.println("Error: ACLManager: IOException when saving after removing user " + username);
        }
      }
    }
  }

  public String deleteACL(Vector acldata) {
    // Has Vector param for XMLRPC only
    StringBuffer sb = new StringBuffer();
    LogFile.println("WAAPI: deleteACL called, command removed");
    sb.insert(0, "Error: deleteACL is no longer supported\n");
    return sb.toString();
  }

  public void deleteACL(String aclname) {
    // The key is removed even when it is absent; the file is destroyed only if a node existed, so
    // an unknown name changes nothing.
    ACL a = (ACL)(aclnodes.get(aclname));
    aclnodes.remove(aclname);
    if (a != null)
      a.destroy(dir + aclname);
  }

  // The groups shown come from the security service (the group files, read on each call); one not loaded here gets an empty node
  private ACL getLocalACL(String aclname) {
    // Never returns null: a missing name gets a new empty node stored under that name, and later
    // saves write it to dir plus that name.
    ACL a = (ACL)(aclnodes.get(aclname));
    if (a == null) {
      a = new ACL();
      a.setName(aclname);
      aclnodes.put(aclname, a);
    }
    return a;
  }

  /**
   * Get user names which exist in the group and have a valid Webtop Profile
   *
   * @param aclname
   * @return String[]
   */
  public String[] getUsers(String aclname) {
    List<String> webtopUsersInGroup = new ArrayList<String>();
    try {
      // Both lookups run before the loop, so a DCIUserException leaves the list empty and an empty
      // array is returned.
      Collection<String> usersInGroup = NCWGroupManager.getGroupUsers(aclname);
      Collection<String> webtopUsers = NCWUserManager.getWebtopUsers();

      // Keeps only group members that are also Webtop users, e.g. group {u1, u2} with Webtop users
      // {u2, u3} gives [u2].
      for (String user : usersInGroup)
          if(webtopUsers.contains(user))
              webtopUsersInGroup.add(user);
    }
    catch (DCIUserException e) {
        Utility.printStackTrace(e);
    }

    String[] array = webtopUsersInGroup.toArray(new String[webtopUsersInGroup.size()]);

    return Utility.sortStringArray(array);
  }

  public String[] getAcls() {
      // Read from NCWGroupManager, not from the table that aclExists checks.
      return NCWGroupManager.getGroups();
  }

  public String[] getUserACLs(String username) {
    return NCWGroupManager.getUserGroups(username);
  }

  public String[] getUserACLs(String username, boolean includeAll) {
    String[] acls = this.getUserACLs(username);
    // Adds the wildcard "*" that isValid accepts for every user: ["g1","g2"] becomes
    // ["g1","g2","*"], and a null result becomes ["*"].
    if (includeAll) {
      if (acls != null) {
        String[] allacls = new String[acls.length + 1];
        for (int i = 0; i < acls.length; i++) {
          allacls[i] = acls[i];
        }
        allacls[acls.length] = "*";
        return allacls;
      } else {
        String[] allacls = {"*"};
        return allacls;
      }
    }
    return acls;
  }

  public boolean isValid(String aclname, String username) {
    boolean result = false;
    // A null group name is never valid, "*" is valid for any user (even a null one), and any other
    // name is checked with NCWGroupManager; an exception there is logged and the result is false.
    if (aclname == null) {
      result = false;
    } else if (aclname.equals("*")) {
      result = true;
    } else {
      try {
          result = NCWGroupManager.inGroup(username, aclname);
      }
      catch(Exception e) {
          Utility.printStackTrace(e);
      }
    }
    return result;
  }

  /**
   * Parses each string as a Nova and returns one Vector per string: first its "name" property
   * (left out when methodName is "removeFromAll"), then, if it has child Novas, their "name"
   * properties joined by commas.
   */
  private Vector parseConfigData(String methodName, Vector configData)
    throws ParseException, NoSuchItemException {
    Nova nova = null;
    WAVEDataParser _wdp = new WAVEDataParser();
    String datum = null;
    Vector parsedD = new Vector();
    Vector configDatum = null;
    Enumeration children = null;
    StringBuffer elements = new StringBuffer();
    String usr = null;

    for (int j = 0; j < configData.size(); j++) {
      datum = (String)configData.get(j);
      nova = _wdp.parseString(datum);

      configDatum = new Vector();
      if (!methodName.equals("removeFromAll"))
        configDatum.add((String)nova.getProperty("name"));

      children = nova.getNova();
      if (children.hasMoreElements()) {
        // The buffer is shared across items, so it is cleared before each item's children are
        // appended.
        elements.delete(0, elements.toString().length());
        while (children.hasMoreElements()) {
          elements.append(((Nova)children.nextElement()).getProperty("name") + ",");
        }
        usr = elements.toString();
        // Drops the trailing comma: children named a and b give "a,b,", which is trimmed to "a,b".
        usr = usr.substring(0, usr.length() - 1);
        configDatum.add(usr);
      }
      parsedD.add(configDatum);
    }
    return parsedD;
  }

  public boolean validateUserList(String[] userArray) {
    // Verifies the existence of all the users in the list
    // Checks existence of users in the system
    for (int u = 0; u < userArray.length; u++) {
      // Returns false at the first user that does not exist; an empty array gives true.
      if (!NCWUserManager.userExists(userArray[u]))
        return false;
    }
    return true;
  }

}
