/*
 * Keeps one shared, lazily created handle on the performance log, opened for append at the path
 * expanded from perfmetrics.logfile. Building it also reads the log level and delimiter from
 * system properties. ClockCard checks getLogLevel before logging, Activity uses getDelimiterChar,
 * and println writes and flushes each line.
 */
package com.velvedex.ncw.perfmetrics;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Handles write access to performance log file.
 */
public class PerformanceLogManager {
	private static final String LOG_DEFAULT_STRING = "0";

	private static final int LOG_DEFAULT_INT = 0;

	/** Log level at which no performance data is logged. */
	static final int NO_LOGGING = 0;


	/** Delimiter used between log entries */
	public static char LOG_ENTRY_DELIMITER = '\t';

	/**
	 * The actual writer (i.e. handle to the file into which log files will be
	 * written.
	 */
	private PrintWriter _writer;

	/** What to log */
	public static int _logLevel = NO_LOGGING;

	private static PerformanceLogManager INSTANCE = null;

	private Character _delim = new Character(LOG_ENTRY_DELIMITER);
	
	/**
	 * Synchronized so two threads calling first at once cannot both see null and build separate
	 * instances.
	 */
	public static synchronized PerformanceLogManager getInstance() 
	{
		if (INSTANCE == null)
			INSTANCE = new PerformanceLogManager();
		return INSTANCE;
	}
	
	
	private PerformanceLogManager() {
		initLogger();
		try {
			String temp = System.getProperty("perfmetrics.loglevel",
					LOG_DEFAULT_STRING);
			// A value that is not an integer, such as "abc", throws here and the level falls back
			// to 0.
			Integer i = new Integer(temp);
			_logLevel = i.intValue();
		} catch (NumberFormatException nfe) {
			Utility.printStackTrace(nfe);
			_logLevel = LOG_DEFAULT_INT;
		}
		
		try {
			String temp = System.getProperty("perfmetrics.logdelimiter","\t");
			// Only the first character counts, so "||" gives '|'; an empty value throws and the
			// catch restores tab.
			LOG_ENTRY_DELIMITER = temp.charAt(0);
		} catch (Exception nfe) {
			Utility.printStackTrace(nfe);
			LOG_ENTRY_DELIMITER = '\t';
		}
		
		// Rebuilt because the field initializer ran before the property was read and still holds
		// the earlier delimiter.
		_delim = new Character(LOG_ENTRY_DELIMITER);
	}
	
	 
	private void initLogger() {
	    String logFileName = 
	    	LogFile.expandPath("perfmetrics.logfile", "%%/logs/perfmetrics.log"); 
	    try {
	    	// The true flag appends to an existing log instead of truncating it.
	    	_writer = new PrintWriter(new FileWriter(logFileName, true));
	    } catch (NullPointerException npe) {
			npe.printStackTrace();
			LogFile.println("Error starting performance logging: " + npe.toString());
			Utility.printStackTrace(npe);
			_logLevel = NO_LOGGING;

	    } catch (IOException ioe) {
			ioe.printStackTrace();
			LogFile.println("Error starting performance logging: " + ioe.toString());
			Utility.printStackTrace(ioe);
			_logLevel = NO_LOGGING;
	    }
	}
	
	
	public int getLogLevel() {
		return _logLevel;
	}

	
	/**
	 * Outputs a message to the performance log file
	 */
    public synchronized void println(String str) {
    	if (_writer != null) {
    		try {
    			_writer.println(str);
    			_writer.flush();
    		} catch (Exception e) {
				Utility.printStackTrace(e);
    		}
    	} else {
    		// A null writer means opening the file failed, so messages go to the general LogFile
    		// instead.
    		LogFile.println(str);
    	}
    }
    

    public Character getDelimiterChar() {
    	return _delim;
    }
   
}
