package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.helper.BackupHelper;
import com.velvedex.ncw.migrator.mohican.helper.FileTasksHelper;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.File;
import java.util.Map;

/**
 * Migrator module responsible for <code>ncwDataSourceDefinitions.xml</code>.
 */
public class DatasourceDefsMigrator implements Migrator {

  /** Module name. */
  private static final String MODULE_NAME = "DatasourceDefsMigrator";

  /** Holds key/values from <code>migrator.props</code>. */
  private Map _migrationData;

  /** For logging. */
  private SimpleLogger _logger;

  /** For backups and rollbacks. */
  private BackupHelper _backupHelper;

  /** Helper for file tasks. */
  private FileTasksHelper _fileHelper;

  /** New file location (relative to $NCHOME). */
  private static final String NEW_DS_DEFS = "etc/webtop/datasources/ncwDataSourceDefinitions.xml";

  /** Old file location (relative to $WEBTOP_HOME). */
  private static final String OLD_DS_DEFS = "config/datasources/ncwDataSourceDefinitions.xml";


  // Implements Migrator.
  public void init(Map migrationData) {
    _migrationData = migrationData;
    _logger = SimpleLogger.getInstance();
    _backupHelper = new BackupHelper(_migrationData);
    _fileHelper = new FileTasksHelper();
  }

  // Implements Migrator.
  public void migrate() throws MigrationException {
    try {
      _logger.logTee(2, MODULE_NAME,
        ">> Starting ncwDataSourceDefinitions.xml migration...", System.out);
      // Back up $NCHOME/etc/webtop/datasources/ncwDataSourceDefinitions.xml
      File newDSDefs = getNewDSDefsObj();
      // The second argument is true here and false in ConfigFilesMigrator; both go to
      // BackupHelper, and this file must be backed up before copyFile overwrites it.
      _backupHelper.backupFile(MODULE_NAME, newDSDefs, true);
      _logger.log(2, MODULE_NAME,
        "ncwDataSourceDefinitions.xml backup completed.");
      // Copy $WEBTOP_HOME/config/datasources/ncwDataSourceDefinitions.xml to
      // $NCHOME/etc/webtop/datasources/ncwDataSourceDefinitions.xml
      File oldWebtopHome = new File(
        (String)_migrationData.get("old_webtop_home"));
      File oldDSDefs = new File(oldWebtopHome, OLD_DS_DEFS);
      // Any copy failure is caught below and rethrown as MigrationException, which prompts the
      // controller to call rollback().
      _fileHelper.copyFile(oldDSDefs, newDSDefs);
      _logger.logTee(2, MODULE_NAME,
        "<< ncwDataSourceDefinitions.xml migration SUCCESSFUL.", System.out);
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
        "<< ncwDataSourceDefinitions.xml migration FAILED.", System.out);
      throw new MigrationException(
        "Caught exception during ncwDataSourceDefinitions.xml migration", e);
    }
  }

  /**
   * Returns the "new etc/webtop/datasources/ncwDataSourceDefinitions.xml" file obj.
   * <br>Pre:  _migrationData must have been updated with the new $NCHOME.
   *
   * @return the File obj for the "new etc/webtop/datasources/ncwDataSourceDefinitions.xml" file.
   */
  private File getNewDSDefsObj() {
    File ncHome = new File(
      (String)_migrationData.get("nchome"));
    return new File(ncHome, NEW_DS_DEFS);
  }

  // Implements Migrator.
  public void rollback() throws MigrationException {
    _logger.logTee(2, MODULE_NAME,
      ">> Rolling back ncwDataSourceDefinitions.xml migration...", System.out);
    try {
      // Rollback only restores the backup; it does not delete the copied file first.
      _backupHelper.restoreFile(MODULE_NAME, getNewDSDefsObj());
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
        "<< ncwDataSourceDefinitions.xml rollback FAILED.", System.out);
      throw new MigrationException(
        "Caught exception during ncwDataSourceDefinitions.xml migration rollback", e);
    }
    _logger.logTee(2, MODULE_NAME,
      "<< ncwDataSourceDefinitions.xml migration rollback SUCCESSFUL.", System.out);
  }

  // Implements Migrator.
  public String getName() {
    return MODULE_NAME;
  }

  // Implements Migrator.
  public boolean preMigrationCheck() {
    // Check that the old $WEBTOP_HOME/config/datasources/ncwDataSourceDefinitions.xml
    // exists
    File oldWebtopHome = new File((String)_migrationData.get("old_webtop_home"));
    File oldDSDefs = new File(oldWebtopHome, OLD_DS_DEFS);
    // A missing definitions file fails the check, which stops every migrator from running because
    // the controller combines all results.
    if (!(oldDSDefs.exists())) {
      _logger.logTee(0, MODULE_NAME,
        "Webtop 1.3.x ncwDataSourceDefinitions.xml file not found: " + oldDSDefs + ". " +
        "Please ensure the WEBTOP_HOME environment variable has been set correctly.",
        System.out);
      return false;
    }
    return true;
  }

}
