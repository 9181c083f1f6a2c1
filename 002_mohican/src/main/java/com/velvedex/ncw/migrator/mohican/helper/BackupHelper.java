package com.velvedex.ncw.migrator.mohican.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Class that contains methods to backup and restore files.
 */
public class BackupHelper {

   private Map _migrationData;
   private FileTasksHelper _fileHelper;

   /**
    * The base installation directory (nchome).
    */
   private File _nchome;


   /**
    * migratorData must contain "nchome"; all backup paths are built relative to it.
    */
   public BackupHelper(Map migratorData) {
      _migrationData = migratorData;
      _fileHelper = new FileTasksHelper();

      //Initialise _nchome
      String nchome = (String) _migrationData.get("nchome");
      assert nchome != null : "Null nchome";
      _nchome = new File(nchome);
   }

   /**
    * Backup the specified file and delete it if deleteOriginal is true.
    * The backup directory structure is deducted and created from the
    * originalfile name and path and the backup directory indicated in the
    * migrator properties file.
    *
    * The new file reference to the backup file is returned.
    */
   public File backupFile(String moduleName, File originalFile,
         boolean deleteOriginal)
         throws IOException {

      //Error checking
      if (!originalFile.isFile()) {
         // Directories are rejected here; use backupDir for those.
         throw new IOException("Not a file: " + originalFile);
      }

      //Backup file
      File backupFile = createBackupFileObj(moduleName, originalFile);
      // The copy happens before the delete, so the original is removed only after copyFile has
      // returned without throwing.
      _fileHelper.copyFile(originalFile, backupFile);

      //Delete original
      if (deleteOriginal && !originalFile.delete()) {
         throw new IOException("Cannot delete file: " + originalFile);
      }

      return backupFile;
   }

   /**
    * This method will backup the specified original directory.
    */
   public File backupDir(String moduleName, File originalDir,
         boolean deleteOriginal)
         throws IOException {

      //Error checking
      if (!originalDir.isDirectory()) {
         throw new IOException("Not a directory: " + originalDir);
      }

      // The backup path mirrors the original's path below nchome, placed under
      // backup_dir/moduleName.
      File backupDir = createBackupFileObj(moduleName, originalDir);
      File[] childFiles = originalDir.listFiles();
      // An empty directory is created explicitly. Otherwise it would not appear in the backup,
      // because only file copies create directories there.
      if (childFiles.length <= 0) {
         //Empty directory - need to create it.
         boolean success = backupDir.mkdirs();
         if (!success && !backupDir.isDirectory()) {
            throw new IOException("Unable to create directory: " + backupDir);
         }
      }
      else {
         //Backup all the child files and directories.
         for (int i = 0; i < childFiles.length; i++) {
            if (childFiles[i].isFile()) {
               // Each child computes its own backup path, so the nested structure is reproduced.
               backupFile(moduleName, childFiles[i], deleteOriginal);
            }
            else {
               backupDir(moduleName, childFiles[i], deleteOriginal);
            }
         }
      }

      // When deleteOriginal is set, the children were already deleted one by one. This removes the
      // remaining directory tree.
      if (deleteOriginal) {
         _fileHelper.deleteDir(originalDir);
      }

      return backupDir;
   }

   /**
    * This method will restore the specified original file.
    */
   public void restoreFile(String moduleName, File originalFile)
         throws IOException {

      File backupFile = createBackupFileObj(moduleName, originalFile);
      // The restore copies over the original and replaces its current contents.
      if (!backupFile.exists()) {
         throw new IOException("Unable to find " + backupFile);
      }

      _fileHelper.copyFile(backupFile, originalFile);
   }

   /**
    * This method will restore the specified original directory.
    */
   public void restoreDir(String moduleName, File originalDir)
         throws IOException {

      // Both the backup and the original directory must exist, since deleteDir below throws when
      // originalDir is missing.
      File backupDir = createBackupFileObj(moduleName, originalDir);
      if (!backupDir.exists()) {
         throw new IOException("Unable to find " + backupDir);
      }

      //Delete the original directory so that it can be restore using
      //the copyDir method.
      _fileHelper.deleteDir(originalDir);

      _fileHelper.copyDir(backupDir, originalDir);
   }

   /**
    * This method will restore all the files in the specified directory.
    * Files that have been backed up overwrite those of the same name in the
    * original directory; backed up files that are not in the original
    * directory are added. Other files in the original directory are left
    * untouched.
    */
   public void restoreDirFiles(String moduleName, File originalDir)
         throws IOException {

      File backupDir = createBackupFileObj(moduleName, originalDir);
      if (!backupDir.exists()) {
         throw new IOException("Unable to find " + backupDir);
      }

      //Retrieve files only.
      File[] backupFiles = backupDir.listFiles(new FileFilter() {
         // Only top-level files are restored; subdirectories in the backup are ignored.
         public boolean accept(File pathname) {
            return pathname.isFile();
         }
      });

      //Restore the files
      for (int i = 0; i < backupFiles.length; i++) {
         String backupFilename = backupFiles[i].getName();
         // Each file is restored by name directly into originalDir, replacing a same-named file
         // there.
         File restoredFile = new File(originalDir, backupFilename);
         _fileHelper.copyFile(backupFiles[i], restoredFile);
      }
   }

	/**
	 * This method will create a File object that will indicate the backup
	 * location of the given File object.
	 * This method does not actually create the backup file. A file will
	 * only be created when it is copied to the location.
	 */
	public File createBackupFileObj(String moduleName, File file) {
		//Create a backup file object.
		File backupFile = new File(getBackupDir(moduleName),
				removeBasePath(file, _nchome));

		return backupFile;
	}

	/**
	 * This method will return the backup directory File object.
	 */
	public File getBackupDir(String moduleName) {
		String relBackupDir = (String)
            _migrationData.get("backup_dir");
		// backup_dir is interpreted relative to nchome.
		assert relBackupDir != null : "Null relBackupDir";

      // e.g. nchome "/opt/nc", backup_dir "bak" and module "m1" give "/opt/nc/bak/m1".
      return new File(new File(_nchome, relBackupDir),
            moduleName);
	}

	/**
	 * This method will take an absolute path (whether to a file or a directory)
	 * and strip away the base path to return a modified file path.
	 */
	public String removeBasePath(File file, File basePath) {
		// Assumes the file's path starts with basePath's path plus one separator; the prefix is
		// not checked. e.g. "/opt/nc/etc/a.conf" with base "/opt/nc" gives "etc/a.conf".
		String modifiedFilePath = file.getPath().substring(((basePath.getPath()).length() + 1));
		return modifiedFilePath;
	}

   /**
    * This method will save the supplied filenames to a text file based on the
    * name specified in relDestFilename, one name per line. The text file will
    * be stored in the backup directory of each module.
    *
    * relDestFilename is relative to the backup directory path for a given
    * module.
    */
   public void saveFilenames(String moduleName, Collection names,
         String relDestFilename) throws IOException {

      File destFile = new File(getBackupDir(moduleName), relDestFilename);

      //Create parent directory paths for the destination file if they
      //have not been created.
      File parentDest = destFile.getParentFile();
      // parentDest is never null here, because destFile always has the backup directory as an
      // ancestor.
      if (!parentDest.exists() && !parentDest.mkdirs()) {
         throw new IOException("Cannot create directory: " + parentDest);
      }

      BufferedWriter writer = null;

      try {
         // FileWriter replaces any existing file and writes in the platform default charset.
         writer = new BufferedWriter(new FileWriter(destFile));
         Iterator dirsIt = names.iterator();
         while (dirsIt.hasNext()) {
            // Every element must be a String. Lines are written in the collection's iteration
            // order.
            writer.write((String) dirsIt.next());
            writer.newLine();
         }
      }
      finally {
         if (writer != null) {
            //Only the writer has to be closed as it will in turn close the FileWriter
            writer.close();
         }
      }
   }

   /**
    * Retrieve the contents of the text file in the relSavedFilename under the
    * moduleName backup directory.
    *
    * The saved filenames will be returned, trimmed and without blank lines.
    */
   public Collection getFilenames(String moduleName, String relSavedFilename)
         throws IOException {

      File savedFile = new File(getBackupDir(moduleName), relSavedFilename);
      if (!savedFile.exists()) {
         throw new IOException("Cannot find file: " + savedFile);
      }

      // A HashSet collapses duplicate names and does not keep the file's line order.
      Collection savedNames = new HashSet();

      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader(savedFile));
         String name = null;
         while ((name = reader.readLine()) != null) {
            name = name.trim();
            if ("".equals(name)) {
               continue;
            }

            savedNames.add(name);
         }
      }
      finally {
         if (reader != null) {
            reader.close();
         }
      }

      return savedNames;
   }

}
