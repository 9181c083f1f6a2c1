package com.velvedex.ncw.migrator.mohican;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Launches the migration process.
 * <br>
 * This is the first class that will be instantiated by the migration wrapper
 * script (<code>ncw_migrator</code>).
 */
public class MigrationController {

  private static final String CLASSNAME = "MigrationController";

  private static final String OPT_ROLLBACK = "-rollback";

  private static final String OPT_MIGRATE = "-migrate";

  private static final String OPT_HELP = "-help";


  /** Default migrator.props file name. */
  private static final String DEFAULT_PROPS = "../etc/migrator.props";

  /**
   * Default migrators.lst file name.
   * <br><strong>Note:</strong>If a migrator needs to be added or removed,
   *  edit migrators.lst instead of this class.
   */
  private static final String DEFAULT_MIGRATORS_LIST = "../etc/migrators.lst";

  /** Default $NCHOME value. */
  private static final String DEFAULT_NCHOME = "/opt/velvedex/netcool";

  /** Default $WEBTOP_HOME value (Webtop 1.3.x). */
  private static final String DEFAULT_WEBTOPHOME = "/opt/netcool/webtop";


  /** For passing migration data to each migrator. */
  private Map _migrationData;

  /** For logging. */
  private final SimpleLogger _logger;

  /** Holds a map of loaded migrators. */
  private Map _migrators = new LinkedHashMap();


  /**
   * Loads the <code>migrator.props</code> file and the list of migrator class
   * names (listed in <code>migrators.lst</code>).
   */
  public MigrationController() {

    _logger = SimpleLogger.getInstance();

    // Migration data must be loaded before loadMigrators(), since each migrator's init() reads the
    // map immediately.
    setUpMigrationData();

    try {
      String migratorsList = System.getProperty("ncw.migration.migratorslist",
        DEFAULT_MIGRATORS_LIST);
      loadMigrators(new File(migratorsList));
    } catch (Exception e) {
      _logger.logTee(0, CLASSNAME, "Unable to load " +
        "migrator(s).", System.out);
      _logger.logException(e, CLASSNAME, "Error loading migrator(s).");
      _logger.logTee(0, CLASSNAME, "Exiting...", System.out);
      _logger.close();
      // Any failure loading a migrator ends the process, so a partial set of migrators is never
      // run.
      System.exit(1);
    }

  }

  /**
   * Loads properties from the external <code>migrator.props</code> and
   * updates the properties with a new $NCHOME value.
   */
  private void setUpMigrationData() {
    // Load external config file
    String props = System.getProperty("ncw.migration.props", DEFAULT_PROPS);
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(new File(props));
      // Properties is a Map, so nchome and old_webtop_home can be added afterwards; keys in
      // migrator.props with those names are overwritten.
      _migrationData = new Properties();
      ((Properties)_migrationData).load(inStream);
    } catch (IOException ioe) {
      _logger.logTee(0, CLASSNAME, ioe.toString(), System.out);
      _logger.logTee(0, CLASSNAME, "Exiting...", System.out);
      _logger.close();
      // Exiting here keeps _migrationData from being used while null.
      System.exit(1);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException ioe) {
          _logger.logException(ioe, CLASSNAME,
            "Unexpected error closing " + props);
        }
      }
    }

    // Put the new NCHOME value in _migrationData
    String nchome = System.getProperty("nchome", DEFAULT_NCHOME);
    // System properties or built-in defaults always win over the props file for these two keys.
    _migrationData.put("nchome", nchome);

    // Put the old $WEBTOP_HOME in _migrationData
    String webtophome = System.getProperty("webtophome", DEFAULT_WEBTOPHOME);
    _migrationData.put("old_webtop_home", webtophome);
  }

  /**
   * Loads migrator modules listed in migrators.lst; these modules
   * are added to <code>_migrators</code>.
   * <br>
   * <strong>Note:</strong> If a migration module needs to be added or removed
   * from migrators.lst, simply edit that file instead of this method.
   * @param migratorsList File obj of migrators.lst.
   * @throws Exception If problem occurs while trying to load a migrator module.
   */
  private void loadMigrators(File migratorsList) throws IOException,
      InstantiationException, IllegalAccessException, ClassNotFoundException {
    assert (migratorsList != null) : "Null migratorsList";
    assert migratorsList.exists() : "Does not exist: " + migratorsList;

    _logger.log(2, CLASSNAME, "Loading migration modules...");

    BufferedReader migratorsReader = null;
    String line = null;
    try {
      migratorsReader = new BufferedReader(new FileReader(migratorsList));
      while ((line = migratorsReader.readLine()) != null) {
        line = line.trim();
        // Blank lines and lines starting with # are skipped; other lines must be fully qualified
        // class names with a public no-arg constructor.
        if (!(line.startsWith("#")) && (!("".equals(line)))) {
          // line has a class name
          Class migratorClass = Class.forName(line);
          Migrator migrator = (Migrator)migratorClass.newInstance();
          migrator.init(_migrationData);
          // Keyed by getName() in a LinkedHashMap: file order sets run order, and a second
          // migrator with the same name replaces the first's value without changing that order.
          _migrators.put(migrator.getName(), migrator);
          _logger.log(2, CLASSNAME, "Loaded " + line);
        }
      }
    } catch (FileNotFoundException fnfe) {
      _logger.log(0, CLASSNAME,
        "Unable to load migrators list: " + migratorsList);
      throw fnfe;
    } catch (IOException ioe) {
      _logger.log(0, CLASSNAME,
        "Unable to read migrators list: " + migratorsList);
      throw ioe;
    } catch (InstantiationException ie) {
      _logger.log(0, CLASSNAME,
        "Unable to instantiate migrator: " + line);
      throw ie;
    } catch (IllegalAccessException iae) {
      _logger.log(0, CLASSNAME,
        "Unable to access migrator: " + line);
      throw iae;
    } catch (ClassNotFoundException cnfe) {
      _logger.log(0, CLASSNAME,
        "Unable to load migrator: " + line);
      throw cnfe;
    } finally {
      if (migratorsReader != null) {
        // Closed in finally so the reader is released even when a class fails to load.
        migratorsReader.close();
      }
    }
    _logger.log(2, CLASSNAME, "Migration modules loaded.");
  }

  /**
   * Performs migration.
   */
  public void performMigration() {
    try {
      _logger.logTee(2, CLASSNAME, ">>> Starting migration...",
        System.out);

      // Pre-migration checks
      if (performPreMigrationCheck()) {
        // Migrate
        Collection migrators = _migrators.values();
        Iterator migratorIt = migrators.iterator();
        while (migratorIt.hasNext()) {
          // Each migrator runs independently; a failure rolls back only that one, and later
          // migrators still run.
          migrate((Migrator)migratorIt.next());
        }
      }

      _logger.logTee(2, CLASSNAME, "<<< Migration completed.",
        System.out);
    } finally {
      _logger.close();
    }
  }

  /**
   * Runs pre-migration checks on all migrators.
   * @return True if all pre-migration checks pass; else, returns false.
   */
  private boolean performPreMigrationCheck() {
    _logger.log(2, CLASSNAME,
        ">> Starting pre-migration checks...");
    boolean checkPassed = true;
    Collection migrators = _migrators.values();
    Iterator migratorIt = migrators.iterator();
    while (migratorIt.hasNext()) {
      Migrator migrator = (Migrator)migratorIt.next();
      // The check is called first so every migrator runs and logs its check even after an earlier
      // one has failed.
      checkPassed = migrator.preMigrationCheck() && checkPassed;
    }
    if (!checkPassed) {
      _logger.logTee(0, CLASSNAME,
        "Problem found during pre-migration checks. Please rectify it, then " +
        "re-run ncw_migrator.", System.out);
    }
    _logger.log(2, CLASSNAME,
      "<< Pre-migration checks completed.");

    return checkPassed;
  }

  /**
   * Rolls back migration (in reverse order).
   */
  public void performRollback() {
    try {
      _logger.logTee(2, CLASSNAME,
        ">>> Starting migration rollback...", System.out);

      // Roll back
      Set nameSet = _migrators.keySet();
      // Names are copied to an array so they can be walked backwards, undoing migrators in the
      // opposite order to migration.
      String[] nameArray = (String[])(nameSet.toArray(new String[nameSet.size()]));
      for (int i = nameArray.length - 1; i >= 0; i--) {
        // Roll back in reverse order to migration
        Migrator migrator = (Migrator)_migrators.get(nameArray[i]);
        assert (migrator != null) : "null migrator";
        rollback(migrator);
      }

      _logger.logTee(2, CLASSNAME, "<<< Rollback completed.",
        System.out);
    } finally {
      _logger.close();
    }
  }

  /**
   * Tells <code>migrator</code> to migrate.
   * <br>If this method fails, <code>rollback()</code> is called
   * on <code>migrator</code>.
   * <br>Catches all exceptions.
   * <br>Pre: <code>migrator</code> must have been initialised.
   * @param migrator Migrator to migrate.
   */
  private void migrate(Migrator migrator) {
    try {
      migrator.migrate();
    } catch (Exception e) {
      _logger.logException(e, CLASSNAME, "Caught exception during migration");
      // Failure triggers rollback of this migrator only; exceptions from rollback are logged and
      // not rethrown.
      rollback(migrator);
    }
  }

  /**
   * Tells <code>migrator</code> to roll back a previous call to <code>migrate().</code>
   * <br>Catches all exceptions.
   * <br>Pre: <code>migrator</code> must have been initialised.
   * @param migrator Migrator to roll back.
   */
  private void rollback(Migrator migrator) {
    try {
      migrator.rollback();
    } catch (Exception e) {
      _logger.logException(e, CLASSNAME, "Caught exception during rollback");
    }
  }

  /**
   * Controls the migration process.
   * @param args Command-line arguments.
   */
  public static void main(String args[]) {
    MigrationController.processArgs(args);
  }

  /**
   * Processes the command-line <code>args</code> and invokes the necessary
   * operation.
   * <br>This method prints a short description of each of the available
   * options if <code>args</code> is incorrect.
   * @param args Command-line arguments; only the first element of this
   *   array is processed.
   */
  private static void processArgs(String[] args) {
    // Exactly one argument is accepted, compared case-insensitively; anything else prints usage
    // and exits with status 1.
    if ((args.length != 1) || (!(argIsValid(args[0])))) {
      System.err.println("ERROR: Incorrect command line argument.");
      printUsage();
      System.exit(1);
    }

    String arg = args[0];

    if (OPT_HELP.equalsIgnoreCase(arg)) {
      printUsage();
      System.exit(0);
    } else {
      // The controller is built only for -migrate or -rollback, so -help never loads props or
      // migrators.
      MigrationController controller = new MigrationController();
      if (OPT_MIGRATE.equalsIgnoreCase(arg)) {
        // Perform migration
        controller.performMigration();
      } else {
        // Perform migration rollback
        controller.performRollback();
      }
    }
  }

  /**
   * Determines whether <code>arg</code> is valid.
   * @param arg Command-line argument to verify. Cannot be null.
   * @return True if <code>arg</code> is valid; else, returns false.
   */
  private static boolean argIsValid(String arg) {
    return (OPT_MIGRATE.equalsIgnoreCase(arg) ||
        OPT_ROLLBACK.equalsIgnoreCase(arg) ||
        OPT_HELP.equalsIgnoreCase(arg));
  }

  /**
   * Prints usage information.
   */
  private static void printUsage() {
    System.err.println("Usage: ncw_migrator -migrate | -rollback | -help");
    System.err.println("-migrate\tPerform migration.");
    System.err.println("-rollback\tPerform migration rollback.");
    System.err.println("-help\t\tPrint this message.");
    System.err.println();
    System.err.println("Only one of the above options can be specified at " +
        "any one time.");
    System.err.println();
  }

}
