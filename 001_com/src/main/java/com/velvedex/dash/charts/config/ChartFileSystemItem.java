package com.velvedex.dash.charts.config;

import java.io.File;

/**
 * Represents a file located by a Chart Definition located in the file system
 * Mainly useful to keep track of when a file changes.
 */
public class ChartFileSystemItem
{
/**
 * Held as a double but always filled from a long millisecond time, so the comparison in
 * fileHasChanged stays exact.
 */
double _timeStamp;
String _fileName;
String _dirPath;


public ChartFileSystemItem()
{
}


public void init()
{
	setTimeStamp(getCurrentTimeStamp());
}


public String getDirPath()
{
	return _dirPath;
}


public void setDirPath(String dirPath)
{
	this._dirPath = dirPath;
}


public String getChartFileLocation()
{
	return getDirPath() + getFileName();
}


public String getFileName()
{
	return _fileName;
}


public void setFileName(String fileName)
{
	this._fileName = fileName;
}


public double getTimeStamp()
{
	return _timeStamp;
}


public void setTimeStamp(double timeStamp)
{
	this._timeStamp = timeStamp;
}


/**
 * File has changed if the current timestamp is not equal to previously stored
 * timestamp
 */
boolean fileHasChanged()
{
	// Any difference counts, including the file becoming empty or missing (timestamp -1).
	return getTimeStamp() != getCurrentTimeStamp();
}


public void update()
{
	setTimeStamp(getCurrentTimeStamp());
}


/**
 * Errors are silently ignored and give -1, the same value as a missing or empty file.
 */
public long getCurrentTimeStamp()
{
	long currentTimeStamp = -1;
	File file = null;
	long size = 0;

	try
	{
		file = new File(getChartFileLocation() );
		size = file.length();
		if (size == 0)
			currentTimeStamp = -1;
		else
			currentTimeStamp = file.lastModified();
	}
	catch (Throwable Th)
	{
	}

	return currentTimeStamp;
}


} // end class
