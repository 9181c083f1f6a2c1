package com.velvedex.wave.servlets;

/**
 * A CGI description that cannot be registered (no name, no file, bad name).
 */
public class CgiCorruptException extends Exception
{
	public CgiCorruptException(String message)
	{
		super(message);
	}
}
