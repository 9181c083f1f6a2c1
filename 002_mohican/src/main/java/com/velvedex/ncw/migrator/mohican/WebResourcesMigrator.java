/*
 * Copies web resources from the old webapp root into the new webapp directory through three inner
 * sub-migrators. They share the outer class's directories, helpers and MODULE_NAME, which keys
 * every backup they take. init resolves both directories from the migration data and then builds
 * the sub-migrators in a fixed order: top-level files, custom directories, selected directories.
 * migrate and rollback walk them in that same order and stop at the first exception, which they
 * wrap in MigrationException. Top-level files are backed up and then overwritten by the old ones.
 * Old directories with no namesake in the new webapp are copied, and their names are recorded for
 * rollback to delete. A fixed set of directories is backed up and then overwritten.
 */
package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.helper.BackupHelper;
import com.velvedex.ncw.migrator.mohican.helper.FileTasksHelper;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * This module acts as a parent for a number of web resources sub-migrators:
 * 
 * TopLevelFilesMigrator: Migrates top-level files in the root WebTop directory.
 * 
 * CustomDirsMigrator: Migrates old top-level directories that don't exist in
 * the new webapp directory.
 * 
 * SelectedDirsMigrator: Migrates selected non-custom top-level directories.
 * 
 */
public class WebResourcesMigrator implements Migrator
{
    /** New (i.e. current) web application directory */
    private static final String NEW_WEBAPP = "guifoundation/webapps/webtop";

    /** Webtop 1.3.x ROOT directory (relative to webtop root) */
    private static final String OLD_WEBAPP = "www/webapps/ROOT";

    /** Module name */
    private static final String MODULE_NAME = "WebResourcesMigrator";

    /** Migration data structure */
    private Map _migrationData;

    /** Program-wide logger */
    private SimpleLogger _logger;

    /** Migrator backup helper */
    private BackupHelper _backupHelper;

    /** NC home directory */
    private File _nchome;

    /** Old Webtop 1.3.x home */
    private File _oldWebtopHome;

    /** New (i.e. current) webapp */
    private File _newWebappDir;

    /** Old webapp directory */
    private File _oldWebappDir;

    /**
     * Utility object for various file tasks
     */
    private FileTasksHelper _fileHelper;

    /** Sub-migrators, run in insertion order */
    private Collection _subMigrators;

    /**
     * Init resources migrator and sub-migrators
     * 
     * @param migrationData
     *            the migration data
     */
    public void init(Map migrationData)
    {
        // Kept for the sub-migrators' init calls made at the end of this method.
        _migrationData = migrationData;

        _logger = SimpleLogger.getInstance();

        // One helper shared by this class and all three sub-migrators, which all pass MODULE_NAME
        // so backups land in one place.
        _backupHelper = new BackupHelper(_migrationData);

        _fileHelper = new FileTasksHelper();

        // Set home directories for later use

        String nchome = (String) _migrationData.get("nchome");

        // These asserts run only with assertions enabled; without them a missing entry gives a
        // File with a null-derived path.
        assert nchome != null : "Null nchome";

        _nchome = new File(nchome);

        String webtopHome = (String) _migrationData
            .get("old_webtop_home");

        assert webtopHome != null : "Null webtopHome";

        _oldWebtopHome = new File(webtopHome);

        _newWebappDir = new File(_nchome, NEW_WEBAPP);

        // Existence of both webapp directories is enforced here only under assertions; the later
        // listFiles calls return null if a directory can't be listed.
        assert _newWebappDir.exists() : "New webapp directory does not exist: "
            + _newWebappDir;

        _oldWebappDir = new File(_oldWebtopHome, OLD_WEBAPP);

        assert _oldWebappDir.exists() : "Old webapp directory does not exist: "
            + _oldWebappDir;

        // Called after the directory fields are set; the inner sub-migrators read those outer
        // fields when they migrate or roll back.
        initSubMigrators();
    }

    /**
     * Construct the sub-migrators
     */
    private void initSubMigrators()
    {
        // A LinkedHashSet keeps insertion order; the inner classes don't override equals, so all
        // three instances are kept as distinct entries.
        _subMigrators = new LinkedHashSet();

        // Files first, then custom directories, then selected directories; migrate and rollback
        // both follow this order.
        Migrator subMigrator = new TopLevelFilesMigrator();

        subMigrator.init(_migrationData);

        _subMigrators.add(subMigrator);

        subMigrator = new CustomDirsMigrator();

        subMigrator.init(_migrationData);

        _subMigrators.add(subMigrator);

        subMigrator = new SelectedDirsMigrator();

        subMigrator.init(_migrationData);

        _subMigrators.add(subMigrator);
    }

    /**
     * Migrate web resources
     * 
     * @throws MigrationException
     */
    public void migrate() throws MigrationException
    {
        try
        {
            _logger.logTee(2, MODULE_NAME,
                ">> Starting web resources migration...", System.out);

            assert _subMigrators != null : "Null _subMigrators";

            // If one sub-migrator throws, later ones are skipped and earlier ones are not undone
            // here; the caller decides whether to call rollback.
            Iterator migratorsIt = _subMigrators.iterator();

            while (migratorsIt.hasNext())
            {
                Migrator curMig = (Migrator) migratorsIt.next();

                curMig.migrate();
            }

            // Level 1 reminder logged and echoed to the console after every sub-migrator
            // succeeded.
            _logger
                .logTee(
                    1,
                    MODULE_NAME,
                    "Please run tests to find out if the migrated web resources require "
                        + "manual adjustments. For details, please refer to the Administration Guide.",
                    System.out);

            _logger.logTee(2, MODULE_NAME,
                "<< Web resources migration SUCCESSFUL.", System.out);

        }
        catch (Exception e)
        {
            // Exceptions from any sub-migrator, including its own MigrationException, are wrapped
            // once more with this module's message.
            _logger.logTee(0, MODULE_NAME,
                "<< Web resources migration FAILED.", System.out);

            throw new MigrationException(
                "Caught exception during web resources migration", e);
        }

    }

    /**
     * Rollback web resources migration
     * 
     * @throws MigrationException
     */
    public void rollback() throws MigrationException
    {
        _logger.logTee(2, MODULE_NAME,
            ">> Rolling back web resources migration...", System.out);

        try
        {
            assert _subMigrators != null : "Null _subMigrators";

            // Uses the same order as migrate, so a failing sub-migrator leaves the ones after it
            // not rolled back.
            Iterator migratorsIt = _subMigrators.iterator();

            while (migratorsIt.hasNext())
            {
                Migrator curMig = (Migrator) migratorsIt.next();

                curMig.rollback();
            }
        }
        catch (Exception e)
        {

            _logger.logTee(0, MODULE_NAME,
                "<< Web resources migration rollback FAILED.", System.out);

            throw new MigrationException(
                "Caught exception during web resources migration rollback", e);
        }

        _logger.logTee(2, MODULE_NAME,
            "<< Web resources migration rollback SUCCESSFUL.", System.out);

    }

    public String getName()
    {
        return MODULE_NAME;
    }

    /**
     * Pre-migration check
     * 
     * @see Migrator#preMigrationCheck()
     */
    public boolean preMigrationCheck()
    {
        // Check for old ROOT directory

        assert _oldWebappDir != null : "Null _oldWebappDir";

        // Needs init to have run; with assertions on, init already fails on a missing directory
        // before this check is reached.
        if (!_oldWebappDir.exists())
        {
            _logger.logTee(0, MODULE_NAME, "Webtop 1.3.x ROOT "
                + "directory not found: " + _oldWebappDir + ". "
                + "Please ensure the WEBTOP_HOME"
                + " environment variable has been set correctly.", System.out);

            return false;
        }

        return true;
    }

    /**
     * Migrator for top-level files
     */
    private class TopLevelFilesMigrator implements Migrator
    {
        /**
         * Submodule name for logging
         */
        private final String _subModuleName = "TopLevelFilesMigrator";

        /**
         * Nothing to set up, since this class uses only the outer instance's fields.
         */
        public void init(Map migrationData)
        {
            // NOP
        }

        /**
         * Migrate top-level files in the root directory. The current
         * top-level files are backed up first.
         * 
         * @throws MigrationException
         */
        public void migrate() throws MigrationException
        {
            _logger.log(2, _subModuleName,
                "Migrating top-level files...");

            try
            {
                // Backup current files

                File[] newFiles = _newWebappDir.listFiles(_fileOnlyFilter);

                // Each current top-level file is backed up under the outer MODULE_NAME before any
                // old file overwrites it; the rollback below looks up that same backup.
                for (int i = 0; i < newFiles.length; i++)
                {
                    _backupHelper.backupFile(MODULE_NAME, newFiles[i], false);
                }

                _logger.log(2, _subModuleName,
                    "Top-level files backup completed.");

                // Migrate old files

                File[] oldFiles = _oldWebappDir.listFiles(_fileOnlyFilter);

                for (int j = 0; j < oldFiles.length; j++)
                {
                    // The name relative to the old root is joined to the new webapp directory, so
                    // each file lands at the same top level it had before.
                    String strippedFilename = _backupHelper.removeBasePath(
                        oldFiles[j], _oldWebappDir);

                    File migratedFile = new File(_newWebappDir,
                        strippedFilename);

                    _fileHelper.copyFile(oldFiles[j], migratedFile);

                    _logger.log(2, _subModuleName, "Migrated "
                        + oldFiles[j]);
                }
            }
            catch (IOException ioe)
            {
                // Only IOException is caught here; other exceptions reach the outer migrate
                // unwrapped by this class.
                throw new MigrationException(
                    "Caught IOException during top-level files migration", ioe);
            }

            _logger.log(2, _subModuleName,
                "Top-level files migration completed.");
        }

        /**
         * Rollback top-level files migration
         * 
         * @throws MigrationException
         */
        public void rollback() throws MigrationException
        {
            _logger
                .log(2, _subModuleName,
                    "Rolling back top-level files migration...");

            try
            {
                // No backup (no earlier migrate): fail before anything is deleted
                File backupDir = _backupHelper.createBackupFileObj(MODULE_NAME, _newWebappDir);
                if (!backupDir.exists())
                    throw new IOException("Unable to find " + backupDir);

                // Remove existing new files from guiFoundation

                File[] newFiles = _newWebappDir.listFiles(_fileOnlyFilter);

                // Deletes every current top-level file, not just migrated ones, because the
                // restore below brings back the backed-up set.
                for (int i = 0; i < newFiles.length; i++)
                {
                    boolean deleted = newFiles[i].delete();

                    // An undeletable file is only logged at level 1, so the restore still runs for
                    // the rest.
                    if (!deleted)
                    {
                        _logger.log(1, _subModuleName,
                            "Cannot delete file: " + newFiles[i]);
                    }
                }

                // Restore backed-up files

                _backupHelper
                    .restoreDirFiles(MODULE_NAME, _newWebappDir);
            }
            catch (IOException ioe)
            {
                throw new MigrationException(
                    "Caught IOException during top-level files migration rollback", ioe);
            }

            _logger.log(2, _subModuleName,
                "Top-level files migration rollback completed.");

        }

        /**
         * Get the module name
         * 
         * @return the module name
         */
        public String getName()
        {
            return _subModuleName;
        }

        public boolean preMigrationCheck()
        {
            // NOP
            return true;
        }
    }

    /**
     * Migrator class for custom directories
     * 
     */
    private class CustomDirsMigrator implements Migrator
    {
        /**
         * Submodule name for logging
         */
        private final String _subModuleName = "CustomDirsMigrator";

        /**
         * Name of file containing migrated directory names.
         */
        private static final String MIGRATED_DIRS_FILE = "migratedTopLevelDirs.lst";

        public void init(Map migrationData)
        {
            // NOP
        }

        /**
         * Migrate old top-level directories that don't exist in the new
         * webapp directory (i.e. custom ones)
         * 
         * @throws MigrationException
         */
        public void migrate() throws MigrationException
        {
            _logger.log(2, _subModuleName,
                "Migrating top-level custom directories...");

            try
            {
                // Get current top-level directory names

                File[] newDirs = _newWebappDir.listFiles(_dirOnlyFilter);

                // Relative names of existing new directories, used for the membership test below.
                Collection newDirNames = new HashSet();

                for (int i = 0; i < newDirs.length; i++)
                {
                    newDirNames
                        .add(_backupHelper.removeBasePath(newDirs[i], _newWebappDir));
                }

                Collection migratedDirs = new HashSet();

                File[] oldDirs = _oldWebappDir.listFiles(_dirOnlyFilter);

                try
                {
                    // For each old directory, check if it's a custom one. If so,
                    // migrate it.
                    for (int j = 0; j < oldDirs.length; j++)
                    {
                        File oldDir = oldDirs[j];

                        String oldDirName = _backupHelper.removeBasePath(oldDir,
                            _oldWebappDir);

                        // A directory counts as custom only if its name is absent in the new
                        // webapp; for example, old {images, mydocs} against new {images} copies
                        // only mydocs.
                        if (!newDirNames.contains(oldDirName))
                        {
                            // Recorded before copyDir runs, so a copy that fails partway is still
                            // listed for rollback.
                            migratedDirs.add(oldDirName);

                            _fileHelper.copyDir(oldDir, new File(_newWebappDir,
                                oldDirName));

                            _logger.log(2, _subModuleName,
                                "Migrated " + oldDir);

                        }
                    }
                }
                finally
                {
                    // Custom directories have no backup, so their names are saved here, also when a
                    // copy fails partway through; rollback needs this list to know what to delete.
                    _backupHelper.saveFilenames(MODULE_NAME, migratedDirs,
                        MIGRATED_DIRS_FILE);
                }

            }
            catch (IOException ioe)
            {
                throw new MigrationException(
                    "Caught IOException during top-level custom directories migration rollback",
                    ioe);
            }

            _logger.log(2, _subModuleName,
                "Top-level custom directories migration completed.");
        }

        public void rollback() throws MigrationException
        {
            _logger.log(2, _subModuleName,
                "Rolling back top-level custom directories migration...");

            try
            {
                // Reads back the name list that migrate saved under MODULE_NAME, so rollback
                // deletes only directories this migrator created.
                Collection migratedDirs = _backupHelper.getFilenames(
                    MODULE_NAME, MIGRATED_DIRS_FILE);

                Iterator dirsIt = migratedDirs.iterator();

                while (dirsIt.hasNext())
                {
                    String curDirName = (String) dirsIt.next();

                    File dir = new File(_newWebappDir, curDirName);

                    // A listed directory that is already gone is logged at level 1 and skipped,
                    // not treated as a failure.
                    if (!dir.exists())
                    {
                        _logger.log(1, _subModuleName,
                            "Migrated top-level custom directory missing: "
                                + dir);

                        continue;
                    }

                    // Delete migrated directory
                    _fileHelper.deleteDir(dir);
                }

            }
            catch (IOException ioe)
            {
                throw new MigrationException(
                    "Caught IOException during top-level custom directories migration rollback",
                    ioe);
            }

            _logger.log(2, _subModuleName,
                "Top-level custom directories migration rollback completed.");
        }

        /**
         * Get the module name
         * 
         * @return the module name
         */
        public String getName()
        {
            return _subModuleName;
        }

        public boolean preMigrationCheck()
        {
            // NOP
            return true;
        }

    }

    /**
     * The Webtop 1.3.x directories deemed for migration.
     * 
     */
    private class SelectedDirsMigrator implements Migrator
    {
        /** Selected directories (relative to ROOT). */
        private Collection _selectedDirs;

        /**
         * Submodule name for logging
         */
        private final String _subModuleName = "SelectedDirsMigrator";

        public void init(Map migrationData)
        {
            // The migrate and rollback methods assert that this set was filled here.
            populateSelectedDirs();
        }

        /**
         * Populate _selectedDirs with names of Webtop 1.3.x directories for
         * migration.
         */
        private void populateSelectedDirs()
        {
            // A HashSet gives no fixed order, which doesn't matter because each directory is
            // handled on its own.
            _selectedDirs = new HashSet();

            _selectedDirs.add("images");
            _selectedDirs.add("scripts");
            _selectedDirs.add("sounds");
            _selectedDirs.add("public");
            _selectedDirs.add("styles");
            _selectedDirs.add("charts");
        }

        public void migrate() throws MigrationException
        {
            _logger.log(2, _subModuleName,
                "Migrating selected top-level non-custom directories...");

            try
            {
                // Backup current directories
                assert _selectedDirs != null : "Null _selectedDirs";

                // All six directories are backed up in a first pass, before any copy, so every
                // backup holds the pre-migration contents.
                Iterator dirsIt = _selectedDirs.iterator();

                while (dirsIt.hasNext())
                {
                    String dirName = (String) dirsIt.next();

                    File curNewDir = new File(_newWebappDir, dirName);

                    _backupHelper.backupDir(MODULE_NAME, curNewDir, false);
                }

                _logger.log(2, _subModuleName,
                    "Selected directories backup completed.");

                // Migrate directories
                dirsIt = _selectedDirs.iterator();

                while (dirsIt.hasNext())
                {
                    String dirName = (String) dirsIt.next();

                    File oldDir = new File(_oldWebappDir, dirName);

                    // A missing or non-directory old entry is logged at level 1 and skipped; its
                    // backup from the first pass is still taken.
                    if (!oldDir.exists() || !oldDir.isDirectory())
                    {
                        _logger.log(
                            1,
                            _subModuleName,
                            "Directory in Webtop 1.3.x does not exist or is not a directory: "
                                + oldDir);

                        continue;
                    }

                    File newDir = new File(_newWebappDir, dirName);

                    // Copies the old directory onto the same name in the new webapp.
                    _fileHelper.copyDir(oldDir, newDir);

                    _logger.log(2, _subModuleName, "Migrated "
                        + oldDir);
                }

            }
            catch (IOException ioe)
            {
                throw new MigrationException(
                    "Caught IOException during selected non-custom directories migration",
                    ioe);
            }

            _logger.log(2, _subModuleName,
                "Selected top-level non-custom directories migration completed");
        }

        public void rollback() throws MigrationException
        {
            _logger
                .log(2, _subModuleName,
                    "Rolling back selected top-level non-custom directories migration...");

            try
            {
                // Remove existing new directories from guiFoundation and
                // restore backed-up ones

                assert _selectedDirs != null : "Null _selectedDirs";

                // Restores all six names, whether or not migrate copied each one.
                Iterator dirsIt = _selectedDirs.iterator();

                while (dirsIt.hasNext())
                {
                    String dirName = (String) dirsIt.next();

                    File newDir = new File(_newWebappDir, dirName);

                    // Restoration of each directory goes through the helper, under the same
                    // MODULE_NAME key that migrate used for its backup.
                    _backupHelper.restoreDir(MODULE_NAME, newDir);
                }

            }
            catch (IOException ioe)
            {
                throw new MigrationException(
                    "Caught IOException during selected non-custom directories migration rollback",
                    ioe);
            }

            _logger.log(2, _subModuleName,
                "Selected top-level non-custom directories migration rollback completed.");
        }

        /**
         * Get the module name
         * 
         * @return the module name
         */
        public String getName()
        {
            return _subModuleName;
        }

        public boolean preMigrationCheck()
        {
            // NOP
            return true;
        }

    }

    /**
     * Directory-only filter
     */
    private final FileFilter _dirOnlyFilter = new FileFilter()
    {
        // Instance field initializers run during construction, so both filters exist before init
        // and the sub-migrators use them.
        public boolean accept(File pathname)
        {
            return pathname.isDirectory();
        }
    };

    /**
     * File-only filter
     */
    private final FileFilter _fileOnlyFilter = new FileFilter()
    {
        // Keeps only regular files, so top-level file handling never touches directories.
        public boolean accept(File pathname)
        {
            return pathname.isFile();
        }
    };
}
