package com.velvedex.wave.servlets;

/**
 * The answer of CGIManager.allow: the access code (CGIManager.ACCESS_*), the path of the file
 * to run and whether its output is expanded as a smart page.
 */
public class CgiInvokation
{
	protected String _fullPath;
	protected int _access;
	protected boolean _useSmartPage;

	public CgiInvokation(String fullPath, int access)
	{
		// A plain invocation, whose output is never expanded as a smart page.
		this(fullPath, access, false);
	}

	/**
	 * access holds one of the CGIManager.ACCESS_* codes; nothing here checks it.
	 */
	public CgiInvokation(String fullPath, int access, boolean useSmartPage)
	{
		_fullPath = fullPath;
		_access = access;
		_useSmartPage = useSmartPage;
	}

	public int getAccess()
	{
		return _access;
	}

	public String getFullPath()
	{
		return _fullPath;
	}

	public boolean useSmartPage()
	{
		return _useSmartPage;
	}
}
