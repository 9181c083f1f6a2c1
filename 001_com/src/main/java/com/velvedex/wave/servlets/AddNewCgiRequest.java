package com.velvedex.wave.servlets;

/**
 * Registers a new CGI.
 */
public class AddNewCgiRequest extends CgiChangeRequest
{
	/**
	 * Only the subclass type marks an addition; the description passes unchanged.
	 */
	public AddNewCgiRequest(CgiDescription description)
	{
		super(description);
	}
}
