package com.velvedex.wave.servlets;

/**
 * A change to the CGI registry; the subclass says which (add, modify, delete).
 */
public abstract class CgiChangeRequest
{
	protected CgiDescription _description = null;

	/**
	 * This is protected, so outside the package only subclasses, which fix the change kind, can
	 * construct one.
	 */
	protected CgiChangeRequest(CgiDescription description)
	{
		_description = description;
	}

	public CgiDescription getDescription()
	{
		return _description;
	}
}
