package com.velvedex.wave.servlets;

/**
 * No CGI is registered under the name asked for.
 */
public class NoSuchCgiException extends Exception
{
	public NoSuchCgiException(String message)
	{
		super(message);
	}

	/**
	 * The name follows a colon; for example, "Not found" and "report" give "Not found: report".
	 */
	public NoSuchCgiException(String message, String cgiName)
	{
		super(message + ": " + cgiName);
	}
}
