package com.velvedex.ncw.migrator.mohican.helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Helper class containing methods to perform various file operations.
 */
public class FileTasksHelper {

   /**
    * Return a sorted list of filenames under the baseDir. This method will
    * recursively return all the files under the baseDir. Directories will be
    * ignored unless they are empty and inclEmptyDirs is true.
    * If no files are found, an empty array will be returned.
    *
    * <i>Note: Calling this method for <b>very</b> large directories can be time
    * consuming.</i>
    *
    * @param baseDir The directory to be searched for files. Cannot be null.
    * @param inclEmptyDirs boolean that specifies whether to return empty
    * directories or not.
    * @param ignored The list of file paths that are to be ignored.
    * @return String[] file paths list.
    */
   public String[] getFilenames(File baseDir, boolean inclEmptyDirs,
         final Collection ignored) {
      // ignored must not be null, because the filter below calls contains on it for every entry.
      if (!baseDir.exists()) {
         throw new IllegalArgumentException(
               "Directory does not exist: " + baseDir);
      }

      List fileList = new ArrayList();
      FileFilter fileFilter = new FileFilter() {
         public boolean accept(File pathname) {
            // Entries are matched against File.getPath() as built from baseDir, so ignored paths
            // must use the same form, absolute or relative.
            if (ignored.contains(pathname.getPath())) {
               return false;
            }

            return true;
         }
      };
      listAllFiles(baseDir, fileList, inclEmptyDirs, fileFilter);

      String[] finalList = (String[]) fileList.toArray(
            new String[fileList.size()]);
      // Paths are sorted in String natural order, which is case-sensitive.
      Arrays.sort(finalList);

      return finalList;
   }

   /**
    * This method is recursively called to add all the sub-directory paths
    * and filenames to the supplied fileList.
    *
    * @param baseDir Directory File object. Cannot be <code>null</code>.
    * @param fileList List of files. Cannot be <code>null</code>.
    */
   private void listAllFiles(File baseDir, List fileList,
         boolean inclEmptyDirs, FileFilter fileFilter) {

      assert(baseDir != null): "Null baseDir";
      assert(fileList != null): "Null fileList";

      //Do nothing if it's not a directory
      if (!baseDir.isDirectory()) {
         // A regular file passed as baseDir therefore yields an empty result.
         return;
      }

      File[] files = baseDir.listFiles(fileFilter);
      for (int i = 0; i < files.length; i++) {
         File file = files[i];
         // A directory counts as empty when all of its children are ignored by the filter. An
         // ignored directory is skipped along with everything below it.
         if (file.isFile() || (
               file.isDirectory()
               && file.listFiles(fileFilter).length == 0
               && inclEmptyDirs)
            ) {
            //Files and empty directories gets included.
            fileList.add(file.getPath());
         }

         //Recursive call. Always include all directories.
         listAllFiles(file, fileList, inclEmptyDirs, fileFilter);
      }
   }

   /**
    * This method performs the same function as the "cp -r" command in UNIX.
    * Copy the contents of srcDir to the destDir.
    *
    * @param srcDir source directory. Must be a directory.
    * @param destDir destination directory. The directory will be created if it
    *      does not exist.
    * @throws java.io.IOException if unable to complete the operation.
    */
   public void copyDir(File srcDir, File destDir)
         throws IOException {

      if (!srcDir.isDirectory()) {
         throw new IOException("Source directory missing or is not a directory: " +
               srcDir);
      }

      //Create destDir
      boolean success = destDir.mkdirs();
      // mkdirs returns false when the directory already exists. An existing destination is
      // accepted, and the copy merges into it.
      if (!success && !destDir.exists()) {
         throw new IOException("Failed to create destination directory: " +
               destDir);
      }

      //Copy all the files of the srcDir into the destDir
      File[] files = srcDir.listFiles();
      for (int i = 0; i < files.length; i++) {
         String destName = files[i].getName();

         if (files[i].isDirectory()) {
            copyDir(files[i], new File(destDir, destName));
         }
         else {
            // Existing destination files with the same name are overwritten.
            copyFile(files[i], new File(destDir, destName));
         }
      }
   }

   /**
    * This method copies the contents of srcFile to destFile and retains
    * the last modified date.
    *
    * The operation will fail if:
    * <ul>
    *    <li>the source file, <code>srcFile</code>, is a directory.</li>
    *    <li>the source file, <code>srcFile</code>, does not exist.</li>
    *    <li>the destination file, <code>destFile</code>, is a directory.</li>
    * </ul>
    *
    * This method can handle non-existent directories for the destFile.
    *
    * @param srcFile source file. Must be a file.
    * @param destFile destination file. Must not be a directory.
    * @throws java.io.IOException if unable to complete the operation.
    */
   public void copyFile(File srcFile, File destFile)
         throws IOException {

      //Error checking
      if (!srcFile.exists()) {
         throw new IOException("File does not exist: " + srcFile);
      }

      if (srcFile.isDirectory()) {
         throw new IOException("Source file is a directory: " + srcFile);
      }

      if (destFile.isDirectory()) {
         throw new IOException("Destination is a directory: " + destFile);
      }

      // FileUtils.copyFile creates missing parent directories of destFile and keeps the source's
      // last-modified date.
      FileUtils.copyFile(srcFile, destFile);
   }

	/**
	 * This method will return non-existent parent directories for the
	 * supplied directory path. If the path indicated by dest exists, then
	 * an empty list is returned.
    *
    * If the path represented by <code>dest</code> is an existing file, then
    * only its parent path(s) will be returned.
	 */
	public List getDirsToCreate(File dest) {

      List dirs = new ArrayList();

      //Checking if dest is a non-existent dir.
      if (dest.isDirectory() && !dest.exists()) {
         dirs.add(dest);
      }

      //Loop till all non-existent parent dirs have been retrieved.
      for(File parent = dest.getParentFile();
            parent != null;
            parent = parent.getParentFile()) {
         // The walk stops at the first existing ancestor; everything above it exists too.
         if (parent.exists()) {
            break;
         }

         dirs.add(parent);
      }

      // The list is ordered outermost first, so creating the directories in list order builds each
      // parent before its child. e.g. for "/a/b/c/f" with only "/a" present, the result is
      // ["/a/b", "/a/b/c"].
      Collections.reverse(dirs);

      return dirs;
	}

   /**
    * This method will delete the specified directory.
    */
   public void deleteDir(File directory) throws IOException {
      if(!directory.isDirectory()) {
         throw new IOException("Directory missing or is not a directory: " +
               directory);
      }

      // The directory is removed recursively, including everything it contains.
      FileUtils.deleteDirectory(directory);
   }

   /**
    * Writes the contents of the String to the specified destFile. This method
    * will create the parent directories of the destFile if they do not exist.
    * Any existing contents of destFile will be overwritten using this method.
    */
   public void writeToTextFile(File destFile, String contents)
         throws IOException {

      //Create any non-existent directories
      File parentDir = destFile.getParentFile();
      // parentDir is null for a bare file name, which resolves against the working directory and
      // needs no creation.
      if (parentDir != null
            && !parentDir.exists()
            && !parentDir.mkdirs()) {
         throw new IOException("Unable to create " + parentDir);
      }

      //Write the contents to the text file.
      Writer writer = null;

      try {
         // Existing contents are replaced, and the text is written in the platform default
         // charset.
         writer = new BufferedWriter(new FileWriter(destFile));
         writer.write(contents);
      }
      finally {
         if (writer != null) {
            //This will also close the underlying FileWriter object.
            writer.close();
         }
      }
   }

}
