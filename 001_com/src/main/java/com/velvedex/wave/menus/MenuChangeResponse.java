/*
 * Carries the result of one menu change back to its caller: both constructors record the menu's
 * name and description, and the second also records the exception that made it fail. A response
 * reads as unsuccessful until setSuccessful(true) is called, because neither constructor sets the
 * flag.
 */
package com.velvedex.wave.menus;

/**
 * The outcome of a MenuChangeRequest: the menu's name, whether it succeeded
 * and, for a failure, the exception that caused it.
 */
public class MenuChangeResponse
{
    protected String _name = null;
    protected Exception _exception = null;
    protected MenuDescription _description = null;
    protected boolean _successful = false;

    public MenuChangeResponse(String name, MenuDescription description)
    {
        _name = name;
        _description = description;
    }

    public MenuChangeResponse(String name, Exception exception, MenuDescription description)
    {
        _name = name;
        _exception = exception;
        _description = description;
    }

    public void setSuccessful(boolean successful)
    {
        _successful = successful;
    }

    public boolean getSuccessful()
    {
        return _successful;
    }

    /**
     * This is judged only by whether an exception was given, apart from the success flag.
     */
    public boolean causedException()
    {
        return _exception != null;
    }

    public Exception getException()
    {
        return _exception;
    }

    public String getName()
    {
        return _name;
    }

    public MenuDescription getMenuDescription()
    {
        return _description;
    }
}
