package com.velvedex.wave.servlets;

/**
 * What a registered CGI is made from: its name, file, groups and whether smart page commands
 * are used.
 */
public interface CgiSummary
{
	public String getName();

	public boolean useSmartCommands();

	public String[] getAcls();

	/**
	 * @return true when the file name is relative to the CGI files folder
	 */
	public boolean useRelative();

	/**
	 * Read against the CGI files folder when useRelative is true; otherwise it is taken as a full
	 * path.
	 */
	public String getFileName();
}
