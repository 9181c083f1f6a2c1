package com.velvedex.wave.servlets;

/**
 * Unregisters a CGI (only the name is read).
 */
public class DeleteCgiRequest extends CgiChangeRequest
{
	/**
	 * A description built from just a name is enough here.
	 */
	public DeleteCgiRequest(CgiDescription description)
	{
		super(description);
	}
}
