package com.velvedex.wave.filemanager;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 *
 * A class to perform file manipulation functions in the server.
 * Get instance of FileManager and addHandler to AutoAdminXMLRPCServer
 *
 */

public class FileManager
{
	/**
	 * Every path is built by plain concatenation of rootdir and the caller's dirName, with no
	 * separator added between them, so one of the two values must supply it.
	 */
	private String rootdir = null;

	private static final String FILE_NAME = "fileName";
	private static final String DIR_NAME = "dirName";
	private static final String TO_DIR = "toDir";
	private static final String FROM_DIR = "fromDir";
	private static final String FILE_CONTENT = "fileContent";

	private FileManager()
	{
		init();
	}

	/**
	 * Created eagerly when the class loads; the constructor registers the handler, so the "file"
	 * handler is added exactly once.
	 */
	private static FileManager _instance = new FileManager();

	public static FileManager getInstance()
	{
		return(_instance);
	}


	/**
	 * Register this object as the "file" handler of the
	 * AutoAdminXMLRPCServer and initialize the root from the 'file.base'
	 * property of the webtopProps.
	 */
	private void init()
	{
		AutoAdminXMLRPCServer _xmlrpc =
			AutoAdminXMLRPCServer.getInstance();

		_xmlrpc.addHandler("file", this);

		rootdir = WebtopProps.getInstance().getFileProperty("file.base");
	}

	/**
	 * Create the files in the rootdir/dir
	 *
	 * @param filedata A vector of each file data.
	 */
	public String createOrReplaceFile(Vector filedata)
	{
		// Each element of filedata is a Vector of [dirName, fileName, byte[] content]. Failures
		// are collected per entry and the loop goes on, so one bad entry does not stop the rest.
		String dirName = null;
		String fileName = null;
		byte[] content = null;
		int idx = 0;
		StringBuffer sb = new StringBuffer();

		for(int i=0; i < filedata.size(); i++)
		{
			Vector data = (Vector)filedata.get(i);
			try
			{
				dirName = (String)data.get(0);
				fileName = (String)data.get(1);
				// Only the part after the last backslash is kept, or, if there is none, the part
				// after the last slash: "C:\tmp\a.txt" and "x/y/a.txt" both become "a.txt".
				// Because the backslash is checked first, a slash after it stays in the name.
				idx = fileName.lastIndexOf("\\");
				if(idx != -1)
					fileName = fileName.substring(idx+1);
				else
				{
					idx = fileName.lastIndexOf("/");
					if(idx != -1)
						fileName = fileName.substring(idx+1);
				}
				content = (byte[])(byte[])data.get(2);
				// Backup the file first for restore.
				String oldFileName = rootdir + dirName +
											File.separator + fileName;
				// The containment check comes before the backup, so a name resolving outside
				// rootdir never renames anything.
				if(!isWithin(rootdir, oldFileName))
					throw new IOException(dirName + File.separator +
									fileName + " is outside the file base");
				// An existing file is moved to "<name>.bak" first, so restoreFile can move it back
				// if the write fails.
				if(new File(oldFileName).exists())
					backupFile(fileName, dirName);

				Utility.addFile(fileName, rootdir, dirName, content);
			}
			catch(IOException ae)
			{
				sb.append("\nCannot add file " + fileName + " - " +
									ae.getMessage());
				// Runs on every IOException, including the outside-base one. restoreFile then
				// refuses the same path, and a missing .bak only makes renameTo return false.
				restoreFile(fileName, dirName);
			}
		}

		// An empty string means every entry succeeded. Otherwise the result is "Error" followed by
		// one newline-prefixed line per failure.
		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	public void backupFile(String fileName, String dirName)
	{
		// Outside paths return silently. The renameTo result is not checked, so a failed backup is
		// not reported.
		String filePath = rootdir + dirName + File.separator + fileName;
		if(!isWithin(rootdir, filePath))
			return;
		File f1 = new File(filePath);
		File f2 = new File(filePath + ".bak");
		f1.renameTo(f2);
	}

	public void restoreFile(String fileName, String dirName)
	{
		String filePath = rootdir + dirName + File.separator + fileName;
		if(!isWithin(rootdir, filePath))
			return;
		File f1 = new File(filePath);
		File f2 = new File(filePath + ".bak");
		f2.renameTo(f1);

	}

	/**
	 * Create the files in the rootdir/dir
	 *
	 * @param filedata A vector of each file data.
	 */
	public String addFile(Vector filedata)
	{
		// Same entry layout and error format as createOrReplaceFile, but nothing is backed up or
		// restored.
		Nova nova = null;
		WAVEDataParser _wdp = null;
		Vector data = new Vector();
		String dirName = null;
		String fileName = null;
		byte[] content = null;
		int idx = 0;
		StringBuffer sb = new StringBuffer();

		for(int i=0; i < filedata.size(); i++)
		{
			data = (Vector)filedata.get(i);
			try
			{
				dirName = (String)data.get(0);
				fileName = (String)data.get(1);
				idx = fileName.lastIndexOf("\\");
				if(idx != -1)
					fileName = fileName.substring(idx+1);
				else
				{
					idx = fileName.lastIndexOf("/");
					if(idx != -1)
						fileName = fileName.substring(idx+1);
				}
				content = (byte[])(byte[])data.get(2);
				if(!isWithin(rootdir, rootdir + dirName +
									File.separator + fileName))
					throw new IOException(dirName + File.separator +
									fileName + " is outside the file base");
				Utility.addFile(fileName, rootdir, dirName, content);
			}
			catch(IOException ae)
			{
				sb.append("\nCannot add file " + fileName + " - " +
						ae.getMessage());
			}
		}

		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	/**
	 * Add a directory under rootdir
	 *
	 * @param dirdata The string representation of the Nova containing
	 * dir name.
	 */
	public String addDir(Vector dirdata)
	{
		Nova nova = null;
		WAVEDataParser _wdp = null;
		String data = null;
		String dirName = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			_wdp = new WAVEDataParser();

			// IOException is caught per entry, but a parse error or a missing dirName property
			// leaves the loop, so later entries are not processed.
			for(int i=0; i<dirdata.size(); i++)
			{
				data = (String)dirdata.get(i);
				try
				{
					nova = _wdp.parseString(data);
					dirName = (String)nova.getProperty(DIR_NAME);
					// No separator is appended here because the target is the directory itself.
					if(!isWithin(rootdir, rootdir + dirName))
						throw new IOException(dirName +
									" is outside the file base");
					Utility.addDir(rootdir, dirName);
				}
				catch(IOException ae)
				{
					sb.append("\nCannot add dir " + dirName + " " + ae.getMessage());
				}
			}
		}
		catch(NoSuchItemException ne)
		{
			sb.append("\nCannot add dir " + dirName + " " + ne.getMessage());
		}
		catch(ParseException pe)
		{
			sb.append("\nCannot add dir " + dirName + " " + pe.getMessage());
		}

		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	/**
	 * Remove a directory under rootdir
	 *
	 * @param dirdata The string representation of the Nova containing
	 * dir name.
	 */
	public String removeDir(Vector dirdata)
	{
		Nova nova = null;
		WAVEDataParser _wdp = null;
		String data = null;
		String dirName = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			_wdp = new WAVEDataParser();

			// Same rules as addDir: a parse or property error ends the loop, while removeDir
			// failures are reported per entry.
			for(int i=0; i<dirdata.size(); i++)
			{
				data = (String)dirdata.get(i);
				try
				{
					nova = _wdp.parseString(data);
					dirName = (String)nova.getProperty("dirName");
					removeDir(rootdir, dirName);
				}
				catch(IOException ae)
				{
					sb.append("\nCannot remove dir " + dirName + " - " +
									ae.getMessage());
				}
			}
		}
		catch(NoSuchItemException ne)
		{
			sb.append("\nCannot remove dir " + dirName + " - "  +
							ne.getMessage());
		}
		catch(ParseException pe)
		{
			sb.append("\nCannot remove dir " + dirName + " - " +
							pe.getMessage());
		}

		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	/**
	 * Remove a directory recursively.
	 * @param dirdata The string representation of the Nova containing
	 * dir name.
	 */
	public String recurseRemove(Vector dirdata)
	{
		Nova nova = null;
		WAVEDataParser _wdp = null;
		String data = null;
		String dirName = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			_wdp = new WAVEDataParser();
			for(int i=0; i<dirdata.size(); i++)
			{
				data = (String)dirdata.get(i);
				try
				{
					nova = _wdp.parseString(data);
					dirName = (String)nova.getProperty("dirName");
					// The root itself must be refused here because isWithin accepts it (its
					// canonical path plus separator equals the base). Comparing canonical paths
					// also catches forms such as "/." or "/x/..".
					if(new File(rootdir + dirName).getCanonicalPath().equals(
									new File(rootdir).getCanonicalPath()))
						throw new IOException(dirName + " is the file base itself");
					recurseRemove(rootdir, dirName);
				}
				catch(IOException ae)
				{
					sb.append("\nCannot recursively remove dir " +
								dirName + " - " + ae.getMessage());
				}
			}
		}
		catch(NoSuchItemException ne)
		{
			sb.append("\nCannot recursively remove dir " + dirName + " - " +
					ne.getMessage());
		}
		catch(ParseException pe)
		{
			sb.append("\nCannot recursively remove dir " +
							dirName + " - " + pe.getMessage());
		}

		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	/**
	 * Remove the directory
	 *
	 * Throws an IOException if removing a non-existent directory, or
	 * a non-empty directory.
	 *
	 * @param root The root directory of all apps
	 * @param olddir The dir name to remove
	 */
	public void removeDir(String root, String olddir)
		throws IOException
	{
		LogFile.println("Removing dir " + olddir);
		// Removes only an empty directory; a non-empty one is an error pointing the caller to
		// recurseRemove.
		if(!isWithin(root, root + olddir))
			throw new IOException(olddir + " is outside the file base");
		File dir = new File(root + olddir + File.separator);

		if(! dir.isDirectory())
		{
			LogFile.println(olddir + " does not exist.");
			throw new IOException(olddir + " does not exist.");
		}

		String[] filelist = Utility.sortStringArray(dir.list());

		if(filelist.length == 0)
		{
			if(!dir.delete())
				throw new IOException(olddir + " is not removable");
		}
		else
		{
			String err = "Directory is not empty.";
			err += "\nPlease delete before removing the directory, " +
									"or using file.recurseRemove(Dangerous).";
			LogFile.println(olddir + " not empty.");
			throw new IOException(err);
		}
	}

	/**
	 * Remove the directory and all files within that directory.
	 *
	 * @param root The root directory of all apps
	 * @param dir The dir name to remove
	 */
	public void recurseRemove(String root, String dir)
		throws IOException
	{
		LogFile.println("Recursive remove directory " + dir);
		// Depth-first: files are deleted, subdirectories recursed into, then the directory itself
		// is deleted. The first failure throws and leaves already deleted entries gone.
		if(!isWithin(root, root + dir))
			throw new IOException(dir + " is outside the file base");
		String dirname = root + dir + File.separator;

		File directory = new File(dirname);

		if(! directory.isDirectory())
		{
			LogFile.println(dir + " does not exist");
			throw new IOException(dir + " does not exist");
		}

		String[] filelist = Utility.sortStringArray(directory.list());
		// With a null listing nothing is deleted and only a log line is written; no exception is
		// thrown.
		if(filelist != null)
		{
			File delfile = null;
			for(int n=0; n < filelist.length; n++)
			{
				delfile = new File(dirname + filelist[n]);

				if(delfile.isFile())
				{
					if(delfile.delete())
						LogFile.println(filelist[n] + " in " + dir +
									"deleted.");
					else
					{
						LogFile.println("Cannot delete file" + filelist[n] +
									" in " + dir + ".");
						throw new IOException("Cannot delete file" +
									filelist[n] + " in " + dir + ".");
					}
				}
				// If subdirectory
				else
				{
					if(delfile.isDirectory())
					{
						// The child is passed relative to root, so every level repeats the
						// isWithin check.
						recurseRemove(root, dir +
									File.separator + filelist[n]);
					}
					else
					{
						// An entry that is neither a plain file nor a directory aborts the whole
						// removal.
						LogFile.println("Cannot recursive remove directory " +
									dir + ".");
						throw new IOException(dir +
									"is not recursively removable.");
					}
				}
			}

			if(!directory.delete())
			{
				LogFile.println("Cannot remove directory " + dir + ".");
				throw new IOException(dir + "is not recursively removable.");
			}

		}
		else
			LogFile.println("Cannot remove directory " + dir +
					" - I/O error occurs.");
	}


	/**
	 * Delete the files from the specified dir
	 *
	 * @param filedata The string representations of the Novas containing
	 * file name and from dir.
	 */
	public String deleteFile(Vector filedata)
	{
		Nova nova = null;
		WAVEDataParser _wdp = null;
		String data = null;
		String dirName = null;
		String fileName = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			_wdp = new WAVEDataParser();

			// Each entry is a Nova string with "fileName" and "fromDir". As in addDir, a parse or
			// property error ends the loop.
			for(int i=0; i<filedata.size(); i++)
			{
				data = (String)filedata.get(i);
				try
				{
					nova = _wdp.parseString(data);
					fileName = (String)nova.getProperty("fileName");
					dirName = (String)nova.getProperty("fromDir");
					deleteFile(fileName, rootdir, dirName);
				}
				catch(IOException ae)
				{
					sb.append("\nCannot delete file " + fileName +
						" from " + dirName + " " + ae.getMessage());
				}
			}
		}
		catch(NoSuchItemException ne)
		{
			sb.append("\nCannot delete file " + fileName +
					" from " + dirName + " " + ne.getMessage());
		}
		catch(ParseException pe)
		{
			sb.append("\nCannot delete file " + fileName +
					" from " + dirName + " " + pe.getMessage());
		}

		if(sb.length() != 0)
		{
			LogFile.println("WAAPI: " + sb.toString());
			sb.insert(0, "Error");
		}
		return(sb.toString());
	}

	/**
	 * Delete a file from the specified directory.
	 *
	 * Throws an IOException if the file cannot be deleted.
	 *
	 * @param oldfile The file name to be deleted
	 * @param root The root directory of all apps
	 * @param fromDir The directory to delete the file from
	 */
	public void deleteFile(String oldfile, String root, String fromDir)
		throws IOException
	{
		LogFile.println("Deleting file " + oldfile + " from " + fromDir);
		// The file name is part of the checked path, so ".." segments in the name are caught as
		// well as in the dir.
		if(!isWithin(root, root + fromDir + File.separator + oldfile))
			throw new IOException(oldfile + " in " + fromDir +
				" is outside the file base");
		File f =
			new File(root + fromDir + File.separator + oldfile);
		if(!f.delete())
		{
			LogFile.println(oldfile + " in " + fromDir +
				" cannot be deleted");
			throw new IOException("");
		}
	}

	/**
	 * Check that a path lies inside the given root directory.
	 */
	private static boolean isWithin(String root, String path)
	{
		try
		{
			// Canonical paths resolve ".", ".." and symbolic links, so "/base/../etc" is compared
			// as "/etc". A failure to resolve counts as outside.
			String base = new File(root).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if(!base.endsWith(File.separator))
				base += File.separator;
			// Appending the separator to both sides keeps "/srv/app" from matching "/srv/apple/x",
			// while the root itself still matches.
			return (target + File.separator).startsWith(base);
		}
		catch(IOException ioe)
		{
			return false;
		}
	}
}
