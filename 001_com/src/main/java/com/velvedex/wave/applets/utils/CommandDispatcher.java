package com.velvedex.wave.applets.utils;

/**
 * The one dispatcher of the commands the server sends the applet (see CommandConstants).
 */
public class CommandDispatcher
{
    private static CommandDispatcher _instance;

    private CommandDispatcher()
    {
    }

    /**
     * Created on first use; synchronized so that all callers share the one dispatcher.
     */
    public static synchronized CommandDispatcher getInstance()
    {
        if (_instance == null)
        {
            _instance = new CommandDispatcher();
        }
        return _instance;
    }
}
