package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for generating tasks for migration of users/passwds file.
 */
public class UsersMigrationHelper {

	/** Class name, for logging purposes. */
	private static final String CLASSNAME = "UsersMigrationHelper";

	/** Old passwds file */
	private static final String OLD_PASSWDS = "config/users/passwds";

	/** Migration data. */
	private Map/* <String, String> */_migrationData;

	/** Simple logger to use. */
	private SimpleLogger _logger;

	/** Old webtop home directory. */
	private String _webtopHome;

	/**
	 * List of properties to pass to the usertask tasks to create. Generated in
	 * {@link #generateUserTasks()}, used in {@link #generateUserGroupRoleTasks(Map)}.
	 */
	private Collection/* <Map<String, String>> */_userProps;

	/**
	 * Constructor.
	 * 
	 * @param migrationData
	 *            Migrator properties.
	 */
	public UsersMigrationHelper(Map/* <String, String> */migrationData) {
		_migrationData = migrationData;

		// get logger instance
		_logger = SimpleLogger.getInstance();

		final String WEBTOP_HOME_PROP = "old_webtop_home";
		_webtopHome = (String) _migrationData.get(WEBTOP_HOME_PROP);
		// Only checked when assertions are enabled. Otherwise a missing "old_webtop_home" resolves
		// the passwds path relative to the working directory.
		assert null != _webtopHome : "Null _webtopHome";
	}

	/**
	 * Generates tasks to create the users.
	 * 
	 * @return The tasks
	 * @throws IOException
	 *             if a file reading error occured.
	 * @throws ParseException
	 *             if a file parsing error occured.
	 */
	public TaskElement[] generateUserTasks() throws IOException, ParseException {
		_logger.log(2, CLASSNAME, "Generating usertask tasks...");

		// Extract the user properties from the old webtop home's config/users/passwds
		// file. The properties will be useful for
		// generateUserGroupRoleTasks().
		_userProps = extractUserProps();

		// Generate tasks for creating users.
		List/* <TaskElement> */userTaskList = new ArrayList();
		final TaskBuilder userBuilder = new UserTaskBuilder();
		final TaskDirector director = new TaskDirector();
		// The properties to pass to the user task.
		final Map/* <String, String> */userPropsMap = prefillUserData();
		final UserTaskPropTranslator propTranslator = new UserTaskPropTranslator();
		for (Iterator propsIt = _userProps.iterator(); propsIt.hasNext();) {
			final Map/* <String, String> */propsMap = (Map) propsIt.next();
			final Map/* <String, String> */userTaskProps = propTranslator
					.translateTaskProps(propsMap);
			userPropsMap.putAll(userTaskProps);
			final TaskElement task = director
					.createTask(userBuilder, userPropsMap, null);
			userTaskList.add(task);
		}

		_logger.log(2, CLASSNAME,
				"usertask tasks generation completed.");
		return (TaskElement[]) userTaskList.toArray(new TaskElement[userTaskList
				.size()]);
	}

	/**
	 * Pre-fills the user information not in the properties file.
	 * 
	 * @return The prefilled user infomation map.
	 */
	private Map/* <String, String> */prefillUserData() {
		Map/* <String, String> */userPropsMap = new HashMap();

		// username, password and server have pseudo-values to be substituted
		// in the calling script
		userPropsMap.put("username", "${username}");
		userPropsMap.put("password", "${password}");
		userPropsMap.put("server", "${server}");
		userPropsMap.put("verbose", "true");
		userPropsMap.put("action", "create");
		userPropsMap.put("model", "false");

		return userPropsMap;
	}

	/**
	 * Extracts the user information from the old webtop home's config/users/passwds
	 * 
	 * @return Collection of Map<String, String>.
	 * @throws IOException
	 *             if a file reading error occured.
	 * @throws ParseException
	 *             if a file parsing error occured.
	 */
	private Collection/* <Map<String, String>> */extractUserProps()
			throws IOException, ParseException {

		final File passwdsFile = new File(_webtopHome, OLD_PASSWDS);
		if (false == passwdsFile.isFile()) {
			throw new IOException("passwds is not a file or does not exist: "
					+ passwdsFile);
		}

		_logger.log(2, CLASSNAME, "Extracting user properties...");
		Reader passwdsReader = null;
		Nova passwdsNova = null;
		try {
			passwdsReader = new FileReader(passwdsFile);
			// If parsing throws, the reader is still closed by the finally block and the exception
			// propagates, so passwdsNova is never used while null.
			passwdsNova = new WAVEDataParser().parseReader(passwdsReader);
		} finally {
			if (null != passwdsReader) {
				passwdsReader.close();
			}
		}

		final Collection/* <Map<String, String>> */userProps = new ArrayList();

		// The top-level NOVA may itself hold a user entry, so its properties are
		// added as well as those of the nested NOVAs.
		addUserProps(passwdsNova, userProps);

		for (int i = 0; i < passwdsNova.getNovaCount(); ++i) {
			addUserProps(passwdsNova.getNovaAt(i), userProps);
		}

		_logger.log(2, CLASSNAME,
				"User properties extraction completed.");
		return userProps;
	}

	/**
	 * Retrieves the properties from the user NOVA and add to the user NOVAs collection.
	 * 
	 * @param userNova
	 *            NOVA for the user.
	 * @param userProps
	 *            Collection of Map<String,String> that the properties will be added to.
	 */
	private void addUserProps(final Nova userNova, final Collection userProps) {

		final String name = (String) userNova.getProperty("name", null);
		if (null == name) {
			_logger
					.log(1, CLASSNAME,
							"Ignoring passwds entry without \"name\" property: "
									+ userNova);
			return;
		}

		// The built-in default user entry is skipped and never migrated.
		if ("[Default User]".equals(name)) {
			return;
		}

		final Map/* <String, String> */props = new HashMap();
		props.put("name", name);
		// Any missing attribute is stored as a null value, not left out, so every map has all five
		// keys.
		props.put("passwd", userNova.getProperty("passwd", null));
		props.put("datasource", userNova.getProperty("datasource", null));
		props.put("licences", userNova.getProperty("licences", null));
		props.put("license_band", userNova.getProperty("license_band", null));

		// Add to the user properties collection
		userProps.add(props);
	}

	/**
	 * Generates tasks to assign the users with their groups and roles.
	 * {@link #generateUserTasks()} must be called before the first call to this method
	 * (subsequent call do not need to call generateUserTasks() as the data obtained from
	 * generateUserTasks() would have been saved).
	 * 
	 * @param usersAcls
	 *            The users+acls information.
	 * @return The tasks
	 * @throws IllegalStateException
	 *             if generateUserTasks() has not been called.
	 */
	public TaskElement[] generateUserGroupRoleTasks(final Map/* <String, Nova> */usersAcls)
			throws IllegalStateException {

		if (null == _userProps) {
			throw new IllegalStateException("generateUserTasks() has not been called.");
		}

		final UserGroupRoleTasksGenerator generator = new UserGroupRoleTasksGenerator(
				_migrationData);
		return generator.generateUserGroupRoleTasks(usersAcls, _userProps);
	}
}
