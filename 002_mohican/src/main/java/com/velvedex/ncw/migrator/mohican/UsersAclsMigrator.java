/*
 * Copies the old data and users directories into the new installation after backing up the new
 * ones. It then rewrites the copied passwds file to drop password attributes and prefix homepages
 * with /webtop. Helper classes turn the ACLs and users into group, user and user-to-group/role
 * tasks, which are written as a migration script and a partial rollback script under the antonce
 * directory. init stores the map, both home paths and the helpers, and must precede every other
 * call. Rollback restores both directories, builds the final rollback script from the saved
 * partial one and deletes the migration script in either its plain or .processed form.
 */
package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.helper.AclsMigrationHelper;
import com.velvedex.ncw.migrator.mohican.helper.BackupHelper;
import com.velvedex.ncw.migrator.mohican.helper.FileTasksHelper;
import com.velvedex.ncw.migrator.mohican.helper.TaskElement;
import com.velvedex.ncw.migrator.mohican.helper.UsersAclsMigrationHelper;
import com.velvedex.ncw.migrator.mohican.helper.UsersMigrationHelper;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Migrates Webtop 1.3.x users and ACLs to Webtop 2.0 format.
 */
public class UsersAclsMigrator implements Migrator {

  private static final String MODULE_NAME = "UsersAclsMigrator";
  
  private static final String OLD_DATA = "config/data";
  private static final String NEW_DATA = "etc/webtop/data";
  private static final String OLD_USERS = "config/users";
  private static final String NEW_USERS = "etc/webtop/users";
  private static final String PASSWDS_FILE = "passwds";
  
  /**
   * All of these paths are relative to nchome; the .processed name is the one rollback deletes
   * alongside the plain script.
   */
  private static final String ANT_ONCE = "etc/guifoundation/antonce/";
  private static final String USERS_ACLS_MIGRATION = ANT_ONCE + "webtop_migrateUsersAcls.xml";
  private static final String USERS_ACLS_MIGRATION_PROCESSED = USERS_ACLS_MIGRATION + ".processed";
  private static final String USERS_ACLS_BACKUP_ROLLBACK = ANT_ONCE + "webtop_rollbackUsersAcls.xml.bak";
  private static final String USERS_ACLS_ROLLBACK = ANT_ONCE + "webtop_rollbackUsersAcls.xml";
  
  /**
   * The rewritten passwds file uses the host's line ending, whatever the copied file used.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");
  
  private Map _migrationData;
  private SimpleLogger _logger;
  private BackupHelper _backupHelper;
  private FileTasksHelper _fileHelper;
  private UsersAclsMigrationHelper _usersAclsMigrationHelper;
  
  /**
   * Both homes are read once in init; the asserts there only fire with assertions enabled.
   */
  private String _oldWebtopHome;
  private String _ncHome;
 
  /**
   * Inner class to process user entries in 'passwds' file when migrating users. 
   */
  private class PasswdsProcessor {
    
    /**
     * The whole line must start with user( and end with ); because the leading .* is greedy, the
     * last name=" on the line wins. For user(name="bob",homepage="start.html") group 1 is bob.
     */
    private final Pattern _usernamePattern = Pattern.compile("^user\\(.*name=\\\"(.*?)\\\".*\\)$");
    /**
     * Three groups: everything through homepage=", the value, and the rest through ). For
     * user(name="bob",homepage="start.html") they are user(name="bob",homepage=", start.html and
     * ").
     */
    private final Pattern _homepagePattern = Pattern.compile("^(user\\(.*homepage=\\\")(.*?)(\\\".*\\))$");
    /**
     * Removes the passwd attribute with one of its separating commas: the one before it, or the
     * one after it when passwd is the first attribute.
     */
    private final String _pwdRegExp = ",passwd=\\\".*?\\\"|passwd=\\\".*?\\\",?";
    /**
     * Set by extractUsername and read by processHomepage's log messages; a new processor is
     * created for each migrate call, so this is never shared across runs.
     */
    private String _username;
    
    /**
     * Each input line yields exactly one trimmed output line. Comments, unmatched lines and the
     * default user are copied unchanged. Other entries lose their passwd attribute and then have
     * their homepage rewritten. A blank line fails the username pattern, so it is logged as a
     * warning and kept empty.
     */
    String modifyUserEntryValues(File passwdsFile) throws IOException {
      if (!passwdsFile.exists()) {
        throw new IOException("passwds file does not exist: " + passwdsFile);
      }
      
      StringBuffer userDataBuffer = new StringBuffer();
      BufferedReader passwdsReader = null;
      
      try {
        passwdsReader = new BufferedReader(new FileReader(passwdsFile));
        
        String userData = null;
        while ((userData = passwdsReader.readLine()) != null) {
          userData = userData.trim();
          
          // If Webtop comment, continue.
          if (userData.startsWith("#")) {
            userDataBuffer.append(userData).append(LINE_SEP);
            continue;
          }
          
          // Extract username.
          if (!extractUsername(userDataBuffer, userData)) {
            continue;
          }
          
          // Delete password.
          userData = processPasswd(userData);
          
          // Check and modify homepage.
          processHomepage(userDataBuffer, userData);
        }
      } finally {
        if (passwdsReader != null) {
          passwdsReader.close();
        }
      }
      
      return userDataBuffer.toString();
    }
    
    private boolean extractUsername(StringBuffer userDataBuffer, String userData) {
      Matcher usernameMatcher = _usernamePattern.matcher(userData);
      // groupCount describes the pattern, not a match, so it can be checked before matches().
      assert usernameMatcher.groupCount() == 1 : 
        "Incorrect username group count: " + usernameMatcher.groupCount();
         
      if (!usernameMatcher.matches()) {
        _logger.log(1, MODULE_NAME,
            "Unable to find username in: " + userData);
        userDataBuffer.append(userData).append(LINE_SEP);
        return false;
      }
      
      _username = usernameMatcher.group(1);
      assert _username != null : "name group matched null";
      
      // Ignore Default User.
      if ("[Default User]".equals(_username)) {
        // The default user is copied with its password and homepage untouched.
        userDataBuffer.append(userData).append(LINE_SEP);
        return false;
      }
      
      return true;
    }
    
    private void processHomepage(StringBuffer userDataBuffer, String userData) {
      Matcher homepageMatcher = _homepagePattern.matcher(userData);
      assert homepageMatcher.groupCount() == 3 : 
        "Incorrect homepage group count: " + homepageMatcher.groupCount();
         
      // This receives the line after the password was stripped, so an entry with no homepage
      // attribute is still written without its password.
      if (!homepageMatcher.matches()) {
        _logger.log(1, MODULE_NAME,
            "Unable to extract homepage for user: " + _username);
        
        userDataBuffer.append(userData).append(LINE_SEP);
        return;
      }

      String homepage = homepageMatcher.group(2);
      assert homepage != null : "homepage group matched null";
      
      // If it starts with "..", keep the entry unchanged.
      if (homepage.startsWith("..")) {
        _logger.log(1, MODULE_NAME,
            "Unable to migrate homepage for user: " + _username);
            
        userDataBuffer.append(userData).append(LINE_SEP);
        return;
      }

      // Prefix with "/".
      if (!homepage.startsWith("/")) {
        homepage = "/" + homepage;
      }
      
      // Prefix with "/webtop".
      userDataBuffer.append(homepageMatcher.group(1));
      userDataBuffer.append("/webtop").append(homepage);
      userDataBuffer.append(homepageMatcher.group(3));
      userDataBuffer.append(LINE_SEP);
    }
    
    private String processPasswd(String userData) {
      StringBuffer userDataBuffer = new StringBuffer();
      // Removes every match, so for example user(name="bob",passwd="x",homepage="h") becomes
      // user(name="bob",homepage="h"); an empty passwd="" is also removed.
      String updatedData = userData.replaceAll(_pwdRegExp, "");
      userDataBuffer.append(updatedData);
      
      return userDataBuffer.toString();
    }
  }

  public UsersAclsMigrator() {
  }

  public void init(Map migrationData) {
    _migrationData = migrationData;
    _logger = SimpleLogger.getInstance();
    _backupHelper = new BackupHelper(_migrationData);
    _fileHelper = new FileTasksHelper();
    _usersAclsMigrationHelper = new UsersAclsMigrationHelper(_migrationData);
    
    _oldWebtopHome = (String) _migrationData.get("old_webtop_home");
    assert _oldWebtopHome != null : "Null _oldWebtopHome";
    
    _ncHome = (String) _migrationData.get("nchome");
    assert _ncHome != null : "Null _ncHome";
  }

  public void migrate() throws MigrationException {
    try {
      _logger.logTee(2, MODULE_NAME,
          ">> Starting users and ACLs migration...", System.out);

      // Backup new data and users directories.
      File newDataDir = getNewDataDirObj();
      File newUsersDir = getNewUsersDirObj();

      // Both target directories are backed up before anything is copied over them, so rollback's
      // restoreDir can put them back.
      _backupHelper.backupDir(MODULE_NAME, newDataDir, true);
      _backupHelper.backupDir(MODULE_NAME, newUsersDir, true);
      
      _logger.log(2, MODULE_NAME,
          "users and data directories backup completed.");
      
      // Copy old data and users directories.
      _fileHelper.copyDir(new File(_oldWebtopHome, OLD_DATA), newDataDir);
      _fileHelper.copyDir(new File(_oldWebtopHome, OLD_USERS), newUsersDir);
      
      // Remove passwords and update homepages in passwds file.
      File newPasswds = new File(newUsersDir, PASSWDS_FILE);
      // The whole file is read into memory first, because the same file is then deleted and
      // rewritten.
      String passwdsStr = new PasswdsProcessor().modifyUserEntryValues(newPasswds);
      // A failed delete is only logged, and the write still proceeds.
      if (!newPasswds.delete()) {
        _logger.log(1, MODULE_NAME,
            "Cannot delete file: " + newPasswds);
      }
      _fileHelper.writeToTextFile(newPasswds, passwdsStr); 

      // Extract users from ACLs and generate group tasks.
      AclsMigrationHelper aclsMigrator = new AclsMigrationHelper(_migrationData);
      Map usersAclsMap = aclsMigrator.extractUsersFromAcls(); 
      TaskElement[] groupTasks = aclsMigrator.generateGroupTasks();
      
      // Generate users migration that is not user specific.
      UsersMigrationHelper usersMigrator = new UsersMigrationHelper(_migrationData);
      TaskElement[] userTasks = usersMigrator.generateUserTasks();
      
      // Generate the user specific user to group and user to role assignments.
      TaskElement[] userGroupRoleTasks = usersMigrator.generateUserGroupRoleTasks(Collections.unmodifiableMap(usersAclsMap));
      
      // Create the users and groups migration script.
      String migrationContent = _usersAclsMigrationHelper.generateMigrationContent(
          groupTasks, userTasks, userGroupRoleTasks);
      // The migration script gets all three task sets, while the rollback content below uses only
      // group and user tasks.
      _fileHelper.writeToTextFile(getMigrationFileObj(), migrationContent);
      _logger.log(2, MODULE_NAME,
          "Users and groups migration MachAnt script generation completed.");
      
      // Create the partial users and groups migration rollback script.
      String rollbackContent = _usersAclsMigrationHelper.generateRollbackContent(groupTasks, userTasks);
      // Written to the backup location given by the backup helper, where rollback later reads it
      // as input to populateRollbackScript.
      _fileHelper.writeToTextFile(getBackupRollbackFileObj(), rollbackContent);
      _logger.log(2, MODULE_NAME,
          "Users and groups migration rollback MachAnt script generation completed.");
      
      _logger.logTee(2, MODULE_NAME,
          "<< Users and groups migration SUCCESSFUL.", System.out);
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
          "<< Users and groups migration FAILED.", System.out);
      
      throw new MigrationException("Caught exception during users and groups migration", e);
    } 
  }

  public void rollback() throws MigrationException {
    _logger.logTee(2, MODULE_NAME,
        ">> Rolling back users and groups migration...", System.out);

    try {
      // Restore data and users directories.
      _backupHelper.restoreDir(MODULE_NAME, getNewDataDirObj());
      _backupHelper.restoreDir(MODULE_NAME, getNewUsersDirObj());
      
      // Write restore operations to rollback script.
      _usersAclsMigrationHelper.populateRollbackScript(getBackupRollbackFileObj(), getRollbackFileObj());
      _logger.log(2, MODULE_NAME,
          "Users and groups migration rollback MachAnt script population completed.");
      
      // Remove unprocessed migration script.
      File migrationFile = getMigrationFileObj();
      // Whichever form of the script exists is removed; a failed delete is only logged and does
      // not fail the rollback.
      if (migrationFile.exists()) {
        if (!migrationFile.delete()) {
          _logger.log(1, MODULE_NAME, "Cannot delete file: " + migrationFile);
        } else {
          _logger.log(2, MODULE_NAME,
            "Unprocessed users and groups migration script deleted.");
        }
      }
      
      // Remove processed migration script.
      File processedMigrationFile = new File(_ncHome, USERS_ACLS_MIGRATION_PROCESSED);
      if (processedMigrationFile.exists()) {
        if (!processedMigrationFile.delete()) {
          _logger.log(1, MODULE_NAME, "Cannot delete file: " + processedMigrationFile);
        } else {
          _logger.log(2, MODULE_NAME,
            "Processed users and groups migration script deleted.");
        }
      }
      
      // Logged as a warning on the success path, because the script restore must still be finished
      // by hand.
      _logger.logTee(1, MODULE_NAME,
        "In order to complete users and groups migration rollback, please follow the rollback instructions" +
        " detailed in the Administration Guide.", System.out);
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
        "<< Users and groups migration rollback FAILED.", System.out);
      
      throw new MigrationException(
        "Caught exception during users and groups migration rollback", e);
    }

    _logger.logTee(2, MODULE_NAME,
        "<< Users and groups migration rollback SUCCESSFUL.", System.out);
  }
  
  public String getName() {
    return MODULE_NAME;
  }
  
  public boolean preMigrationCheck() {
    // Every check runs and logs its own error before returning, so all missing prerequisites are
    // reported in one pass.
    boolean checkPassed = true;
    
    // Check that the post-install operations have been performed on Webtop 2.0.
    String postInstallRel = (String) _migrationData
        .get("webtop_postinstall_file");
    assert postInstallRel != null : "Null postInstallRel";
    
    // The explicit null check covers the case where assertions are disabled; the file path is
    // relative to nchome.
    if (postInstallRel == null || !new File(_ncHome, postInstallRel).exists()) {
      _logger.logTee(0, MODULE_NAME,
          "Processed Webtop 2.0 post-install script not found. Please ensure that Webtop 2.0 has been " +
          "installed and GUI Foundation server started before running ncw_migrator.", System.out);
          
      checkPassed = false;
    }

    // Check that user directories are present.
    File oldDataDir = new File(_oldWebtopHome, OLD_DATA);
    if (!oldDataDir.exists()) {
      _logger.logTee(0, MODULE_NAME,
          "Webtop 1.3.x data directory not found: " + oldDataDir
          + ". Please ensure the WEBTOP_HOME environment variable has" +
          " been set correctly.", System.out);
          
      checkPassed = false;
    }
    
    File oldUsersDir = new File(_oldWebtopHome, OLD_USERS);
    if (!oldUsersDir.exists()) {
      _logger.logTee(0, MODULE_NAME,
          "Webtop 1.3.x users directory not found: " + oldUsersDir
          + ". Please ensure the WEBTOP_HOME environment variable has" +
          " been set correctly.", System.out);
          
      checkPassed = false;
    } 
    
    return checkPassed;
  }
  
  private File getNewDataDirObj() {
    return new File(_ncHome, NEW_DATA);
  }
  
  private File getNewUsersDirObj() {
    return new File(_ncHome, NEW_USERS);
  }
  
  private File getMigrationFileObj() {
    return new File(_ncHome, USERS_ACLS_MIGRATION);
  }
  
  private File getBackupRollbackFileObj() {
    // Computed through the backup helper under MODULE_NAME, so migrate and rollback resolve the
    // same partial rollback file.
    return _backupHelper.createBackupFileObj(MODULE_NAME, new File(_ncHome, USERS_ACLS_BACKUP_ROLLBACK));
  }
  
  private File getRollbackFileObj() {
    return new File(_ncHome, USERS_ACLS_ROLLBACK);
  }
}
