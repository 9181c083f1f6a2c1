/*
 * Migrates one properties file from the old installation into the new one. init must run first: it
 * stores the migration data, takes the shared logger, builds a fixed ignore list and creates a
 * backup helper. migrate backs up the new file and loads the old properties. It then has
 * PropsMigrationHelper merge them into the new file while skipping ignored keys, and appends
 * whatever it returns as left over. rollback restores the new file from that backup under the same
 * MODULE_NAME, and preMigrationCheck only tests that the old file exists.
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
 * Migrator class for waapi.init
 * 
 */
public class WaapiInitMigrator implements Migrator
{
    /**
     * Property keys passed to PropsMigrationHelper as not to migrate; rebuilt on each init call.
     */
    private List _ignoreList;

    private static final String MODULE_NAME = "WaapiInitMigrator";
    
    /**
     * Resolved against the "old_webtop_home" entry of the migration data.
     */
    private static final String OLD_WAAPI_INIT = "waapi/config/waapi.init";
    
    /**
     * Resolved against the "nchome" entry of the migration data.
     */
    private static final String NEW_WAAPI_INIT = "webtop/waapi/etc/waapi.init";
    
    /** Migration data */
    private Map _migrationData;

    /** Program-wide logger */
    private SimpleLogger _logger;

    /** Migrator backup helper */
    private BackupHelper _backupHelper;

    /**
     * Init migrator
     */
    public void init(Map migrationData)
    {
        _migrationData = migrationData;

        _logger = SimpleLogger.getInstance();

        // Must come before migrate, which hands this list to the helper.
        fillIgnoreList();

        _backupHelper = new BackupHelper(_migrationData);
    }

    /**
     * Migrate waapi.init
     * 
     * @throws MigrationException
     */
    public void migrate() throws MigrationException
    {
        // Declared outside the try so the finally block can close it whichever step fails.
        InputStream oldWaapiInitStream = null;

        try
        {
            _logger.logTee(2, MODULE_NAME,
                ">> Starting waapi.init migration...", System.out);

            // Init new waapi.init obj
            File newWaapiInit = getNewWaapiInitObj();

            // Backup current waapi.init
            File newWaapiInitBak = _backupHelper.backupFile(
                MODULE_NAME, newWaapiInit, true);

            _logger.log(2, MODULE_NAME,
                "waapi.init backup completed");

            // Get old waapi.init object
            String oldWebtopHome = 
                (String) _migrationData.get("old_webtop_home");

            // Checked only when assertions are enabled; otherwise a missing entry makes the File
            // constructor treat the relative path as relative to the working directory.
            assert oldWebtopHome != null : "Null oldWebtopHome";

            File oldWaapiInit = new File(oldWebtopHome, OLD_WAAPI_INIT);

            // A missing old file throws FileNotFoundException here, after the backup is already
            // taken; the catch below wraps it.
            oldWaapiInitStream = new FileInputStream(oldWaapiInit);

            Properties oldProps = new Properties();

            // Properties.load(InputStream) reads the stream as ISO 8859-1.
            oldProps.load(oldWaapiInitStream);

            // Migrate properties, skipping the ignored ones
            PropsMigrationHelper propsHelper = new PropsMigrationHelper();

            propsHelper.setIgnoreList(_ignoreList);

            propsHelper.setPrintIgnoredComment(true);

            // Both the live file and its backup are passed; the returned Properties decide whether
            // the append step below runs.
            Properties remainingProps =
                propsHelper.migrateProperties(newWaapiInit, newWaapiInitBak,
                    oldProps);

            // If any properties are left out, append them to the new waapi.init
            if (remainingProps.size() > 0)
            {
                _logger.log(1, MODULE_NAME,
                    "Old waapi.init file contains unrecognized properties. "
                        + "Please check the new waapi.init file for details.");

                // Written to the new file after the merge, so leftover keys are kept rather than
                // lost.
                propsHelper.appendUnrecognisedProps(remainingProps,
                    newWaapiInit);
            }

            _logger.logTee(2, MODULE_NAME,
                "<< waapi.init migration SUCCESSFUL.", System.out);
        }
        catch (Exception e)
        {
            // Any exception, checked or runtime, is logged at level 0 and rethrown wrapped with
            // its cause.
            _logger.logTee(0, MODULE_NAME,
                "<< waapi.init migration FAILED.", System.out);

            throw new MigrationException(
                "Caught exception during waapi.init migration", e);
        }
        finally
        {
            // Null when a failure happened before the stream was opened.
            if (oldWaapiInitStream != null)
            {
                try
                {
                    oldWaapiInitStream.close();
                }
                catch (IOException ioe)
                {
                    // A close failure is only logged, so it never replaces the migration's own
                    // result or exception.
                    _logger.logException(ioe, MODULE_NAME,
                        "Caught exception");
                }
            }
        }

    }

    /**
     * Get File object for new waapi.init
     * 
     * @return the new waapi.init object
     */
    private File getNewWaapiInitObj()
    {
        String ncHome = (String) _migrationData.get("nchome");

        assert ncHome != null : "Null nchome";

        return new File(ncHome, NEW_WAAPI_INIT);
    }

    /**
     * Rollback waapi.init migration
     * 
     * @throws MigrationException
     */
    public void rollback() throws MigrationException
    {
        _logger.logTee(2, MODULE_NAME,
            ">> Rolling back waapi.init migration...", System.out);

        try
        {
            // Get new waapi.init object
            File newWaapiInit = getNewWaapiInitObj();

            // Relies on the backup taken by migrate under the same MODULE_NAME key.
            _backupHelper.restoreFile(MODULE_NAME, newWaapiInit);
        }
        catch (Exception e)
        {
            _logger.logTee(0, MODULE_NAME,
                "<< waapi.init rollback FAILED.", System.out);

            throw new MigrationException(
                "Caught exception during waapi.init migration rollback", e);
        }

        _logger.logTee(2, MODULE_NAME,
            "<< waapi.init migration rollback SUCCESSFUL.", System.out);
    }

    /**
     * Add properties that are not to be migrated to the list
     */
    private void fillIgnoreList()
    {
        _ignoreList = new ArrayList();

        _ignoreList.add("waapi.host");
        _ignoreList.add("waapi.port");
    }

    /**
     * Retrieve the module name
     * 
     * @return the module name
     */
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
        // Check for old waapi.init file

        String oldWebtopHome = 
            (String) _migrationData.get("old_webtop_home");

        assert oldWebtopHome != null : "Null oldWebtopHome";

        File oldWaapiInit = new File(oldWebtopHome, OLD_WAAPI_INIT);
        
        // Returns false only when the old file is absent, logging a hint to console and log.
        if (!oldWaapiInit.exists())
        {
            _logger.logTee(0, MODULE_NAME, 
                "Webtop 1.3.x waapi.init file not found: " + oldWaapiInit +
                ". Please ensure the WEBTOP_HOME" + 
                " environment variable has been set correctly. Also, please " + 
                "check that the Webtop 1.3.x WAAPI client has been installed " + 
                "locally.", System.out);
            
            return false;
        }
        
        return true;
    }
}
