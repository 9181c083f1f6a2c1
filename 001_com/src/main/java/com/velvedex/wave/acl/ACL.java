/*
 * Holds a named group of user names, loaded from and saved to a text file whose first line is the
 * group name and each later line a user. The file constructor reads the text and parses it into
 * the name and a Vector of users. The add, delete and set methods change that Vector in memory,
 * and saveACL or destroy then act on the file. saveACL writes the same layout that parseACL reads
 * back.
 */
package com.velvedex.wave.acl;

import com.velvedex.wave.configmanager.ConfigData;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACL {

  String acl;
  String aclname;
  Vector aclusers;
  private ConfigData cd = new ConfigData();

  public ACL(String filename) throws FileNotFoundException, IOException {
    //parse the file
    acl = Utility.readFile(filename);
    parseACL(acl);
  }

  public ACL() {
    aclname = null;
    aclusers = new Vector();
  }

  public void setName(String name) {
    aclname = name;
  }

  //first line is the group name, each following line is a user
  private void parseACL(String acl) {

    // Empty lines are skipped by the tokenizer. An empty file leaves aclname null and the user
    // list empty.
    aclusers = new Vector();

    StringTokenizer st1 = new StringTokenizer(acl, "\n");
    boolean name = true;
    while (st1.hasMoreTokens()) {
      String tmp = st1.nextToken();
      if (name) {
        aclname = tmp;
        name = false;
      } else {
        aclusers.addElement(tmp);
      }
    }
  }

  public String getACLName() {
    return aclname;
  }

  public boolean isListed(String s) {
    return (s == null) ? false : aclusers.contains(s);
  }

  /**
   * Copies the users into a new array in the order they were added or read.
   */
  public String[] getUsers() {
    int size = aclusers.size();
    String[] users = new String[size];
    Enumeration i = aclusers.elements();
    int n = 0;
    while (i.hasMoreElements()) {
      users[n++] = (String)i.nextElement();
    }
    return users;
  }

  /**
   * A duplicate name is rejected, so each user appears at most once through this path.
   */
  public void addUser(String user) throws UserException {
    if (isListed(user))
      throw new UserException("User " + user + " Found in group " + aclname + "\n");
    aclusers.addElement(user);
  }

  public void delUser(String user) throws UserException {
    // Only the first matching entry is removed; a name that is not present throws instead.
    if (aclusers.removeElement(user))
      return;
    throw new UserException("User " + user + " not found in group " + aclname + "\n");
  }

  public void saveACL(String filename) throws IOException {
    LogFile.println("backing up group file " + filename);

    File f1 = new File(filename);
    File f2 = new File(filename + ".bak");
    // The current file is moved to filename.bak before the new contents are written, keeping the
    // previous version.
    f1.renameTo(f2);

    try {
      FileWriter f = new FileWriter(filename);
      f.write(aclname + "\n");
      Enumeration elem = aclusers.elements();
      while (elem.hasMoreElements()) {
        f.write((String)elem.nextElement() + "\n");
      }
      f.close();
    }
    catch (IOException e) {
      // Write errors are logged here and not passed on to the caller.
      LogFile.println("Error saving group file " + filename);
    }

  }

  public void destroy(String filename) {
    LogFile.println("backing up group file " + filename);
    File f1 = new File(filename);
    File f2 = new File(filename + ".bak");
    // After the rename, the delete removes any file still at the original path, so the group
    // survives only as the .bak copy.
    f1.renameTo(f2);
    File f3 = new File(filename);
    f3.delete();
    LogFile.println("Removed group " + filename);

  }

  /**
   * Takes one name or a comma list such as "a,b"; each name is checked against the "users" data in
   * ConfigData.
   */
  public void setUser(String data) throws UserException {
    Vector users = new Vector();
    if (data.indexOf(",") == -1) {
      //set to one user
      if (!ConfigData.validateData("users", data))
        throw new UserException("No user " + data + " exists.");
      users.addElement(data);

    } else {
      StringTokenizer st = new StringTokenizer(data, ",");
      String tmp = "";

      while (st.hasMoreTokens()) {
        tmp = st.nextToken();

        if (!ConfigData.validateData("users", tmp))
          throw new UserException("No user " + tmp + " exists.");

        users.addElement(tmp);
      }
    }
    // The list is replaced only after every name passes, so an unknown user leaves the old list
    // unchanged.
    aclusers = users;
  }

}
