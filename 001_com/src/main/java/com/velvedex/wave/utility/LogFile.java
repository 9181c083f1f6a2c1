package com.velvedex.wave.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log. Each line goes to the file named by the system property LOG_FILE (set at
 * start-up from server.init; its folder is made if missing); before that is set, or if the file cannot be opened, to stderr.
 */
public class LogFile
{
    private static String _openName = null;
    private static PrintWriter _writer = null;

    /**
     * Also serialises getWriter, which only this method calls.
     */
    public static synchronized void println(Object message)
    {
        // Local time to the millisecond.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        getWriter().println(stamp + " " + message);
    }

    /**
     * Returns the value of the system property sysKey, or defaultPath if it is not set, with
     * every "%%" replaced by the profile root.
     */
    public static String expandPath(String sysKey, String defaultPath)
    {
        String path = System.getProperty(sysKey, defaultPath);
        if (path == null)
        {
            return null;
        }
        // Every "%%" is replaced; e.g. "%%/log/server.log" with profile.root "/p" gives
        // "/p/log/server.log". Without profile.root, "%%" is simply removed.
        return path.replace("%%", System.getProperty("profile.root", ""));
    }

    // Opens the file LOG_FILE names, reopening it when the property has changed
    private static PrintWriter getWriter()
    {
        String name = System.getProperty("LOG_FILE");
        // LOG_FILE is read for every line, so a change takes effect on the next line.
        if (_writer != null && (name == null ? _openName == null : name.equals(_openName)))
        {
            return _writer;
        }
        // A writer made while LOG_FILE was unset wraps stderr and is left open.
        if (_writer != null && _openName != null)
        {
            _writer.close();
        }
        // Recorded before opening, so a file that failed to open is not tried again until LOG_FILE
        // changes.
        _openName = name;
        _writer = null;
        if (name != null)
        {
            try
            {
                File parent = new File(name).getAbsoluteFile().getParentFile();
                if (parent != null)
                {
                    parent.mkdirs();
                }
                // Appends, and flushes on each println, so lines reach the file at once.
                _writer = new PrintWriter(new FileWriter(name, true), true);
            }
            catch (IOException e)
            {
                System.err.println("LogFile: cannot open " + name + ": " + e);
            }
        }
        if (_writer == null)
        {
            _writer = new PrintWriter(System.err, true);
        }
        return _writer;
    }
}
