package com.velvedex.ncw.applet.utility;

import java.text.MessageFormat;

/**
 * The applet's log, written to the Java console (standard error).
 * Levels: 0 error, 1 warning, 2 information, 3 debug; messages above the set level are dropped.
 */
public class ClientLogger
{
    /**
     * Default 1: errors and warnings are written until setLevel changes it.
     */
    private static int _level = 1;

    private ClientLogger()
    {
    }

    /**
     * Sets the highest level that is written.
     */
    public static void setLevel(int level)
    {
        _level = level;
    }

    public static void log(int level, String msg)
    {
        if (level <= _level)
        {
            System.err.println("[AEL " + level + "] " + msg);
        }
    }

    /**
     * @param msg a MessageFormat pattern whose {n} take the args.
     */
    public static void log(int level, String msg, Object[] args)
    {
        // Checking the level first skips formatting messages that would be dropped.
        if (level <= _level)
        {
            log(level, format(msg, args));
        }
    }

    public static void log(int level, String cls, String method, String msg)
    {
        log(level, cls + "." + method + "() " + msg);
    }

    public static void log(int level, String cls, String method, String msg, Object[] args)
    {
        if (level <= _level)
        {
            log(level, cls + "." + method + "() " + format(msg, args));
        }
    }

    /**
     * Logs the entry into a method with its arguments, at debug level.
     */
    public static void logEntry(String cls, String method, Object[] args)
    {
        // Tested here so the argument list is only built when debug is on.
        if (3 <= _level)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; args != null && i < args.length; i++)
            {
                sb.append(i > 0 ? ", " : "").append(args[i]);
            }
            log(3, cls, method, "entry(" + sb + ")");
        }
    }

    /**
     * Logs an exception with its stack trace, as an error.
     */
    public static void logException(Throwable t)
    {
        // The message is written at any set level of 0 or more; the stack trace only at 1 or more.
        log(0, "Exception: " + t);
        if (_level >= 1)
        {
            t.printStackTrace();
        }
    }

    private static String format(String msg, Object[] args)
    {
        try
        {
            // A malformed pattern is written as it stands instead of throwing. MessageFormat
            // treats a single quote as the start of quoted text.
            return MessageFormat.format(msg, args);
        }
        catch (IllegalArgumentException iae)
        {
            return msg;
        }
    }
}
