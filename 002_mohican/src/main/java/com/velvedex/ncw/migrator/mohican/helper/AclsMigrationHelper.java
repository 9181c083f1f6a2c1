package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class contains methods that will both assist in the extraction
 * of Webtop users in the acls directory and in the generation of
 * grouptask Ant Build Script tasks.
 */
public class AclsMigrationHelper {

   /**
    * Resolved against old_webtop_home, e.g. "/opt/webtop" gives "/opt/webtop/config/acls".
    */
   private final static String OLD_ACLS = "config/acls";
   private final static String CLASSNAME = "AclsMigrationHelper";

   private Map _migrationData;
   private SimpleLogger _logger;

   private String _oldWebtopHome;

   public AclsMigrationHelper(Map migrationData) {
      _migrationData = migrationData;
      _logger = SimpleLogger.getInstance();

      _oldWebtopHome = (String)
            _migrationData.get("old_webtop_home");
      // Assertions only run when enabled with -ea.
      assert _oldWebtopHome != null : "Null _oldWebtopHome";
   }

	/**
	 * Main method used to initiate the generate of the grouptask ant tasks.
    *
    * Read the acls groups/users files.
	 * Populate the appropriate properties map with the group names and create
	 * the tasks using the GroupTaskBuilder and TaskDirector classes.
    *
    * @throws IOException if the acls groups directory cannot be found in
    * the old Webtop installation. Reading and processing of the old acls
    * files cannot proceed.
	 */
	public TaskElement[] generateGroupTasks() throws IOException {
      _logger.log(2, CLASSNAME,
			"Generating grouptask tasks...");

      // Throws IOException when the directory is missing or holds no group files, so no tasks are
      // generated in that case.
      File[] aclFiles = getAclFiles();

      List groupTaskList = new ArrayList();

      // A single builder and director serve every group file in the loop below.
      TaskBuilder groupBuilder = new GroupTaskBuilder();
      TaskDirector director = new TaskDirector();

      // The map is filled once and shared by all iterations. Only GROUPNAME changes per file, so
      // every other property is identical for each group task.
      Map groupPropsMap = prefillGroupData();
      for (int i = 0; i < aclFiles.length; i++) {
         // Names ending in ".bak" were already filtered out by getAclFiles.
         String acl = aclFiles[i].getName();

         //Making assumption that the groupname is the same as the filename.
         //If the file name does not match the groupname, this will fail.
         groupPropsMap.put(GroupTaskBuilder.GROUPNAME, acl);
         TaskElement task = director.createTask(groupBuilder, groupPropsMap, null);
         groupTaskList.add(task);
      }

      _logger.log(2, CLASSNAME,
			"grouptask tasks generation completed.");

      // Task order follows File.listFiles, whose ordering is not specified.
      return (TaskElement[]) groupTaskList.toArray(
			new TaskElement[groupTaskList.size()]);
	}

	/**
	 * This method will look through the ACLs directory and extract users that
	 * are indicated in them. The extracted users will be returned as a map
	 * where each key is a username and the value is the collection of
	 * ACL(s) that the user belongs to.
	 */
	public Map extractUsersFromAcls() throws IOException {
      _logger.log(2, CLASSNAME,
			"Extracting users from groups...");

		Map usersAclsMap = new HashMap();
      File[] aclFiles = getAclFiles();

		for (int i = 0; i < aclFiles.length; i++) {
         extractUsersFromAclFile(aclFiles[i], usersAclsMap);
		}

      _logger.log(2, CLASSNAME,
			"Users extraction completed.");

      return usersAclsMap;
	}

   /**
    * This method reads the contents of the specified acl file and extract
    * the usernames indicated in them. Each username is added as a key in
    * the <code>usersAclsMap</code>. The value for each key will be a set
    * containing all the ACLs that the user is in.
    */
   private void extractUsersFromAclFile(File aclFile, Map usersAclsMap)
         throws IOException {

      String acl = aclFile.getName();
      BufferedReader aclFileReader = null;
      try {
         aclFileReader = new BufferedReader(new FileReader(aclFile));
         String firstLine = aclFileReader.readLine();
         // The first line must equal the file name exactly. An empty file or a mismatched header
         // skips the file with a warning instead of throwing, so it contributes no users.
         if (firstLine == null || !firstLine.equals(acl)) {
            //Incorrect format in the ACL file.
            _logger.log(1, CLASSNAME,
                  "Group file format is incorrect. Ignoring file: " + aclFile);

            // Returning inside the try still runs the finally block, which closes the reader.
            return;
         }

         String username = null;
         while ((username = aclFileReader.readLine()) != null) {
            username = username.trim();
            if (!"".equals(username)) {
               Collection acls = (Collection) usersAclsMap.get(username);
               if (acls == null) {
                  // A HashSet records an ACL once per user, even if the user is listed several
                  // times in the same file.
                  acls = new HashSet();
                  usersAclsMap.put(username, acls);
               }
               acls.add(acl);
            }
         }
      }
      finally {
         // The reader is null only when opening the file failed, in which case there is nothing to
         // close.
         if (aclFileReader != null) {
            aclFileReader.close();
         }
      }
   }


   /**
    * Return the groups files.
    *
    * @throws IOException if the acls groups directory cannot be found in
    * the old Webtop installation, or if it contains no group files. Reading
    * and processing of the old acls files cannot proceed.
    */
   private File[] getAclFiles() throws IOException {

      File oldAclsDir = new File(_oldWebtopHome, OLD_ACLS);

      if (!oldAclsDir.exists() || !oldAclsDir.isDirectory()) {
         throw new IOException("Groups directory cannot be found: " +
               oldAclsDir);
      }

      // Only names ending in ".bak" are excluded; every other entry in the directory counts as a
      // group file.
      File[] aclFiles = oldAclsDir.listFiles(new FilenameFilter() {
         public boolean accept(File dir, String name) {
            //Filter out all .bak files
            if (name.endsWith(".bak")) {
               return false;
            }
            return true;
         }
      });

      // listFiles returns null on an I/O error. Both null and empty lead to IOException, so
      // callers never receive an empty array.
      if (aclFiles == null || aclFiles.length <= 0) {
         throw new IOException("Unable to find group files");
      }

      return aclFiles;
   }

	/**
	 * This method prefills some of the properties required for TmasAntTask and
	 * GroupTask.
    *
    * These includes:
    * 1. Setting variables for authentication properties. This is to allow
    * the migrator client to set the properties from the commandline input.
    * 2. Indicating the task should be verbose.
    * 3. Indicating that it is a "creation" task.
    * 4. Setting the group(s) to be active
    *
    * The only property that is NOT set here is the "groupname" since this
    * has to be set individually for each group.
	 */
	private Map prefillGroupData() {
		Map groupPropsMap = new HashMap();
		// These are Ant property references, left unexpanded here so Ant substitutes the values
		// supplied at run time.
		groupPropsMap.put(GroupTaskBuilder.PROP_USERNAME, "${username}");
		groupPropsMap.put(GroupTaskBuilder.PROP_PASSWORD, "${password}");
		groupPropsMap.put(GroupTaskBuilder.PROP_SERVER, "${server}");
		groupPropsMap.put(GroupTaskBuilder.VERBOSE, "true");
		// Every generated grouptask creates its group.
		groupPropsMap.put(GroupTaskBuilder.ACTION,
				GroupTaskBuilder.ACTION_CREATE_VALUE);
		groupPropsMap.put(GroupTaskBuilder.ACTIVE, "true");

		return groupPropsMap;
	}

}
