/*
 * Tracks which chart definition XML files sit in the configured definitions directory and which of
 * them failed to load. The constructor records a snapshot of file names; getAddedFilesList and
 * filesHaveChanged compare a fresh listing against that snapshot, and update replaces it. Files
 * that failed are held in a map keyed by file name, each entry a ChartFileSystemItem whose
 * timestamp, taken when it was added, lets badFileChanged tell whether the file has since been
 * edited.
 */
package com.velvedex.dash.charts.config;

import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChartDefinitionDirInfo
{
protected String _directoryLocation = null;
protected List _definitionFiles = null;
/**
 * Read once when the class loads and shared by all instances; generateFileNames lists this
 * directory, while within this class _directoryLocation is used only as the directory path of
 * bad-file items.
 */
protected static final String _chartDefsDir = WebtopProps.getInstance().
		getFileProperty("charts.definitions.directory");
protected Map _badFileList = null;
public static final String FILE_EXTENSION = ".xml";


public ChartDefinitionDirInfo(String directoryLocation)
{
	setBadFileList(new HashMap( ) );
	setDirectoryLocation(directoryLocation);
	// The bad file map is created before the first listing, so the object is usable even when the
	// listing comes back empty.
	setDefinitionFiles( generateFileNames() );
}


public Map getBadFileList()
{
	return this._badFileList;
}


public void setBadFileList(Map badFileList)
{
	this._badFileList = badFileList;
}


/**
 * Adding a name that is already present replaces its entry and resets the recorded timestamp to
 * the file's current one; the item's location is dirPath plus fileName joined directly, so the
 * directory string needs a trailing separator.
 */
public void addFileToBadFileList(String fileName)
{
	ChartFileSystemItem fileSystemItem = null;

	fileSystemItem = new ChartFileSystemItem();
	fileSystemItem.setFileName(fileName);
	fileSystemItem.setDirPath(getDirectoryLocation());
	fileSystemItem.init();

	getBadFileList().put(fileName, fileSystemItem );
}


public void removeFileFromBadFileList(String fileName)
{
	try
	{
		if (getBadFileList().containsKey(fileName) )
		{
			getBadFileList().remove(fileName);
		}
	}
	catch(Throwable Th)
	{
		// Errors are logged and not rethrown, so callers carry on after a failed removal.
		BVErrorLog.printErrorMessage("Error removing file " + fileName +
		                             " from bad file list.", Th);
	}
}


/**
 * returns a list of files that have been added to the directory since the
 * definition files were last recorded (list may be zero length)
 */
public List getAddedFilesList()
{
	List addedFileList = null;
	List newFileList = null;
	List oldFileList = null;
	String fileName = null;
	Iterator iterator = null;

	// Example: recorded [a.xml, b.xml] and directory now holding a.xml and c.xml gives [c.xml];
	// removed files are not reported, and the snapshot itself is left unchanged.
	addedFileList = new ArrayList();
	newFileList = generateFileNames();
	oldFileList = getDefinitionFiles();

	iterator = newFileList.iterator();
	while (iterator.hasNext() )
	{
		fileName = (String)iterator.next();
		if (! oldFileList.contains(fileName) )
			addedFileList.add(fileName);
	} // end while loop

	return addedFileList;
}


/**
 * Returns true at the first listed name missing from the snapshot, so a directory that only lost
 * files reports false; the snapshot is not updated here.
 */
public boolean filesHaveChanged()
{
	List newFileList = null;
	List oldFiles = null;
	Iterator iterator = null;
	String fileName = null;

	newFileList = generateFileNames();
	oldFiles = getDefinitionFiles();
	iterator = newFileList.iterator();

	while (iterator.hasNext() )
	{
		fileName = (String)iterator.next();
		if (! oldFiles.contains(fileName) )
			return true;
	}

	return false;
}


public boolean badFileChanged(String fileName)
{
	// A name that was never bad-listed counts as changed, so callers will try to load it; for a
	// listed name, fileHasChanged compares the stored timestamp with the current one, which is -1
	// for a missing or empty file.
	boolean hasChanged = true;
	ChartFileSystemItem file = null;

	// check if file exists in the bad file list
	file = (ChartFileSystemItem) getBadFileList().get(fileName);
	if (file != null)
		hasChanged = file.fileHasChanged();

	return hasChanged;
}


public void update()
{
	setDefinitionFiles( generateFileNames() );
}


protected List generateFileNames()
{
	List validFileNames = null;
	String[] fileNames = null;
	File dir = null;

	// Returns bare file names rather than paths; if listing fails or the directory is missing, the
	// result is an empty list rather than null.
	validFileNames = new ArrayList();
	try
	{
		dir = new File( getChartDefinitionsDir() );
		fileNames = dir.list();
	}
	catch (Throwable Th)
	{
		BVErrorLog.printErrorMessage("Error generating file names for chart " +
				                     "definition files in directory " +
				                     getChartDefinitionsDir(), Th);
	}

	// directory missing or unreadable
	if (fileNames == null)
		return validFileNames;

	// reject files except xml files

	for (int i = 0 ; i < fileNames.length ; i++)
	{
		// String.endsWith is case-sensitive, so a file named chart.XML is skipped.
		if (fileNames[i].endsWith(FILE_EXTENSION) )
			validFileNames.add(fileNames[i]);
	}

	return validFileNames;
}


public String getChartDefinitionsDir()
{
	return _chartDefsDir;
}


protected void setDefinitionFiles(List definitionFiles)
{
	this._definitionFiles = definitionFiles;
}


public List getDefinitionFiles()
{
	return _definitionFiles;
}


public String getDirectoryLocation()
{
	return _directoryLocation;
}


protected void setDirectoryLocation(String directoryLocation)
{
	this._directoryLocation = directoryLocation;
}

} // end class
