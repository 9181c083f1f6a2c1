package com.velvedex.wave.servlets;

/**
 * A CGI description without a file name.
 */
public class CgiNoFileNameException extends Exception
{
	/**
	 * Only the message is kept; no description travels with it.
	 */
	public CgiNoFileNameException(String message)
	{
		super(message);
	}
}
