package com.velvedex.wave.servlets;

/**
 * The outcome of a CgiChangeRequest: whether it succeeded and, if not, why. A response is
 * unsuccessful until setSuccessful(true) is called.
 */
public class CgiChangeResponse
{
	protected String _name = null;
	protected CgiDescription _description = null;
	protected Exception _exception = null;
	protected boolean _successful = false;

	/**
	 * Holds no name, description or exception; only setSuccessful can change this response.
	 */
	public CgiChangeResponse()
	{
	}

	public CgiChangeResponse(Exception exception)
	{
		_exception = exception;
	}

	public CgiChangeResponse(String name, Exception exception)
	{
		_name = name;
		_exception = exception;
	}

	public CgiChangeResponse(String name, CgiDescription description)
	{
		_name = name;
		_description = description;
	}

	public CgiChangeResponse(String name, CgiDescription description, Exception exception)
	{
		_name = name;
		_description = description;
		_exception = exception;
	}

	public boolean getSuccessful()
	{
		return _successful;
	}

	public void setSuccessful(boolean successful)
	{
		_successful = successful;
	}

	/**
	 * This is null when no exception was given, even for an unsuccessful response. Use
	 * getSuccessful to learn whether the change worked.
	 */
	public Exception getException()
	{
		return _exception;
	}
}
