package com.velvedex.ncw.migrator.mohican.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * SimpleLogger does migration logging to a simple text file. The log writer is
 * held in a static reference so that each migrator has a single point of
 * access to a common log.
 * <p>
 * The static log writer may be set with {@link #setLogWriter(PrintWriter)}
 * before getting an instance of the logger. If the log writer is not set then
 * the logger will use the value passed in the system property
 * {@link com.velvedex.ncw.migrator.mohican.util.PropConstants#SYS_MIGRATION_LOG}.
 * If that property is not set either, then {@link #DEFAULT_LOG} will be used.
 */
public class SimpleLogger
{
	public static final String CLASSNAME = "SimpleLogger";

	/** Use these constants to indicate the log level of a message. */
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;

	/** Prepended to message indexed [by log level] */
	private final String[] _logLevels = new String[3];

	private static final String DEFAULT_LOG = "../log/migrator.log";

	private static PrintWriter _logWriter;

	private static SimpleLogger _logger;

	// -------------------------------------------------------------------------

	/**
	 * Uses the static variable {@link #_logWriter} if it is non-null, otherwise
	 * opens the log file named by the system property, or {@link #DEFAULT_LOG}
	 * if the property is not set. If the file cannot be opened, messages are
	 * written to stdout.
	 */
	private SimpleLogger()
	{
		// These slots must stay in step with the ERROR, WARNING and INFO values, which are used as
		// indices.
		_logLevels[ERROR] = "ERROR";
		_logLevels[WARNING] = "WARNING";
		_logLevels[INFO] = "INFO";

		/* If no logger has previously been set. */
		if (_logWriter == null)
		{
			String log = System.getProperty(PropConstants.SYS_MIGRATION_LOG, DEFAULT_LOG);
			try
			{
				// Opens the file in append mode, so earlier runs' entries are kept. Autoflush
				// makes each println flush through the BufferedWriter, so the file stays current
				// if the process stops.
				_logWriter = new PrintWriter(new BufferedWriter(new FileWriter(log, true)), true);
			}
			catch (IOException ioe)
			{
				// The stdout writer must be assigned before the log calls below, because log()
				// writes to _logWriter.
				_logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);

				// This ERROR entry is the first line written to stdout once the fallback is in
				// place.
				log(ERROR, CLASSNAME, "Unable to open log file: " + ioe);
				log(ERROR, CLASSNAME, "Printing log messages to stdout.");
			}
		}
	}

	/**
	 * Returns the unique instance of this class, creating it on first use.
	 * 
	 * @return the unique instance of this type.
	 */
	public static SimpleLogger getInstance()
	{
		// The constructor opens a file only if no writer was set beforehand.
		if (_logger == null)
			_logger = new SimpleLogger();
		return _logger;
	}

	// ---------------------------------------------------------------

	/**
	 * Writes the message to the log and also, without a timestamp, to the given
	 * stream.
	 * 
	 * @see #log(int, String, String)
	 * @param logLevel
	 * @param className
	 * @param message
	 * @param teeOut
	 */
	public void logTee(int logLevel, String className, String message, PrintStream teeOut)
	{
		log(logLevel, className, message);
		// The tee copy has no timestamp. Autoflush shows it at once. The wrapper is not closed, so
		// teeOut stays open for the caller.
		log(logLevel, className, message, new PrintWriter(new OutputStreamWriter(teeOut), true), false);
	}

	/**
	 * Writes a string to the log prefixed by the current time.
	 * 
	 * @param logLevel
	 *            the level (ERROR, WARNING, INFO) of the message.
	 * @param className
	 *            the name of the class where the event occured. This is
	 *            prepended to the message.
	 * @param message
	 *            the message text
	 */
	public void log(int logLevel, String className, String message)
	{
		// _logWriter is read on every call, so setLogWriter also redirects instances that already
		// exist.
		log(logLevel, className, message, _logWriter, true);
	}

	// ---------------------------------------------------------------

	/**
	 * @param logLevel
	 *            the level (ERROR, WARNING, INFO) of the message.
	 * @param className
	 *            the name of the class where the event occurred. This is
	 *            prepended to the message.
	 * @param message
	 *            the message text
	 * @param logWriter
	 *            the PrintWriter to send the message to
	 * @param addTimeStamp
	 *            states whether a timestamp should be prepended to the message
	 */
	private void log(int logLevel, String className, String message, PrintWriter logWriter, boolean addTimeStamp)
	{
		/* Catch invalid log levels and clamp them to the valid range */
		if (logLevel < ERROR || logLevel > INFO)
		{
			// The warning uses a valid level, so reporting a bad level cannot recurse.
			log(WARNING, CLASSNAME, "Received illegal log level (" + logLevel + ") from " + className);
			if (logLevel < ERROR)
				logLevel = ERROR;
			else if (logLevel > INFO)
				logLevel = INFO;
		}

		// Indexing is in range only because of the clamp above. For example, level 5 is logged as
		// INFO and level -1 as ERROR.
		StringBuffer msg = new StringBuffer(_logLevels[logLevel]).append(" [").append(className).append("]: ").append(
				message);
		// Produces "<Date.toString()>  LEVEL [className]: message", with two spaces after the
		// date.
		if (addTimeStamp)
			msg = new StringBuffer(new Date().toString()).append("  ").append(msg);

		logWriter.println(msg);

	}

	// -------------------------------------------------------------------------

	/**
	 * Writes an error message to the log followed by the exception's stack
	 * trace.
	 * 
	 * @param e
	 *            the exception whose stack trace is written
	 * @param className
	 *            the name of the class where the exception occurred
	 * @param msg
	 *            to write to the log
	 */
	public void logException(Exception e, String className, String msg)
	{
		log(ERROR, className, msg);
		// The stack trace goes only to the shared log, never to a tee stream.
		e.printStackTrace(_logWriter);
	}

	/** Close the migration log file. */
	public void close()
	{
		// This closes the writer shared by every caller of this class, not just this instance.
		_logWriter.close();
	}

	/**
	 * Sets the shared log writer. Once set, subsequently created instances of
	 * SimpleLogger write to this writer.
	 * 
	 * @param logWriter
	 *            the writer to log to
	 */
	public static void setLogWriter(PrintWriter logWriter)
	{
		// A null writer here leaves the next new instance to open the file again.
		_logWriter = logWriter;
	}

}
