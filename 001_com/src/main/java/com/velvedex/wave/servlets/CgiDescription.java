package com.velvedex.wave.servlets;

/**
 * The editable description of a CGI that the admin pages and the WAAPI handler send to
 * CGIManager in a change request.
 */
public class CgiDescription implements CgiSummary
{
	protected String _name = null;
	protected String _fileName = null;
	/**
	 * Starts empty. setAcls turns null into an empty array, so String.join in getAclsString has an
	 * array to join.
	 */
	protected String[] _acls = new String[0];
	protected boolean _useSmartCommands = false;
	protected boolean _relative = true;

	public CgiDescription()
	{
	}

	public CgiDescription(String name)
	{
		_name = name;
	}

	public CgiDescription(Cgi cgi)
	{
		_name = cgi.getName();
		_fileName = cgi.getFileName();
		_acls = cgi.getAcls();
		_useSmartCommands = cgi.useSmartCommands();
		// The flag is inverted: a Cgi that uses a full path gives a description that is not
		// relative.
		_relative = !cgi.useFullPath();
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getFileName()
	{
		return _fileName;
	}

	public void setFileName(String fileName)
	{
		_fileName = fileName;
	}

	public String[] getAcls()
	{
		return _acls;
	}

	public void setAcls(String[] acls)
	{
		_acls = (acls == null) ? new String[0] : acls;
	}

	/**
	 * @return the groups joined by commas, as the admin page posts them back
	 */
	public String getAclsString()
	{
		// For example, the groups {"admins","ops"} give "admins,ops".
		return String.join(",", _acls);
	}

	public boolean useSmartCommands()
	{
		return _useSmartCommands;
	}

	public void setUseSmartCommands(boolean useSmartCommands)
	{
		_useSmartCommands = useSmartCommands;
	}

	public boolean useRelative()
	{
		return _relative;
	}
}
