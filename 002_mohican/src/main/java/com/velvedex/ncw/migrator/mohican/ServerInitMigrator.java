/*
 * Reads the old server.init properties from the old home directory and hands them, with the new
 * server.init and its fresh backup, to a property-migration helper. Any properties the helper
 * returns unplaced are appended to the new file. init must be called first: it stores the
 * migration map, gets the logger, fills the ignore list and creates the backup helper that migrate
 * and rollback both use. Every exception in migrate or rollback is logged and rethrown wrapped in
 * MigrationException.
 */
package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.helper.BackupHelper;
import com.velvedex.ncw.migrator.mohican.helper.PropsMigrationHelper;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Migrates Webtop 1.3.x server.init to Webtop 2.0 format.
 */
public class ServerInitMigrator implements Migrator {

  /**
   * Used as the logger's module tag and as the first argument of backupFile and restoreFile, so
   * migrate and rollback name the backup the same way.
   */
  private static final String MODULE_NAME = "ServerInitMigrator";

  /**
   * Resolved against old_webtop_home, while the new path is resolved against nchome.
   */
  private static final String OLD_SERVER_INIT = "config/server.init";
  private static final String NEW_SERVER_INIT = "etc/webtop/server.init";

  /**
   * Rebuilt on every init and handed to the property helper, which is also told to print a comment
   * for ignored keys.
   */
  private List _ignoreList;

  private Map _migrationData;
  private SimpleLogger _logger;
  private BackupHelper _backupHelper;

  public ServerInitMigrator() {
  }

  public void init(Map migrationData) {
    _migrationData = migrationData;
    _logger = SimpleLogger.getInstance();

    fillIgnoreList();

    _backupHelper = new BackupHelper(_migrationData);
  }

  public void migrate() throws MigrationException {
    InputStream oldServerInitStream = null;

    try {
      _logger.logTee(2, MODULE_NAME,
          ">> Starting server.init migration...", System.out);

      // Back up new server.init.
      File newServerInit = getNewServerInitObj();
      // The new file is backed up before the old one is even opened, so a later failure still
      // leaves a copy for rollback to restore.
      File newServerInitBak = _backupHelper.backupFile(MODULE_NAME,
          newServerInit, true);
      _logger.log(2, MODULE_NAME,
          "server.init backup completed.");

      // Load old server.init.
      File oldWebtopHome = new File((String) _migrationData
          .get("old_webtop_home"));
      File oldServerInit = new File(oldWebtopHome, OLD_SERVER_INIT);

      // Held in the outer variable so the finally block can close it; a missing old file throws
      // here and ends in the catch below.
      oldServerInitStream = new FileInputStream(oldServerInit);
      Properties oldProps = new Properties();
      oldProps.load(oldServerInitStream);

      // Migrate old server.init to new server.init.
      PropsMigrationHelper propsHelper = new PropsMigrationHelper();
      propsHelper.setIgnoreList(_ignoreList);
      propsHelper.setPrintIgnoredComment(true);

      // The returned properties are the old ones left over after migration; an empty result skips
      // the append step.
      Properties remainingProps = propsHelper.migrateProperties(newServerInit,
          newServerInitBak, oldProps);

      if (remainingProps.size() > 0) {
        _logger
            .log(
                1,
                MODULE_NAME,
                "Old server.init file contains unrecognized properties. Please check the new server.init file for details.");

        // Append unrecognised properties to new server.init file.
        propsHelper.appendUnrecognisedProps(remainingProps, newServerInit);
      }

      _logger.logTee(2, MODULE_NAME,
          "<< server.init migration SUCCESSFUL.", System.out);
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
          "<< server.init migration FAILED.", System.out);
      
      throw new MigrationException("Caught exception during server.init migration", e);
    } finally {
      if (oldServerInitStream != null) {
        // A close failure is only logged, so it neither masks an exception from the try block nor
        // turns a success into a failure.
        try { oldServerInitStream.close(); }
        catch (IOException ioe) { _logger.logException(ioe, MODULE_NAME, "Caught exception"); }
      }
    }
  }

  private File getNewServerInitObj() {
    String ncHome = (String) _migrationData.get("nchome");
    // The assert runs only with assertions enabled; otherwise a null nchome makes new File(null,
    // child) yield the relative path etc/webtop/server.init, resolved against the working
    // directory.
    assert ncHome != null : "Null nchome";

    return new File(ncHome, NEW_SERVER_INIT);
  }

  public void rollback() throws MigrationException {
    _logger.logTee(2, MODULE_NAME,
        ">> Rolling back server.init migration...", System.out);

    try {
      // Restores the file backed up under MODULE_NAME during migrate.
      _backupHelper.restoreFile(MODULE_NAME, getNewServerInitObj());
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
          "<< server.init migration rollback FAILED.", System.out);
      
      throw new MigrationException("Caught exception during server.init migration rollback", e);
    }

    _logger.logTee(2, MODULE_NAME,
        "<< server.init migration rollback SUCCESSFUL.", System.out);
  }

  /**
   * Fill up ignore list with those properties to be ignored during migration.
   */
  private void fillIgnoreList() {
    _ignoreList = new ArrayList();

    _ignoreList.add("license.file");
    _ignoreList.add("adminip.file");
    _ignoreList.add("ee.entitydir");
    _ignoreList.add("maps.directory");
    _ignoreList.add("views.directory");
    _ignoreList.add("file.base");
    _ignoreList.add("resources.directory");
    _ignoreList.add("logfile");
    _ignoreList.add("serverlogfile");
    _ignoreList.add("passwd.file");
    _ignoreList.add("browser.prp");
  }

  public String getName() {
    return MODULE_NAME;
  }
  
  /**
   * Checks only that the old file exists; one that exists but cannot be read passes here and fails
   * later in migrate.
   */
  public boolean preMigrationCheck() {
    File oldWebtopHome = new File((String) _migrationData
        .get("old_webtop_home"));
    File oldServerInit = new File(oldWebtopHome, OLD_SERVER_INIT);

    if (!oldServerInit.exists()) {
      _logger.logTee(0, MODULE_NAME,
          "Webtop 1.3.x server.init file not found: " + oldServerInit
          + ". Please ensure the WEBTOP_HOME environment variable has" +
          " been set correctly.", System.out);
          
      return false;
    }

    return true;
  }
}
