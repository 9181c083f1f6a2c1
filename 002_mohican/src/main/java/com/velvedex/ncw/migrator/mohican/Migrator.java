package com.velvedex.ncw.migrator.mohican;

import java.util.Map;

/**
 * Interface for migration components.
 * <br>
 * <strong>Note:</strong> classes implementing the <code>Migrator</code>
 * interface must have a no-arg constructor.
 * <br>
 * <br>
 * Calling methods in the following order will ensure that this contract
 * is honoured:
 * {@link Migrator#init(java.util.Map)},
 * {@link Migrator#preMigrationCheck()},
 * followed by either {@link Migrator#migrate()} or, if required, {@link Migrator#rollback()}.
 * {@link Migrator#getName()} can be called at any time.
 * <br><br>
 * <strong>Migrator modules: migration AND rollback should be
 * atomic.</strong>
 * <br>If an exception occurs during migration or rollback, a Migrator module
 * must undo any partial changes it may have made.
 * MigrationController will call {@link Migrator#rollback()} if a Migrator
 * module throws an exception from {@link Migrator#migrate()}.
 * It is the responsibility of each Migrator module to:
 * <ul>
 * <li>Catch runtime exceptions and any other checked exceptions
 * that it may use to do its migration/rollback job - it should not expect
 * MigrationController to do anything with those exceptions.
 * <li>Wrap all exceptions in a MigrationException before throwing it (if required).
 * </ul>
 */
public interface Migrator {

  /**
   * Initialise <code>Migrator</code> module.
   * <br><strong>Note:</strong> subclasses of Migrator should not rely
   * on the presence of a constructor:
   * <code>public Migrator(Map migrationData)</code>.
   * Instead, subclasses of Migrator must have a no-arg constructor and rely on
   * this method to initialise any data required in the migration.
   * @param migrationData A <code>Map</code> of data required for migration.
   */
  void init(Map migrationData);

  /**
   * Migrates data.
   * In the event of an error, this method must undo any partial changes
   * made so that this method can be called again.
   * @throws MigrationException If an error occurs during migration.
   */
  void migrate() throws MigrationException;

  /**
   * Rolls back migration.
   * In the event of an error, this method must undo any partial changes made.
   * @throws MigrationException If an error occurs during rollback.
   */
  void rollback() throws MigrationException;

  /**
   * Returns a migration module name.
   * @return Migration module name.
   */
  String getName();

  /**
   * Performs pre-migration checks.
   * @return True if no checks fail, i.e. all checks pass;
   * else, returns false.
   */
  boolean preMigrationCheck();

}
