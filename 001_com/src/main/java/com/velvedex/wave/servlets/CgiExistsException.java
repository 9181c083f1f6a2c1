package com.velvedex.wave.servlets;

/**
 * A CGI of that name is already registered.
 */
public class CgiExistsException extends Exception
{
	public CgiExistsException(String message)
	{
		super(message);
	}
}
