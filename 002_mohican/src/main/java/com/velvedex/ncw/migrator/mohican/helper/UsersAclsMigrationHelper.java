package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.MigrationException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for generating machtool users+groups/acls migration script.
 */
public class UsersAclsMigrationHelper {

	/** Data for migration. */
	private final Map/* <String, String> */_migrationData;

	/*
	 * Target names.
	 */
	private static final String MAIN_TARGET_NAME = "main";

	private static final String GROUP_TARGET_NAME = "group";

	private static final String USER_TARGET_NAME = "user";

	private static final String USERGROUPROLE_TARGET_NAME = "usergrouprole";

	/** Platform-specific string demarcating lines. */
	private static final String LINE_SEP = System.getProperty("line.separator");

	/**
	 * Constructs a new instance.
	 * 
	 * @param migrationData
	 *            Data for migration.
	 */
	public UsersAclsMigrationHelper(Map/* <String, String> */migrationData) {
		_migrationData = migrationData;
	}

	/**
	 * Generates the migration script for import/migrate operation.
	 * 
	 * @param groupTasks
	 *            Task definitions for creating groups in
	 *            com.velvedex.ncgf.security.anttask package.
	 * @param userTasks
	 *            Task definitions for creating users in
	 *            com.velvedex.ncgf.security.anttask package.
	 * @param userGroupRoleTasks
	 *            Task definitions for creating user+group+roles in
	 *            com.velvedex.ncgf.security.anttask package.
	 * @return XML containing the script.
	 * @throws MigrationException
	 *             if required migration data is missing or an error occurred.
	 */
	public String generateMigrationContent(
			final TaskElement[] groupTasks,
			final TaskElement[] userTasks,
			final TaskElement[] userGroupRoleTasks)
			throws MigrationException {

		// The main target carries no tasks of its own; it only lists the other targets in
		// "depends". Ant runs them in that order, so groups exist before users and users exist
		// before the user+group+role assignments refer to them.
		final TaskElement mainTargetElem = generateTargetElem(
				MAIN_TARGET_NAME,
				"Main execution target",
				GROUP_TARGET_NAME + "," + USER_TARGET_NAME + ","
						+ USERGROUPROLE_TARGET_NAME, null);

		final TaskElement groupTargetElem = generateTargetElem(GROUP_TARGET_NAME,
				"Target to create groups", "", groupTasks);

		final TaskElement userTargetElem = generateTargetElem(USER_TARGET_NAME,
				"Target to create users", "", userTasks);

		final TaskElement userGroupRoleTargetElem = generateTargetElem(
				USERGROUPROLE_TARGET_NAME,
				"Target to set up users with groups and roles", "", userGroupRoleTasks);

		return assembleScript(mainTargetElem, groupTargetElem, userTargetElem,
				userGroupRoleTargetElem, true);
	}

	/**
	 * Generates the rollback script for import/migrate operations.
	 * 
	 * @param groupTasks
	 *            Task definitions for deleting groups in
	 *            com.velvedex.ncgf.security.anttask package.
	 * @param userTasks
	 *            Task definitions for deleting users in
	 *            com.velvedex.ncgf.security.anttask package.
	 * @return XML containing the script.
	 * @throws MigrationException
	 *             if required migration data is missing or an error occurred.
	 */
	public String generateRollbackContent(
			final TaskElement[] groupTasks,
			final TaskElement[] userTasks)
			throws MigrationException {

		// Rollback runs the steps in reverse: users are deleted before groups. This undoes the
		// migrate order, and no usergrouprole target is needed because deleting a user removes it
		// from the tree.
		final TaskElement rollbackMainTargetElem = generateTargetElem(
				MAIN_TARGET_NAME, "Main execution target", USER_TARGET_NAME + ","
						+ GROUP_TARGET_NAME, null);

		// This changes the caller's task elements in place. The same arrays must not be passed on
		// to generateMigrationContent afterwards, since their "action" would now be "delete".
		convertTasksToDelete(groupTasks);
		final TaskElement rollbackGroupTargetElem = generateTargetElem(
				GROUP_TARGET_NAME, "Target to delete groups", "", groupTasks);

		convertTasksToDelete(userTasks);
		final TaskElement rollbackUserTargetElem = generateTargetElem(
				USER_TARGET_NAME, "Target to delete users", "", userTasks);

		return assembleScript(rollbackMainTargetElem, rollbackGroupTargetElem,
				rollbackUserTargetElem, null, false);
	}

	/**
	 * Assembles a migration script.
	 * 
	 * @param mainTargetElem
	 *            The main target element.
	 * @param groupTargetElem
	 *            Target element for group tasks.
	 * @param userTargetElem
	 *            Target element for user tasks.
	 * @param userGroupRoleTargetElem
	 *            Target element for usergrouprole tasks, may be null if not used
	 *            (e.g. for rollback script).
	 * @param isMigrate
	 *            true if this is a migrate script, false if a rollback script.
	 * @return The generated script.
	 * @throws MigrationException
	 *             if an error occured.
	 */
	private String assembleScript(
			final TaskElement mainTargetElem,
			final TaskElement groupTargetElem,
			final TaskElement userTargetElem,
			final TaskElement userGroupRoleTargetElem,
			boolean isMigrate) throws MigrationException {

		// sanity check
		assert null != mainTargetElem : "Null mainTargetElem";
		// The user+group+role target is not checked here because it is null for rollback scripts;
		// assembleScript then simply leaves that target out.
		assert null != groupTargetElem : "Null groupTargetElem";
		assert null != userTargetElem : "Null userTargetElem";

		// The order is header, taskdefs, properties, targets, footer. The property elements must
		// come before the targets so that ${username}, ${password} and ${server} in the tasks
		// resolve when Ant runs them.
		final StringBuffer machAntScript = new StringBuffer(generateHeader());
		machAntScript.append(generateTaskDefs());
		machAntScript.append(LINE_SEP);
		machAntScript.append(isMigrate ? generateMigrateProps()
				: generateRollbackProps());
		machAntScript.append(LINE_SEP);
		machAntScript.append(mainTargetElem.toXmlString());
		machAntScript.append(LINE_SEP);
		machAntScript.append(groupTargetElem.toXmlString());
		machAntScript.append(LINE_SEP);
		machAntScript.append(userTargetElem.toXmlString());
		if (null != userGroupRoleTargetElem) {
			machAntScript.append(LINE_SEP);
			machAntScript.append(userGroupRoleTargetElem.toXmlString());
		}
		machAntScript.append(generateFooter());

		return machAntScript.toString();
	}

	/**
	 * Generates the task definitions.
	 * 
	 * @return XML containing the definitions.
	 * @throws MigrationException
	 *             if an error occured.
	 */
	private String generateTaskDefs() throws MigrationException {
		final StringBuffer taskDefs = new StringBuffer(LINE_SEP);
		// One element is reused and only "name" and "classname" are overwritten each time.
		// "classpath" is set once and so appears on all five taskdefs, because each one is
		// serialised before the next change.
		final TaskElement taskElem = new TaskElement("taskdef");

		taskElem.setProperty("classpath", "%CLASSPATH%");

		taskElem.setProperty("name", "grouptask");
		taskElem.setProperty("classname",
				"com.velvedex.ncgf.security.anttask.GroupAntTask");
		taskDefs.append(taskElem.toXmlString());

		taskElem.setProperty("name", "usertask");
		taskElem
				.setProperty("classname", "com.velvedex.ncgf.security.anttask.UserAntTask");
		taskDefs.append(taskElem.toXmlString());

		taskElem.setProperty("name", "usergrouproletask");
		taskElem.setProperty("classname",
				"com.velvedex.ncgf.security.anttask.UserGroupRoleAntTask");
		taskDefs.append(taskElem.toXmlString());

		// "group" and "role" are declared as nested element types used inside the
		// usergrouproletask tasks, not as stand-alone tasks.
		taskElem.setProperty("name", "group");
		taskElem
				.setProperty("classname", "com.velvedex.ncgf.security.anttask.NestedGroup");
		taskDefs.append(taskElem.toXmlString());

		taskElem.setProperty("name", "role");
		taskElem
				.setProperty("classname", "com.velvedex.ncgf.security.anttask.NestedRole");
		taskDefs.append(taskElem.toXmlString());

		return taskDefs.toString();
	}

	/**
	 * Generates a target element with the given subelements.
	 * 
	 * @param targetName
	 *            Name of target.
	 * @param description
	 *            Description of target.
	 * @param depends
	 *            Other targets that this one depends on.
	 * @param subElements
	 *            The subelements, may be null.
	 * @return The target element.
	 */
	private TaskElement generateTargetElem(
			final String targetName,
			final String description,
			final String depends,
			final TaskElement[] subElements) {
		final TaskElement targetElem = new TaskElement("target");

		targetElem.setProperty("name", targetName);
		targetElem.setProperty("description", description);
		// Task targets pass an empty "depends", so each can also be run on its own without pulling
		// in the others.
		targetElem.setProperty("depends", depends);
		targetElem.setSubElements(subElements);

		return targetElem;
	}

	/**
	 * Generates the header for the migrate/rollback script.
	 * 
	 * @return XML containing the header.
	 */
	private String generateHeader() {
		// The "default" attribute names the main target, so running the script with no target
		// given runs the whole chain.
		final StringBuffer machAntScript = new StringBuffer("<?xml version=\"1.0\"?>");
		machAntScript.append(LINE_SEP);
		machAntScript.append("<project name=\"Users and groups migration tasks\" default=\"");
		machAntScript.append(MAIN_TARGET_NAME);
		machAntScript.append("\" basedir=\".\">");
		machAntScript.append(LINE_SEP);

		return machAntScript.toString();
	}

	/**
	 * Generates footer for migrate/rollback script.
	 * 
	 * @return XML containing the footer.
	 */
	private String generateFooter() {
		// The footer has no leading LINE_SEP, so "</project>" follows the last target on the same
		// line.
		return "</project>";
	}

	/**
	 * Converts tasks to delete the thing they create.
	 * 
	 * @param taskElems
	 *            Tasks to convert.
	 */
	private void convertTasksToDelete(final TaskElement[] taskElems) {
		for (int i = 0; i < taskElems.length; ++i) {
			// setProperty returns the previous value. Every task is expected to have been built
			// with action "create", as prefillUserData sets it, so converting a task twice trips
			// the assertion when assertions are enabled.
			final String prevValue = taskElems[i].setProperty("action", "delete");
			assert "create".equals(prevValue) : "Unrecognised previous value: "
					+ prevValue;
		}
	}

	/**
	 * Populates a rollback script file from a backup rollback script file.
	 * 
	 * @param srcFile
	 *            The source backup script file.
	 * @param destFile
	 *            The destination rollback script file. The file does not have to exist.
	 * @throws MigrationException
	 *             if an error occurred during migration.
	 * @throws ParserConfigurationException
	 *             if the parser being used has a serious configuration problem.
	 * @throws SAXException
	 *             if a parsing error occured.
	 * @throws TransformerException
	 *             if an error occured saving the DOM document.
	 * @throws IOException
	 *             if an I/O error occured.
	 */
	public void populateRollbackScript(
			final File srcFile,
			final File destFile)
			throws MigrationException, ParserConfigurationException, SAXException,
			TransformerException, IOException {

		// Sanity check
		if (!srcFile.exists()) {
			throw new IllegalArgumentException("Source file does not exist: " + srcFile);
		}

		final XmlHelper xmlHelper = new XmlHelper();
		final Document backupDoc = xmlHelper.loadDomDoc(srcFile);

		// Modify the uname and password properties.
		final NodeList propElems = backupDoc.getElementsByTagName("property");
		// Only property elements named "username" or "password" are rewritten; "server" and any
		// other properties keep the values saved in the backup script.
		setPropAdminUnamePwd(propElems);

		// Save the file.
		xmlHelper.saveDomDoc(backupDoc, destFile);
	}

	/**
	 * Modifies the property values for the administrator's username and password for the
	 * specified property elements.
	 * 
	 * @param propElems
	 *            The property elements.
	 * @throws MigrationException
	 *             if migration data not set in migrator properties file.
	 */
	private void setPropAdminUnamePwd(final NodeList propElems)
			throws MigrationException {

		final String username = (String) _migrationData.get("ngf_admin_username");
		// An empty username is rejected but an empty password is accepted, so an administrator
		// account with a blank password can still be used.
		if (null == username || "".equals(username)) {
			throw new MigrationException(
					"Administrator username not specified in migrator's properties file.");
		}
		final String password = (String) _migrationData.get("ngf_admin_password");
		if (null == password) {
			throw new MigrationException(
					"Administrator password not specified in migrator's properties file.");
		}
		for (int i = 0; i < propElems.getLength(); ++i) {
			final Element propElem = (Element) propElems.item(i);

			final String elemName = propElem.getTagName();
			assert ("property".equals(elemName)) : "Incorrect element: " + elemName;
			final String nameValue = propElem.getAttribute("name");
			assert !("".equals(nameValue)) : "Empty \"name\" value";

			if ("username".equals(nameValue)) {
				propElem.setAttribute("value", username);
			} else if ("password".equals(nameValue)) {
				propElem.setAttribute("value", password);
			}
		}
	}

	/**
	 * Generates the property nodes for the import script.
	 * 
	 * @return the <property ... /> elements as string.
	 * @throws MigrationException
	 *             if an error occured.
	 */
	private String generateMigrateProps() throws MigrationException {
		final String username = (String) _migrationData.get("ngf_admin_username");
		if (null == username || "".equals(username)) {
			throw new MigrationException(
					"Administrator username not specified in migrator's properties file.");
		}
		final String password = (String) _migrationData.get("ngf_admin_password");
		if (null == password) {
			throw new MigrationException(
					"Administrator password not specified in migrator's properties file.");
		}

		return createPropsStr(username, password, getServerProp());
	}

	/**
	 * Retrieves the server:port string from the migrator's data.
	 * 
	 * @return the server:port string.
	 * @throws MigrationException
	 *             if any of the properties required are not set.
	 */
	private String getServerProp() throws MigrationException {

		final String serverHost = (String) _migrationData.get("ngf_host");
		if (null == serverHost || "".equals(serverHost)) {
			throw new MigrationException(
					"GUI Foundation host not specified in migrator's properties file.");
		}
		final String serverPort = (String) _migrationData.get("ngf_port");
		if (null == serverPort || "".equals(serverPort)) {
			throw new MigrationException(
					"GUI Foundation port not specified in migrator's properties file.");
		}
		// For example, host "ngfhost" and port "8080" give "ngfhost:8080". The port is joined as
		// text and never parsed or range-checked.
		final String server = serverHost + ":" + serverPort;
		return server;
	}

	/**
	 * Generates the property nodes for the rollback script.
	 * 
	 * @return the <property ... /> elements as string.
	 * @throws MigrationException
	 *             if an error occured.
	 */
	private String generateRollbackProps() throws MigrationException {

		// The rollback script is written with blank credentials. populateRollbackScript later
		// fills in the real username and password when the backup copy is turned into the live
		// rollback script.
		final String username = "";
		final String password = "";

		return createPropsStr(username, password, getServerProp());
	}

	/**
	 * Creates the property elements from the given values.
	 * 
	 * @param username
	 *            username property.
	 * @param password
	 *            password property.
	 * @param server
	 *            The server to connect to.
	 * @return The property elements as string.
	 * @throws MigrationException
	 *             if an error occurred.
	 */
	private String createPropsStr(String username, String password, String server)
			throws MigrationException {
		// Generate the XML elements for the properties.
		final TaskElement property = new TaskElement("property");
		// The element is reused, so each property is serialised before its name and value are
		// overwritten. The output is three property elements in the order username, password,
		// server.
		property.setProperty("name", "username");
		property.setProperty("value", username);
		final StringBuffer props = new StringBuffer(property.toXmlString());
		property.setProperty("name", "password");
		property.setProperty("value", password);
		props.append(property.toXmlString());
		property.setProperty("name", "server");
		property.setProperty("value", server);
		props.append(property.toXmlString());

		return props.toString();
	}
}
