package com.velvedex.ncw.migrator.mohican;

/**
 * Thrown by a {@link Migrator} when its migration or rollback fails.
 */
public class MigrationException extends Exception {

  public MigrationException(String message) {
    super(message);
  }

  public MigrationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * With only a cause, the message is the cause's toString.
   */
  public MigrationException(Throwable cause) {
    super(cause);
  }

}
