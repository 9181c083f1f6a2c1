package com.velvedex.dash.charts.utility;

import java.util.Date;

/**
 * @purpose This 'static' class is simply used to print out to stderr. This allows for easily
 *		changing this class to point to a real log later on.
 */
public class BVErrorLog {

	/**
	 * printErrorMessage: Prints error to console
	 * @param message Object - Log message
	 */
	public static void printErrorMessage(Object message) {
		// A null message throws NullPointerException here, because toString() is called on it.
		System.err.println((new Date()).toString() + ":<log>" + message.toString());
	}

	/**
	 * printErrorMessage: Prints error to console, as well as a stack trace
	 * @param message Object - Log message
	 * @param Th Throwable - Throwable to print stack trace for
	 */
	public static void printErrorMessage(Object message, Throwable Th) {
		System.err.println((new Date()).toString() + ":<log>" + message.toString());
		System.err.println("************ Begin Stack Trace ************");
		// The stack trace also goes to stderr, between the marker lines.
		Th.printStackTrace();
		System.err.println("************ End Stack Trace   ************");
	}
}
