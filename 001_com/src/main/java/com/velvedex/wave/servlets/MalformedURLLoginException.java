package com.velvedex.wave.servlets;

/**
 * A log-in URL lacks the user or the password parameter.
 */
public class MalformedURLLoginException extends Exception
{
	/**
	 * Only a message is carried; the offending URL is not kept separately.
	 */
	public MalformedURLLoginException(String message)
	{
		super(message);
	}
}
