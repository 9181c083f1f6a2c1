package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.helper.BackupHelper;
import com.velvedex.ncw.migrator.mohican.helper.FileTasksHelper;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Migrator module responsible for configuration files (excluding
 * <code>ncwDataSourceDefinitions.xml</code>).
 */
public class ConfigFilesMigrator implements Migrator {

  /** Config files new location (relative to $NCHOME). */
  private static final String NEW_ETC = "etc/webtop";

  /** Config files old location (relative to $WEBTOP_HOME). */
  private static final String OLD_CONFIG = "config";

  /** Name of file into which the list of backed up files is saved. */
  private static final String BACKED_UP_FILES = "backedUpConfigFiles.lst";

  /** Name of file into which the list of migrated files is saved. */
  private static final String MIGRATED_FILES = "migratedConfigFiles.lst";

  /** Name of this module. */
  private static final String MODULE_NAME = "ConfigFilesMigrator";

  /** Holds key/values from <code>migrator.props</code>. */
  private Map _migrationData;

  /** For logging. */
  private SimpleLogger _logger;

  /** Helper object. */
  private BackupHelper _backupHelper;

  /** Helper for file tasks. */
  private FileTasksHelper _fileHelper;

  /** Old webtopHome path. */
  private String _oldWebtopHome;

  /** NCHOME path. */
  private String _nchome;


  // Implements Migrator.
  public void init(Map migrationData) {
    // The same map instance is shared by every migrator loaded by MigrationController, so entries
    // read here must already be present when init() runs.
    _migrationData = migrationData;
    _logger = SimpleLogger.getInstance();
    _backupHelper = new BackupHelper(_migrationData);
    // _migrationData must have been updated with the new $NCHOME by this time
    _fileHelper = new FileTasksHelper();

    // Both paths come from MigrationController.setUpMigrationData(), which always sets them from
    // system properties or built-in defaults; the asserts only fire with assertions enabled.
    _oldWebtopHome = (String) _migrationData.get("old_webtop_home");
    assert (_oldWebtopHome != null) : "Null _oldWebtopHome";
    _nchome = (String) _migrationData.get("nchome");
    assert (_nchome != null) : "Null _nchome";
  }

  /**
   * @throws com.velvedex.ncw.migrator.mohican.MigrationException {@inheritDoc}
   */
  public void migrate() throws MigrationException {
    try {
      _logger.logTee(2, MODULE_NAME,
        ">> Starting configuration files migration...", System.out);

      // Backing up before copying matters: rollback() deletes migrated names and then restores
      // these backups, so any file overwritten by the copy must already be saved.
      File newEtcDir = getNewEtcDirObj();

      // Back up $NCHOME/etc/webtop/
      String[] backupFiles = _fileHelper.getFilenames(newEtcDir, false,
        createIgnoreFileStrs(newEtcDir));
      for (int i = 0; i < backupFiles.length; i++) {
        File backupFile = new File(backupFiles[i]);
        _backupHelper.backupFile(MODULE_NAME, backupFile, false);
      }
      // The backed-up list is written even when empty, so rollback() can always read it.
      _backupHelper.saveFilenames(MODULE_NAME, Arrays.asList(backupFiles), BACKED_UP_FILES);
      _logger.log(2, MODULE_NAME, "Configuration files backup completed.");

      // Copy config files from old config/ dir to new etc/webtop/
      File oldConfigDir = new File(_oldWebtopHome, OLD_CONFIG);
      // The ignore set is rebuilt against the old base path because entries are full paths, not
      // names relative to the directory.
      String[] oldFileList = _fileHelper.getFilenames(oldConfigDir, false,
        createIgnoreFileStrs(oldConfigDir));
      copyOldToNew(oldConfigDir, oldFileList, newEtcDir);

      _logger.logTee(2, MODULE_NAME,
        "<< Configuration files migration SUCCESSFUL.", System.out);
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
        "<< Configuration files migration FAILED.", System.out);
      // Every failure, runtime exceptions included, is wrapped so the controller sees only
      // MigrationException and then calls rollback().
      throw new MigrationException(
        "Caught exception during configuration files migration", e);
    }
  }

  /**
   * Returns the "new" etc/webtop/ dir object.
   *
   * @return the "new" etc/webtop/ dir object.
   */
  private File getNewEtcDirObj() {
    // Resolved afresh on each call from _nchome, so migrate() and rollback() agree on the same
    // directory.
    return new File(_nchome, NEW_ETC);
  }

  /**
   * Copies old config files to new location (etc/webtop/).
   *
   * @param oldConfigDir File obj of old config/ dir.
   * @param oldFileList  Array of old file name strings.
   * @param newEtcDir    File obj of new etc/webtop dir.
   * @throws java.io.IOException If problem copying old files to new location.
   */
  private void copyOldToNew(File oldConfigDir, String[] oldFileList,
      File newEtcDir) throws IOException {
    assert (oldConfigDir != null) : "Null oldConfigDir";
    assert (oldFileList != null) : "Null oldFileList";
    assert (newEtcDir != null) : "Null newEtcDir";

    // For storing the full file names (excluding the base path) of
    // the created dirs & files - we need them so if required, rollback() can
    // delete them.
    Collection migratedFilenames = new HashSet();
    // Note: when it's time to save migratedFilenames to a data file, we will
    // be saving the individual file/dir names, not their full paths.

    try {
      for (int i = 0; i < oldFileList.length; i++) {
        // Get file details
        String strippedFilename = _backupHelper.removeBasePath(
          new File(oldFileList[i]), oldConfigDir);
        // The old file's path relative to the old config dir is reused beneath the new dir, keeping
        // the subdirectory layout, e.g. config/a/b.xml becomes etc/webtop/a/b.xml.
        File newFile = new File(newEtcDir, strippedFilename);
        File oldFile = new File(oldFileList[i]);
        assert (oldFile.isFile()) : "Not a file: " + oldFile;

        // Create dir (if necessary)
        List dirsToCreate = _fileHelper.getDirsToCreate(newFile);
        // Only the top-most created directory is recorded; rollback() removes it with deleteDir,
        // which takes the whole subtree with it.
        if (!(dirsToCreate.isEmpty())) {
          // Note: dirsToCreate is ordered from top-most to bottom-most.
          // We just want to record the top-most dir that we created.
          File dir = (File) (dirsToCreate.get(0));
          migratedFilenames.add(_backupHelper.removeBasePath(dir, newEtcDir));
        }
        // A HashSet keeps each relative name once even when several files share a newly created
        // directory.
        migratedFilenames.add(strippedFilename);
        // Copy old file to new location
        _fileHelper.copyFile(oldFile, newFile);

      }
    } finally {
      // Saved even when a copy fails partway through, so rollback() can remove what was created.
      _backupHelper.saveFilenames(MODULE_NAME, migratedFilenames, MIGRATED_FILES);
    }
  }

  /**
   * @throws com.velvedex.ncw.migrator.mohican.MigrationException {@inheritDoc}
   */
  public void rollback() throws MigrationException {
    _logger.logTee(2, MODULE_NAME,
      ">> Rolling back configuration files migration...", System.out);
    try {
      File newEtcDir = getNewEtcDirObj();
      // Get newly migrated files & dirs from file
      Collection migratedFiles = _backupHelper.getFilenames(MODULE_NAME,
        MIGRATED_FILES);
      // Delete files & prune dirs (if created by migrate())
      Iterator filesIt = migratedFiles.iterator();
      while (filesIt.hasNext()) {
        String migratedFilename = (String) filesIt.next();
        File currentFile = new File(newEtcDir, migratedFilename);
        // A recorded directory was created by migrate(), so the whole tree goes; a recorded file
        // is deleted only if it still exists.
        if (currentFile.isDirectory()) {
          try {
            _fileHelper.deleteDir(currentFile);
          } catch (IOException ioe) {
            // Delete failures are logged and skipped so the remaining entries and the restore step
            // still run.
            _logger.log(1, MODULE_NAME,
              "Unable to delete directory: " + currentFile);
          }
        } else {
          if ((currentFile.exists()) && (!(currentFile.delete()))) {
            _logger.log(1, MODULE_NAME,
              "Unable to delete file: " + currentFile);
          }
        }
      }
      // Restore files from backup (created by migrate())
      Collection backedUpFiles = _backupHelper.getFilenames(MODULE_NAME,
        BACKED_UP_FILES);
      // Restore runs after the deletes so restored files are not removed again by a matching
      // migrated name.
      Iterator backedUpIt = backedUpFiles.iterator();
      while (backedUpIt.hasNext()) {
        String backedUpFilename = (String) backedUpIt.next();
        _backupHelper.restoreFile(MODULE_NAME, new File(backedUpFilename));
      }
    } catch (Exception e) {
      _logger.logTee(0, MODULE_NAME,
        "<< Configuration files migration rollback FAILED.", System.out);
      throw new MigrationException(
        "Caught exception during configuration files migration rollback", e);
    }
    _logger.logTee(2, MODULE_NAME,
      "<< Configuration files migration rollback SUCCESSFUL.", System.out);
  }

  // Implements Migrator.
  public String getName() {
    return MODULE_NAME;
  }

  // Implements Migrator.
  public boolean preMigrationCheck() {
    // Check that the old config/ dir exists
    File oldConfigDir = new File(_oldWebtopHome, OLD_CONFIG);
    // Only existence is tested; a plain file at this path also passes.
    if (!(oldConfigDir.exists())) {
      _logger.logTee(0, MODULE_NAME,
        "Webtop 1.3.x config directory not found: " + oldConfigDir + ". " +
        "Please ensure the WEBTOP_HOME environment variable has been set " +
        "correctly.", System.out);
      return false;
    }
    return true;
  }

  /**
   * Creates the ignore file strings required by FileTasksHelper.
   * <br>
   * <strong>Note:</strong> this method is specific to ConfigFilesMigrator.
   *
   * @param configBasePath Absolute path of the base config directory.
   * @return ignore file strings required by <code>FileTasksHelper</code>.
   */
  private Collection createIgnoreFileStrs(File configBasePath) {
    Collection ignored = new HashSet();

    // Every entry is a full path under configBasePath; the data source definitions file is
    // excluded here because DatasourceDefsMigrator owns it.
    ignored.add(new File(configBasePath, "server.init").getPath());
    ignored.add(new File(configBasePath, "datasources/ncwDataSource.dtd").getPath());
    ignored.add(new File(configBasePath, "datasources/ncwDataSourceDefinitions.xml").getPath());
    ignored.add(new File(configBasePath, "data").getPath());
    ignored.add(new File(configBasePath, "users").getPath());
    ignored.add(new File(configBasePath, "acls").getPath());
    ignored.add(new File(configBasePath, "system").getPath());
    ignored.add(new File(configBasePath, "templates/ael.html").getPath());
    ignored.add(new File(configBasePath, "templates/filterael.html").getPath());
    ignored.add(new File(configBasePath, "templates/openFilterAEL.html").getPath());
    ignored.add(new File(configBasePath, "templates/openPage.html").getPath());
    ignored.add(new File(configBasePath, "templates/openTablePage.html").getPath());
    ignored.add(new File(configBasePath, "templates/table.html").getPath());

    return ignored;
  }

}
