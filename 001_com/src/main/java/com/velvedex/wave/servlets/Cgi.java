/*
 * Holds one CGI entry: its name, the users allowed to run it, whether smart page commands apply,
 * whether its file name is a full path, and the file name itself. It can be filled from a Nova of
 * properties or from a CgiSummary. getNova and toString write it back out, with the ACL list
 * joined by commas.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Cgi
{
	protected String _name = null;
	/**
	 * Each entry is one ACL string; the list stays null only when the no-argument constructor is
	 * used, which getAclsString allows for.
	 */
	protected List _acls = null;
	protected boolean _useSmartCommands = false;
	protected String _fileName = null;
	protected boolean _fullPath = false;
	
	public static final String CGI_NAME = "name";
	public static final String CGI_USE_SMART = "useSmartPageCommands";
	public static final String CGI_ACL = "acl";
	public static final String CGI_PATH_TYPE = "pathType";
	public static final String CGI_FILE_NAME = "fileName";
	
	
	public Cgi(Nova cgiNova) throws NoSuchItemException
	{
		_acls = new ArrayList();
		
		// name
		_name = (String)cgiNova.getProperty(CGI_NAME);
		
		// use smart page commands
		String useSmartPage = (String)cgiNova.getProperty(CGI_USE_SMART);
		setUseSmart(useSmartPage);
		
		// The users who are allow to invoke this CGI.
		String acls = (String)cgiNova.getProperty(CGI_ACL);
		setAcls(acls);

		// The path type.
		String pathType = (String)cgiNova.getProperty(CGI_PATH_TYPE);
		setPathType(pathType);

		// The name of the file.
		_fileName = (String)cgiNova.getProperty(CGI_FILE_NAME);
	}
	
	
	/**
	 * Rejects a summary with no name or no file name by throwing CgiCorruptException; in the file
	 * name case the stack trace is printed before the throw.
	 */
	public Cgi(CgiSummary summary) throws CgiCorruptException
	{
		_acls = new ArrayList();

		_name = summary.getName();
		
		if(_name == null)
			throw new CgiCorruptException("No Name Specified");

		_useSmartCommands = summary.useSmartCommands();
		
		String[] acls = summary.getAcls();
		setAcls(acls);
		
		// Determine if the CGI is to found in the larger context - This is not 
		// a good idea as it can be very unsecure.
		_fullPath = !(summary.useRelative());

		// The name of the file.
		_fileName = summary.getFileName();
		
		if(_fileName == null)
		{
			CgiCorruptException ex = new CgiCorruptException("No File Name Specified");
			Utility.printStackTrace(ex);
			throw ex;
		}
	}
	
	
	public Cgi()
	{
	}
	
	
	public String[] getAcls()
	{
		String[] acls = new String[_acls.size()];
		// toArray fills the new array sized to the list, so callers get their own array and cannot
		// change the list through it.
		return (String[])_acls.toArray(acls);
	}
		

	public String getName()
	{
		return _name;
	}
	

	public Nova getNova()
	{
		Nova nova = new Nova("cgi");
		nova.setProperty(CGI_NAME,_name);							
		nova.setProperty(CGI_USE_SMART, new Boolean(_useSmartCommands));
		nova.setProperty(CGI_ACL,getAclsString());
		nova.setProperty(CGI_PATH_TYPE,"relative");
		nova.setProperty(CGI_FILE_NAME, _fileName);
		return nova;
	}
	
	public String getFileName()
	{
		return _fileName;
	}
	
	public String getAclsString()
	{		
		StringBuffer buffer = new StringBuffer();
		
		int size = 0;
		// A null or empty list gives the empty string; otherwise every entry but the last is
		// followed by a comma, so the entries admin and ops become admin,ops.
		if(_acls == null || (size = _acls.size()) == 0)
			return "";
			
		for(int i = 0; i < (size - 1); i ++)			
			buffer.append(((String)_acls.get(i))).append(",");
			
		buffer.append(_acls.get(size - 1));
		
		return buffer.toString();
	}

	
	public boolean useSmartCommands()
	{
		return _useSmartCommands;
	}
	
	
	public boolean useFullPath()
	{
		return _fullPath;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("cgi(name=\"").append(_name).append("\",");
		buffer.append("useSmartPageCommands=\"").
			append((_useSmartCommands?"true":"false")).append("\",");
		buffer.append("acl=\"").append(getAclsString()).append("\",");
		buffer.append("pathType=\"relative\",fileName=\"").
			append(_fileName).append("\")\n");
		
		return buffer.toString();
	}
	
	
	protected void setAcls(String aclsString)
	{
		if(aclsString == null || aclsString.length() == 0)
			return;
		
		// StringTokenizer skips empty tokens, so a,,b adds just a and b, and tokens are not
		// trimmed, so a space after a comma stays in the entry.
		StringTokenizer tokens = new StringTokenizer(aclsString, ",");
		
		while(tokens.hasMoreTokens())
			_acls.add(tokens.nextToken());
	}
	
	
	protected void setAcls(String[] acls)
	{
		int size = 0;
		if(acls == null || (size = acls.length) == 0)
			return;

		for(int i = 0; i < size; i ++)
			_acls.add(acls[i]);
	}

	
	protected void setPathType(String pathType)
	{
		// Matching ignores case; any other value leaves _fullPath as it was, which is false unless
		// set earlier.
		if(pathType.equalsIgnoreCase("relative"))
			_fullPath = false;
		else if(pathType.equalsIgnoreCase("absolute"))
			_fullPath = true;
	}

	
	protected void setUseSmart(String useSmartPage)
	{
		// Boolean.valueOf gives true only for the text true in any case; null or any other text
		// gives false.
		_useSmartCommands = Boolean.valueOf(useSmartPage).booleanValue();
	}
	
	
}
