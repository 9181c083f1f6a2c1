package com.velvedex.wave.servlets;

import java.io.File;

/**
 * A file of a CGI folder, as listed by CGIManager.getFiles.
 */
public class CgiFile
{
	protected File _file = null;
	protected boolean _absolute = false;
	protected String[] _dirPath = null;

	/**
	 * getName reads the file without a null check, so a file is required. absolute starts false
	 * and dirPath starts null.
	 */
	public CgiFile(File file)
	{
		_file = file;
	}

	public String getName()
	{
		return _file.getName();
	}

	public void setAbsolute(boolean absolute)
	{
		_absolute = absolute;
	}

	public void setDirPath(String[] dirPath)
	{
		_dirPath = dirPath;
	}
}
