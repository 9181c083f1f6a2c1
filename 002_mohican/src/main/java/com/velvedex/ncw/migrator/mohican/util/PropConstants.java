package com.velvedex.ncw.migrator.mohican.util;

/**
 * The PropConstants defines the constant property keys used by the migration
 * code.
 */
public interface PropConstants
{
	/**
	 * Defines the system property {@value}. Its value is the file path of the
	 * internal migration properties.
	 */
	public static final String	SYS_MIGRATION_PROPS			= "ncw.migration.props";

	/**
	 * Defines the system property {@value}. Its value is the file path of the
	 * migration log.
	 */
	public static final String	SYS_MIGRATION_LOG			= "ncw.migration.log";

	/**
	 * Defines the system property {@value}. The given value must be a semi
	 * colon seperated list of Migrator class names.
	 */
	public static final String	SYS_MIGRATORS_LIST			= "ncw.migration.migratorslist";

	/** Defines the system property {@value} */
	public static final String	SYS_NCHOME					= "nchome";

	/** Defines the system property {@value} */
	public static final String	SYS_WEBTOPHOME				= "webtophome";

	/**
	 * Defines the key name for the NCW_HOME path in the internal migration
	 * properties file.
	 */
	public static final String	NCHOME						= "nchome";

	/**
	 * Defines the key name for the OLD_WEBTOP_HOME path in the internal
	 * migration properties file.
	 */
	public static final String	OLD_WEBTOP_HOME				= "old_webtop_home";

	/**
	 * Defines the key name for the BACKUP_DIR relative path in the internal
	 * migration properties file.
	 */
	public static final String	BACKUP_DIR_REL				= "backup_dir";

	/**
	 * Defines the key name for the name of webtop's postinstall properties
	 * file.
	 */
	public static final String	WEBTOP_POSTINSTALL_FILE		= "webtop_postinstall_file";

	/** Defines the key name for the ngf admin username. */
	public static final String	USERNAME					= "ngf_admin_username";

	/** Defines the key name for the ngf admin password. */
	public static final String	PASSWORD					= "ngf_admin_password";

	/** Defines the key name for the ngf admin hostname. */
	public static final String	HOST						= "ngf_host";

	/** Defines the key name for the ngf admin 'port' */
	public static final String	PORT						= "ngf_port";

}
