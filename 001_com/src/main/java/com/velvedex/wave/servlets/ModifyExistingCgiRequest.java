package com.velvedex.wave.servlets;

/**
 * Replaces the description of a registered CGI.
 */
public class ModifyExistingCgiRequest extends CgiChangeRequest
{
	/**
	 * Only the subclass type distinguishes a modification from an addition.
	 */
	public ModifyExistingCgiRequest(CgiDescription description)
	{
		super(description);
	}
}
