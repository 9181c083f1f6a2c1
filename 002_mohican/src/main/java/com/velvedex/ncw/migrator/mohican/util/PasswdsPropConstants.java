package com.velvedex.ncw.migrator.mohican.util;

/**
 * Defines the key names in a Properties passwd store.
 */
public interface PasswdsPropConstants
{
	/**
	 * Defines the key name for the user name in the passwd Properties
	 */
	public static final String	NAME			= "name";

	/**
	 * Defines the key name for the password field in the passwd Properties
	 */
	public static final String	PASSWD			= "passwd";

	/**
	 * Defines the key name for the datasource field in the passwd Properties
	 */
	public static final String	DATASOURCE		= "datasource";

	/**
	 * Defines the key name for the licences field in the passwd Properties
	 */
	public static final String	LICENCES		= "licences";

	/**
	 * Defines the name of a Properties key containing a string representation
	 * of the range of licences product migration should add.
	 */
	public static final String	LICENSE_BAND	= "license_band";
}
