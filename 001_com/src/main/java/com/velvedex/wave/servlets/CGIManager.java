/*
 * Keeps a registry of named CGIs, loaded from a group file under the configured config path and
 * rewritten after every change, and decides whether a user may run a given CGI. The single
 * instance is built when the class loads: init registers it as the "cgi" XML-RPC handler, reads
 * the CGI and config paths, probes for a Windows shell, then loads the group file. Changes arrive
 * either as CgiChangeRequest objects through changeCgi or as Vectors of rows from the admin calls,
 * and all of them pass through the try* methods into addCgi or deleteCgi. allow resolves a CGI
 * name to an executable path under the ACL rules, and formatCGICommand adds a shell prefix on
 * Windows.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.WAVEDataStorer;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*	A Support class for <code>CGIServlet.java</code> the
*	servlet that runs in the web server and executes CGI application inside JV
* @see com.velvedex.wave.servlets.CGIServlet
*/

public class CGIManager {
	/**
	 * Maps each CGI name to its Cgi entry; it is filled from the group file and by addCgi, and
	 * saveGroupFile writes every entry it holds at that moment.
	 */
	protected Map _registeredCgis = null;

	/**
	 * Caches CgiDir listings keyed only by the caller's path string; entries stay until
	 * flushDirCaches runs.
	 */
	protected Map _relativeDirCache = null;

	protected Map _registeredFileNames = null;

	protected ACLManager _aclManager = null;

	/**
	 * Starts as ACCESS_POLICY_ALL and is replaced by the group file's defaultPolicy; saveGroupFile
	 * always writes ACCESS_POLICY_REGISTERED, so once any change has been saved, the next load of
	 * that file applies the registered policy.
	 */
	protected int _defaultPolicy = ACCESS_POLICY_ALL;

	/**
	 * Prefix placed before non-executable commands on Windows; null makes formatCGICommand return
	 * every command unchanged.
	 */
	private String _nt_cgi_shell = null;

	/**
	 * getFullPath splits this on ";" and appends the CGI name to each entry without adding a
	 * separator, while the upload methods join it to file names with File.separator.
	 */
	private String _cgiPath = null;

	private String _cgiConfigPath = null;

	private String _fullConfigName = null;

	/**
	 * Holds the output lines of "cmd /c set", captured only by the Windows probe in platformCheck;
	 * it stays null otherwise.
	 */
	private String[] enviromentVariables = null;

	/**
	 * ALL lets anyone run any existing file under the CGI path, while REGISTERED also requires a
	 * registry entry and a matching ACL.
	 */
	public final static int ACCESS_POLICY_ALL = 0;

	public final static int ACCESS_POLICY_REGISTERED = 1;

	/**
	 * Access levels carried back to the servlet inside a CgiInvokation.
	 */
	public final static int ACCESS_ALLOW = 0;

	public final static int ACCESS_DENIED = 1;

	public final static int ACCESS_FILE_NOT_FOUND = 2;

	/**
	 * Written as the first line of every group file that saveGroupFile produces.
	 */
	protected final static String _HEADER_1_0 = "#616f87ab82797f776a6f75bc827a338b5a5333ab827879b17a7f85a9877382b6337185b7887a33ae7c767868896f85bb7c79816844384352";

	protected static WAVEDataParser _cgiConfigParser = new WAVEDataParser();

	private static final String WINDOWS_CGI_SHELL = "cmd /c";

	private static final String _configName = "cgi.group";

	/**
	 * Declared after the parser and name constants, so those exist when this eager construction
	 * runs init.
	 */
	private static CGIManager _instance = new CGIManager();

	private NCWTranslator translator = null;

	/**
	 * Instance initialisers run before the constructor body, so the factory is ready when init
	 * calls initializeDefaultTranslator.
	 */
	private NCWTranslatorFactory tranFactory = NCWTranslatorFactory.getInstance();

	/**
	*	Constructor
	*/
	private CGIManager() {
		init();
	}

	/**
	 * Only the two exact policy names are recognised; null or any other string leaves the current
	 * policy unchanged.
	 */
	public void setDefaultPolicy(String policy) {
		if (policy != null) {
			if (policy.equals("ACCESS_POLICY_ALL"))
				setDefaultPolicy(ACCESS_POLICY_ALL);
			else if (policy.equals("ACCESS_POLICY_REGISTERED"))
				setDefaultPolicy(ACCESS_POLICY_REGISTERED);
		}
	}

	public void setDefaultPolicy(int policy) {
		_defaultPolicy = policy;
	}

	/**
	 * Builds a fresh description from the stored Cgi, and throws for a null, empty or unregistered
	 * name.
	 */
	public CgiDescription getCgiDescription(String cgiName) throws NoSuchCgiException {
		Cgi cgi = null;

		if (cgiName == null || cgiName.length() == 0)
			throw new NoSuchCgiException(translator.str("errorresponse.nocginame", "No CGI name specified"));

		if ((cgi = (Cgi) _registeredCgis.get(cgiName)) == null)
			throw new NoSuchCgiException(	translator.str("errorresponse.nocgiexistwiththisname", "No CGI exists with this name"), cgiName);

		return new CgiDescription(cgi);
	}

	/**
	 * The cache key is pathString alone, so a hit returns the cached listing whatever path and
	 * absolute hold; those two are used only on a miss.
	 */
	public synchronized CgiDir getDirectory(String[] path, boolean absolute, String pathString) {
		CgiDir cgiDir = null;

		String dirPath = null;

		cgiDir = (CgiDir) _relativeDirCache.get(pathString);

		if (cgiDir != null)
			return cgiDir;
		// Joins the elements with File.separator, e.g. {"tools","perl"} becomes "tools/perl" on
		// Unix.
		dirPath = (path == null) ? "" : getPath(path);

		// Null when the folder is not a directory; the CgiDir is still built and cached with that
		// value.
		CgiFile[] files = getFiles(path, absolute);

		cgiDir = new CgiDir(files, dirPath, path);

		// Only a path with at least one element has a parent, so both null and an empty array mark
		// the CGI root.
		if (path == null) {
			cgiDir.setHasParent(false);
		} else if (path.length == 0) {
			cgiDir.setHasParent(false);
		} else {
			cgiDir.setHasParent(true);
		}
		_relativeDirCache.put(pathString, cgiDir);

		return cgiDir;
	}

	/**
	*	Gets the files located in the given path.
	*
	* @param		path       String[] - Path elements of the folder.
	* @param		absolute       boolean - Whether the path is absolute or relative to the CGI path.
	* @return		CgiFile[] - The readable, non-hidden files, or null if the folder is not a directory.
	*/
	public CgiFile[] getFiles(String[] path, boolean absolute) {
		// A null path with absolute false lists the CGI root itself.
		if (path == null)
			return getFiles((String) null, absolute, (String[]) null);

		return getFiles(getPath(path), absolute, path);
	}

	/**
	*	Retrieves all registered CGIs.
	*
	* @return		String[] - Names of the registered CGIs.
	*/
	public String[] getRegisteredCgiNames() {
		// The array is sized from the map, so toArray fills it rather than allocating a new one.
		String[] returnStrings = new String[_registeredCgis.size()];


		return (String[]) _registeredCgis.keySet().toArray(returnStrings);
	}

	/**
	*	Retrieve the current security access policy
	*/
	public int getDefaultPolicy() {
		return _defaultPolicy;
	}

	/**
	*	Initialise CGI
	*/
	public void init() {
		AutoAdminXMLRPCServer _xmlrpc = AutoAdminXMLRPCServer.getInstance();

		_xmlrpc.addHandler("cgi", this);

		// All three maps are synchronized wrappers because the servlet and the XML-RPC handler can
		// reach this instance from different threads.
		_registeredCgis = Collections.synchronizedMap(new HashMap(89));
		_registeredFileNames = Collections.synchronizedMap(new HashMap(89));
		_relativeDirCache = Collections.synchronizedMap(new HashMap(89));

		_cgiPath = WebtopProps.getInstance().getFileProperty("cgi.files.path");
		_cgiConfigPath = WebtopProps.getInstance().getFileProperty("cgi.config.path");

		// Runs before the config load; it only sets the shell prefix and the environment lines.
		platformCheck();

		// For example, a config path of "/etc/wave" gives "/etc/wave/cgi.group".
		_fullConfigName = _cgiConfigPath + File.separator + _configName;

		loadCgiConfig();

		_aclManager = ACLManager.getInstance();

		dumpInfo();

		// Keeps a translator already supplied through setTranslator if init is called again.
		if (translator == null)
			initializeDefaultTranslator();
	}

	public synchronized void flushDirCaches() {
		_relativeDirCache.clear();
		_relativeDirCache = new HashMap(89);
	}

	/**
	 * A null request gets a response that carries a NullPointerException instead of a throw.
	 */
	public CgiChangeResponse changeCgi(CgiChangeRequest request) {
		if (request == null)
			return new CgiChangeResponse(new NullPointerException("Null CgiChangeRequest"));

		return handleChangeRequest(request);
	}

	/**
	 * Each row is a Vector holding the name, a comma-separated ACL list, "true" for smart
	 * commands, a file name that may include a path, and the file bytes. Rows are handled
	 * independently and their failures are collected. An existing CGI is deleted first (and the
	 * group file saved), so tryAddNewCgi sees a free name; after an IOException the old entry is
	 * put back through restoreCgi.
	 */
	public String createOrReplaceCGI(Vector cgidata) {
		Vector data = new Vector();
		String name = null;
		CgiDescription oldCgiDescription = null;
		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < cgidata.size(); j++) {
			data = (Vector) cgidata.get(j);
			try {
				name = (String) data.get(0);
				if (!Utility.validateNameString(name)) {
					sb.append("\nCannot createOrReplace CGI " + name + " - name is invalid");
					continue;
				}

				String acl = (String) data.get(1);
				if (!Utility.validateACL(acl)) {
					sb.append("\nCannot createOrReplace CGI " + name + " - ACL " + acl + " does not exist");
					continue;
				}

				oldCgiDescription = null;
				if (_registeredCgis.containsKey(name)) {
					try {
						oldCgiDescription = this.getCgiDescription(name);
					} catch (NoSuchCgiException ne) {}
					deleteCgi(name, oldCgiDescription);
				}

				String useSmartCommand = (String) data.get(2);

				String fileName = (String) data.get(3);
				// Keeps only the part after the last slash or backslash, e.g. "C:\\cgi\\run.pl"
				// becomes "run.pl" and "bin/x.cgi" becomes "x.cgi".
				int idx = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
				if (idx != -1)
					fileName = fileName.substring(idx + 1);
				else {
					idx = fileName.lastIndexOf("/");
					if (idx != -1)
						fileName = fileName.substring(idx + 1);
				}

				byte[] content = (byte[]) data.get(4);
				// The uploaded bytes are written into the CGI folder and marked executable before
				// the entry is registered.
				Utility.addFile(fileName, _cgiPath, "", content);
				new File(_cgiPath + File.separator + fileName).setExecutable(true);

				CgiDescription description = new CgiDescription();
				description.setName(name);
				description.setUseSmartCommands(useSmartCommand.equals("true"));
				description.setAcls(Utility.listToStrings(acl, ","));
				description.setFileName(fileName);
				CgiChangeResponse response = tryAddNewCgi(name, description);
				if (response == null || !response.getSuccessful())
					sb.append("\nCannot createOrReplace CGI " + name + " - " + response.getException().getMessage());
			} catch (IOException ae) {
				sb.append("\nCannot createOrReplace CGI " + name + " - " + ae.getMessage());
				//try to recover old CGI definition
				if (oldCgiDescription != null)
					restoreCgi(name, oldCgiDescription);
			}
		}

		// "Error" is placed directly before the first "\n", so a failed call returns e.g.
		// "Error\nCannot createOrReplace CGI x - ..."; full success returns "".
		if (sb.length() != 0) {
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return sb.toString();
	}

	public void restoreCgi(String name, CgiDescription description) {
		addCgi(name, description);
	}

	/**
	 * Same row layout as createOrReplaceCGI, but a name that is already registered is refused by
	 * tryAddNewCgi rather than replaced, and the name is validated only inside addCgi.
	 */
	public String registerCGI(Vector cgidata) {
		Vector data = new Vector();
		String name = null;
		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < cgidata.size(); j++) {
			data = (Vector) cgidata.get(j);
			try {
				name = (String) data.get(0);

				String acl = (String) data.get(1);
				if (!Utility.validateACL(acl)) {
					sb.append("\nCannot register CGI " + name + " - ACL " + acl + " does not exist");
					continue;
				}

				String useSmartCommand = (String) data.get(2);

				String fileName = (String) data.get(3);
				int idx = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
				if (idx != -1)
					fileName = fileName.substring(idx + 1);
				else {
					idx = fileName.lastIndexOf("/");
					if (idx != -1)
						fileName = fileName.substring(idx + 1);
				}

				byte[] content = (byte[]) data.get(4);
				Utility.addFile(fileName, _cgiPath, "", content);
				new File(_cgiPath + File.separator + fileName).setExecutable(true);

				CgiDescription description = new CgiDescription();
				description.setName(name);
				description.setUseSmartCommands(useSmartCommand.equals("true"));
				description.setAcls(Utility.listToStrings(acl, ","));
				description.setFileName(fileName);
				CgiChangeResponse response = tryAddNewCgi(name, description);
				if (response == null || !response.getSuccessful())
					sb.append("\nCannot register CGI " + name + " - " + response.getException().getMessage());
			} catch (IOException ae) {
				sb.append("\nCannot register CGI " + name + " - " + ae.getMessage());
			}
		}
		if (sb.length() != 0) {
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return sb.toString();
	}

	/**
	 * Blank fields keep the stored value: getCgiDescription supplies the old settings, and an
	 * unknown name throws NoSuchCgiException, which the broad catch turns into an error line.
	 */
	public String modifyCGI(Vector cgidata) {
		Vector data = new Vector();
		String name = null;
		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < cgidata.size(); j++) {
			data = (Vector) cgidata.get(j);
			try {
				name = (String) data.get(0);

				String acl = (String) data.get(1);

				String useSmartCommand = (String) data.get(2);

				String fileName = (String) data.get(3);
				int idx = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
				if (idx != -1)
					fileName = fileName.substring(idx + 1);
				else {
					idx = fileName.lastIndexOf("/");
					if (idx != -1)
						fileName = fileName.substring(idx + 1);
				}

				CgiDescription description = new CgiDescription();
				description.setName(name);

				CgiDescription olddes = getCgiDescription(name);

				// A blank value keeps the old setting; any non-blank value other than "true" turns
				// smart commands off.
				if (!useSmartCommand.trim().equals(""))
					description.setUseSmartCommands(useSmartCommand.equals("true"));
				else
					description.setUseSmartCommands(olddes.useSmartCommands());

				if (!acl.trim().equals(""))
					description.setAcls(Utility.listToStrings(acl, ","));
				else
					description.setAcls(olddes.getAcls());

				// The bytes at index 4 are read and written only when a new file name is given.
				if (!fileName.trim().equals("")) {
					byte[] content = (byte[]) data.get(4);
					Utility.addFile(fileName, _cgiPath, "", content);
					new File(_cgiPath + File.separator + fileName).setExecutable(true);
					description.setFileName(fileName);
				} else
					description.setFileName(olddes.getFileName());

				CgiChangeResponse response = tryModifyExistingCgi(name, description);

				if (response == null || !response.getSuccessful())
					sb.append("\nCannot modify CGI " + name + " - " + response.getException().getMessage());
			} catch (Exception ae) {
				sb.append("\nCannot modify CGI " + name + " - " + ae.getMessage());
			}
		}
		if (sb.length() != 0) {
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return sb.toString();
	}

	/**
	*	Tells Web Server to unregister a cgi.
	*	@param		cgidata       Vector - Serialized description(s) for the cgi.
	*	@return		String - Error messages, empty if all succeeded.
	*/
	public String unregisterCGI(Vector cgidata) {
		// Each row is a WAVE data string whose "name" property selects the CGI. The try surrounds
		// the whole loop, so one parse or missing-name error stops all later rows.
		WAVEDataParser _wdp = new WAVEDataParser();
		Nova nova = null;
		String data = null;
		String name = null;
		StringBuffer sb = new StringBuffer();

		try {
			for (int j = 0; j < cgidata.size(); j++) {
				data = (String) cgidata.get(j);

				nova = _wdp.parseString(data);
				name = (String) nova.getProperty("name");

				CgiDescription description = new CgiDescription();
				description.setName(name);
				CgiChangeResponse response = tryDeleteCgi(name, description);
				if (response == null || !response.getSuccessful())
					sb.append("\nCannot unregister CGI " + name + " - " + response.getException().getMessage());
			}
		} catch (NoSuchItemException ne) {
			sb.append("\nCannot unregister CGI " + name + " - " + ne.getMessage());
		} catch (ParseException pe) {
			sb.append("\nCannot unregister CGI " + name + " - " + pe.getMessage());
		}
		if (sb.length() != 0) {
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return sb.toString();
	}

	/**
	*	Checks to see if user has permission to access the given CGI.
	*
	* @param		userName       String - User name.
	* @param		cgiName       String - Name of the CGI.
	* @return		CgiInvokation - Invokation object which contains the executable path
	* @see			CgiInvokation
	*/
	public CgiInvokation allow(String userName, String cgiName) {
		// Strips one leading slash, e.g. "/tools/run.cgi" becomes "tools/run.cgi".
		if (cgiName != null && cgiName.startsWith("/"))
			cgiName = cgiName.substring(1, cgiName.length());

		CgiInvokation invoke = null;

		// Under ACCESS_POLICY_ALL the user is ignored, and only existence inside a CGI base folder
		// is checked.
		if (_defaultPolicy == ACCESS_POLICY_ALL) {
			String path = getFullPath(cgiName);
			if (path == null)
				invoke = new CgiInvokation(null, ACCESS_FILE_NOT_FOUND);
			else
				invoke = new CgiInvokation(path, ACCESS_ALLOW);
		} else
			invoke = processAccessRequest(userName, cgiName);

		return invoke;
	}

	/**
	*	Add specific WINDOWS prefixes to the command
	*	Uses perlEngine defined in file if it exists.
	*	@param	command the raw command as placed on command line.
	*/
	public String formatCGICommand(String command) {
		// When a shell is set, commands not ending in ".exe" or ".com" are wrapped. A file whose
		// first line is "#!perl\n" gives "\"perl\" \"x.pl\"". A file without a newline makes
		// indexOf return -1 and substring throw, so the code falls back to the shell prefix.
		if (_nt_cgi_shell == null)
			return command;

		if (command != null && !(command.endsWith(".exe") || command.endsWith(".com"))) {
			// first try to use the interpreter named after "#!" on the first line of the file
			try {
				// read the file if exists
				String commandContents = Utility.readFile(command);

				if (commandContents.startsWith("#!")) {
					// we assume that first line ends with newline
					String perlEngine = commandContents.substring(2,
													commandContents.indexOf(
														'\n')).trim();
					return "\"" + perlEngine + "\"" + " " + "\"" + command + "\"";
				}
			} catch (Exception e) {
				LogFile.println("Unable to process cgi-file using defined perlengine, ie first line that start with !#, on top of command:" + command + " Using " + _nt_cgi_shell + " " + "\"" + command + "\" instead:" + e);
			}

			return _nt_cgi_shell + " " + "\"" + command + "\"";
		} else
			return command;
	}

	//-------------------------- Protected methods-------------------------------------
	protected CgiFile[] getFiles(String pathString, boolean absolute, String[] path) {
		// Returns null when the resolved path is not a directory.
		File dir = getDirFile(pathString, absolute);

		if (dir == null)
			return null;

		return getFiles(dir, absolute, path);
	}

	protected CgiFile[] getFiles(File directory, boolean absolute, String[] path) {
		File testFile = null;

		CgiFile[] files = null;
		CgiFile file = null;

		// listFiles returns null on an I/O error; that case returns null rather than an empty
		// array.
		File[] contents = directory.listFiles();
		int size = 0;
		List contentList = new ArrayList();

		if (contents == null)
			return null;

		size = contents.length;
		for (int i = 0; i < size; i++) {
			// Hidden and unreadable entries are left out of the listing.
			if (contents[i].isHidden() || !contents[i].canRead())
				continue;

			file = new CgiFile(contents[i]);
			file.setAbsolute(absolute);

			if (path != null)
				file.setDirPath(path);

			contentList.add(file);
		}

		files = new CgiFile[contentList.size()];

		return (CgiFile[]) contentList.toArray(files);
	}

	protected File getDirFile(String path, boolean absolute) {
		File dir = null;
		// For a relative path the string is appended to _cgiPath with no separator, e.g. "/cgi/"
		// and "tools" give "/cgi/tools".
		path = getPath(path, absolute);

		return getDirFile(path);
	}

	protected File getDirFile(String fullPath) {
		File dir = null;

		dir = new File(fullPath);

		if (!dir.isDirectory())
			dir = null;
		return dir;
	}

	protected String getPath(String path, boolean absolute) {
		if (!absolute)
			path = (path == null) ? (_cgiPath) : (_cgiPath + path);

		return path;
	}

	protected String getPath(String[] path) {
		StringBuffer buffer = new StringBuffer();

		// An empty array yields "", which getPath(String,boolean) then turns into _cgiPath itself.
		if (path.length < 1)
			return "";

		for (int i = 0; i < (path.length - 1); i++)
			buffer.append(path[i]).append(File.separator);

		buffer.append(path[path.length - 1]);
		return buffer.toString();
	}

	/**
	 * Any one ACL that accepts the user is enough; an entry with no ACLs always denies and logs
	 * the attempt.
	 */
	protected boolean isValid(Cgi cgi, String userName) {
		String[] acls = cgi.getAcls();

		for (int i = 0; i < acls.length; i++)
			if (_aclManager.isValid(acls[i], userName))
				return true;

		LogFile.println("Unauthorized user " + userName + " attempted to access CGI " + cgi.getName());

		return false;
	}

	/**
	*	Does nothing on UNIX machines.
	*/
	protected String[] getEnviromentVariables() {
		if (enviromentVariables == null) {
			return new String[0];
		}
		return enviromentVariables;
	}

	/**
	 * Checks run in order: missing description, empty name, invalid name, then dispatch by request
	 * subclass. An unknown subclass gets a failed response with no exception.
	 */
	protected CgiChangeResponse handleChangeRequest(CgiChangeRequest request) {
		CgiDescription description = request.getDescription();
		String name = null;

		if (description == null)
			return failedResponse();
		if ((name = description.getName()) == null || name.length() == 0)
			return failedResponse();

		if (!Utility.validateNameString(name)) {
			CgiChangeResponse resp = new CgiChangeResponse(new CgiCorruptException(translator.str("errorresponse.invalidcginame", "Invalid cgi name")));
			resp.setSuccessful(false);
			return resp;
		}

		if (request instanceof AddNewCgiRequest)
			return tryAddNewCgi(name, description);
		if (request instanceof ModifyExistingCgiRequest)
			return tryModifyExistingCgi(name, description);
		if (request instanceof DeleteCgiRequest)
			return tryDeleteCgi(name, description);

		return failedResponse();
	}

	protected CgiChangeResponse failedResponse() {
		CgiChangeResponse response = new CgiChangeResponse();
		response.setSuccessful(false);
		return response;
	}

	/**
	 * Rejects an empty file name and an existing name, each with a response carrying the matching
	 * exception.
	 */
	protected CgiChangeResponse tryAddNewCgi(String name,
											 CgiDescription description) {
		if (description.getFileName() == null || description.getFileName().equals(""))
			return new CgiChangeResponse(name,
										 new CgiNoFileNameException(translator.str("errorresponse.entervalidfilename", "Please enter a valid filename")));

		if (_registeredCgis.containsKey(name)) {
			String[] args = {name};

			CgiExistsException cEE = new CgiExistsException(translator.format("errorresponse.duplicatecgi", "The Registered CGI \"{0}\" already exists", args));
			return new CgiChangeResponse(name, cEE);
		}
		return addCgi(name, description);
	}

	/**
	 * The name argument is validated, but the entry is stored under description.getName(); the
	 * callers shown pass the same value for both. A CgiCorruptException from the Cgi constructor
	 * leaves the registry and the file unchanged.
	 */
	protected CgiChangeResponse addCgi(String name,
											CgiDescription description) {
		Cgi cgi = null;
		CgiChangeResponse response = null;

		// reject invalid names with a failed response
		if (!Utility.validateNameString(name)) {
			response = new CgiChangeResponse(description.getName(),
											 description,
											 new CgiCorruptException(translator.str("errorresponse.invalidcginame",
				"Invalid cgi name")));

			response.setSuccessful(false);
			return response;
		}

		try {
			cgi = new Cgi(description);
			_registeredCgis.put(description.getName(), cgi);
			saveGroupFile();
			response = new CgiChangeResponse(description.getName(),
											 description);
			response.setSuccessful(true);
		} catch (CgiCorruptException CCE) {
			response = new CgiChangeResponse(description.getName(),
											 description,
											 CCE);
			response.setSuccessful(false);
		}

		return response;
	}

	/**
	 * Modification is a plain put through addCgi, which replaces the whole stored entry for that
	 * name.
	 */
	protected CgiChangeResponse tryModifyExistingCgi(String name,
													 CgiDescription description) {
		if (description.getFileName() == null || description.getFileName().equals(""))
			return new CgiChangeResponse(name,
										 new CgiNoFileNameException(translator.str("errorresponse.entervalidfilename", "Please enter a valid filename")));

		if (!_registeredCgis.containsKey(name)) {
			NoSuchCgiException nSCE = new NoSuchCgiException(translator.str("errorresponse.nosuchcgi", "No Such CGI"), name);

			return new CgiChangeResponse(name, nSCE);
		}
		return addCgi(name, description);
	}

	protected CgiChangeResponse modifyExistingCgi(String name,
												  CgiDescription description) {
		return null;
	}

	protected CgiChangeResponse tryDeleteCgi(String name,
											 CgiDescription description) {
		if (!_registeredCgis.containsKey(name)) {
			NoSuchCgiException nSCE = new NoSuchCgiException(translator.str("errorresponse.nosuchcgi", "No Such CGI"), name);

			return new CgiChangeResponse(name, nSCE);
		}
		return deleteCgi(name, description);
	}

	/**
	 * The description is used only to build the response, so it must not be null; the group file
	 * is rewritten after every removal.
	 */
	protected CgiChangeResponse deleteCgi(String name, CgiDescription description) {
		_registeredCgis.remove(name);

		saveGroupFile();

		CgiChangeResponse response = new CgiChangeResponse(description.getName(),
												 description);

		response.setSuccessful(true);
		return response;
	}

	/**
	*	Saves the cgi temp to a file.
	*/
	protected void saveGroupFile() {
		// Takes a snapshot of the keys first; an entry removed in the meantime reads back as null
		// and is skipped.
		int size = _registeredCgis.size();
		String[] keys = (String[]) _registeredCgis.keySet().toArray(new String[size]);
		Cgi currCgi = null;

		// The previous file is renamed to ".bak" before the new one is written; the result of
		// renameTo is not checked.
		backupGroupFile();

		FileWriter cgiConfigFile = null;

		try {
			cgiConfigFile = new FileWriter(_fullConfigName);

			cgiConfigFile.write(_HEADER_1_0 + "\n");
			Nova cgiGroup = new Nova("cgiGroup");

			// The policy written is always ACCESS_POLICY_REGISTERED, whatever the in-memory policy
			// is.
			cgiGroup.setProperty("defaultPolicy", "ACCESS_POLICY_REGISTERED");

			for (int i = 0; i < size; i++) {
				currCgi = (Cgi) _registeredCgis.get(keys[i]);
				if (currCgi != null)
					cgiGroup.addNova(currCgi.getNova());
			}

			WAVEDataStorer storer = new WAVEDataStorer();

			cgiConfigFile.write(storer.storeString(cgiGroup));
			cgiConfigFile.close();
		} catch (IOException IOE) {
			LogFile.println("Error Saving file: " +
								 _fullConfigName + " " + (IOE.getMessage() == null ? "" : IOE.getMessage()));
		} finally {
			try {
				cgiConfigFile.close();   // cgiConfigFile may be null
			} catch (Exception Ex) {;}
		}
	}

	/**
	*	Backs up the original cgi group file by renaming it
	*/
	protected void backupGroupFile() {
		String backupFileName = _fullConfigName + ".bak";

		File backUp = new File(backupFileName);
		File config = new File(_fullConfigName);

		config.renameTo(backUp);
	}

	/**
	 * On any read or parse failure config stays null, and initialiseConfig then returns early,
	 * leaving the registry empty and the policy unchanged.
	 */
	protected void loadCgiConfig() {
		FileInputStream fileInputStream = null;
		Nova config = null;

		try {
			fileInputStream = new FileInputStream(_fullConfigName);
			config = _cgiConfigParser.parseInputStream(fileInputStream);
		} catch (ParseException PE) {
			Utility.printStackTrace(PE);
		} catch (FileNotFoundException FNFE) {
			String message = FNFE.getMessage();


			LogFile.println("Error loading CGI config. file " + (((message == null) ? " file not found." : message)));
		} catch (java.io.IOException IOEx) {
			Utility.printStackTrace(IOEx);
		}

		initialiseConfig(config);
	}

	protected void processChildren(Enumeration children) throws
			NoSuchItemException {

		Nova child = null;
		String type = null;

		// Reading stops at the first child whose type is null or not "cgi", so any children after
		// it are ignored.
		while (children.hasMoreElements()) {
			child = (Nova) children.nextElement();
			type = child.getType();

			if (type == null)
				break;
			if (!type.equals("cgi"))
				break;
			processChild(child);
		}
	}

	protected void processChild(Nova child) throws NoSuchItemException {

		Cgi cgi = null;
		String cgiName = null;

		cgi = new Cgi(child);
		cgiName = cgi.getName();
		// A name that appears twice in the file keeps the later entry.
		_registeredCgis.put(cgiName, cgi);
	}

	/**
	 * Checks run in order: a null name or an unregistered name gives FILE_NOT_FOUND, a failed ACL
	 * check gives DENIED, and only then is a path resolved.
	 */
	CgiInvokation processAccessRequest(String userName, String cgiName) {
		CgiInvokation invoke = null;
		Cgi cgi = null;
		String fullPath = null;
		int accessLevel = ACCESS_FILE_NOT_FOUND;
		boolean useSmartCommands = false;

		if (cgiName == null) {
			fullPath = null;
			accessLevel = ACCESS_FILE_NOT_FOUND;
		} else if ((cgi = (Cgi) _registeredCgis.get(cgiName)) == null) {
			fullPath = null;
			accessLevel = ACCESS_FILE_NOT_FOUND;
		} else if (!isValid(cgi, userName)) {
			fullPath = null;
			accessLevel = ACCESS_DENIED;
		} else if (cgi.useFullPath()) {
			fullPath = (cgi.getFileName());
			accessLevel = ACCESS_ALLOW;
			useSmartCommands = cgi.useSmartCommands();
		} else {
			fullPath = getFullPath(cgi.getFileName());
			useSmartCommands = cgi.useSmartCommands();
			accessLevel = ACCESS_ALLOW;
		}

		invoke = new CgiInvokation(fullPath, accessLevel, useSmartCommands);

		return invoke;
	}

	private String getFullPath(String cgiName) {
		boolean done = false;
		// Tries each ";"-separated base folder in order and returns the first base+name that
		// exists inside its base, e.g. "/a/;/b/" with "x.cgi" returns "/b/x.cgi" when only that
		// file exists.
		StringTokenizer pathElements = new StringTokenizer(_cgiPath, ";");
		String basePath = null;

		while (!done && pathElements.hasMoreTokens()) {
			String baseDir = pathElements.nextToken();
			basePath = baseDir + cgiName;

			File file = new File(basePath);

			// Names whose canonical path leads outside the base folder, such as "../x", are not
			// returned.
			if (file.exists() && isInsideDir(new File(baseDir), file))
				return basePath;
		}

		return null;
	}

	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops "/cgi" from matching "/cgi-old/x".
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void dumpInfo() {
	}

	private void initialiseConfig(Nova config) {
		String defaultPolicy = null;
		String type = null;
		Enumeration children = null;

		try {
			if (config == null || (type = config.getType()) == null)
				return;
			if (!type.equals("cgiGroup"))
				return;
			defaultPolicy = (String) config.getProperty("defaultPolicy");

			processChildren(config.getNova());
		} catch (com.velvedex.ncoweb.nova.NoSuchItemException NSIE) {
			Utility.printStackTrace(NSIE);
		}

		// Runs even after a NoSuchItemException, so a policy read before the failure still takes
		// effect.
		setDefaultPolicy(defaultPolicy);
	}

	/**
	*	Sets up the Windows CGI shell and captures the environment variables.
	*/
	private void platformCheck() {
		// The windows.cgi.shell system property wins and skips the Windows probe completely.
		String override = System.getProperty("windows.cgi.shell");

		if (override != null) {
			_nt_cgi_shell = override;
			LogFile.println("Setting NT CGI Shell to " + _nt_cgi_shell);
		} else if (System.getProperty("os.name").indexOf("Windows") != -1) {
			Process proc = null;
			int val = -1;
			Runtime rt = Runtime.getRuntime();

			try {
				// Runs "cmd /c set" and keeps each output line as an environment entry.
				proc = rt.exec("cmd /c set");
				InputStreamReader ir = new InputStreamReader(proc.getInputStream());
				BufferedReader bufR = new BufferedReader(ir);
				String s;
				ArrayList arrayList = new ArrayList();

				while ((s = bufR.readLine()) != null) {
					arrayList.add(s);
				}
				enviromentVariables = new String[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					enviromentVariables[i] = (String) arrayList.get(i);
				}

				// exitValue throws IllegalThreadStateException if the process has not finished;
				// that case destroys it and counts it as success.
				val = proc.exitValue();
			} catch (IllegalThreadStateException itse) {
				if (proc != null) {
					proc.destroy();
					val = 0;
				} else
					val = -1;
			} catch (Exception e) {
				val = -1;
			}

			// Only an exit value of 0 installs the default shell; otherwise commands run
			// unwrapped.
			if (val == 0) {
				LogFile.println("Windows CGI Shell \"cmd /c set\" installed successfully");
				_nt_cgi_shell = WINDOWS_CGI_SHELL;
			} else {
				LogFile.println("Failed to install Windows CGI Shell \"cmd /c set\"");
				_nt_cgi_shell = null;
			}
		}
	}

	public static synchronized CGIManager getInstance() {
		return _instance;
	}

	public void initializeDefaultTranslator() {
		// Builds a locale from the English and UK constants and loads the "cgimanager" strings
		// used in the error messages.
		Locale locale = new Locale(Locale.ENGLISH.toString(), Locale.UK.toString());
		translator = tranFactory.getTranslator(locale,
											   "cgimanager");
	}

	/**
	 * Replaces the translator that init installed; later error messages use it.
	 */
	public void setTranslator(NCWTranslator translator) {
		this.translator = translator;
	}
}
