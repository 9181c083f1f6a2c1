package com.velvedex.wave.applets.ael.common;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adds the named patterns "short" and "long", which map to the locale's date/time styles.
 */
public class CustomDateFormat extends SimpleDateFormat {
	Locale _locale;

	public final static String SHORT_DATETIME_PATTERN = "short";

	public final static String LONG_DATETIME_PATTERN = "long";

	public CustomDateFormat() {
		super();
	}

	public CustomDateFormat(String pattern) {
		super(pattern);
	}

	public CustomDateFormat(String pattern, DateFormatSymbols formatData) {
		super(pattern, formatData);
	}

	public CustomDateFormat(String pattern, Locale loc) {
		super(pattern, loc);
		// Stored so applyPattern uses the same locale as construction; other constructors leave it
		// null until applyPattern uses the default locale.
		_locale = loc;
	}

	/**
	 * Sets a new pattern to the formatter. 'short' (or null) and 'long' select
	 * the locale's date/time patterns; any other pattern is applied as given and
	 * falls back to 'short' if it cannot format a date.
	 */
	public void applyPattern(String pattern) {
		if( _locale == null )
			_locale = Locale.getDefault();

		if( (pattern == null) || pattern.equals(SHORT_DATETIME_PATTERN) ) {
			SimpleDateFormat df = (SimpleDateFormat) getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM, _locale);
			applyLocalizedPattern(df.toLocalizedPattern());

		} else if( pattern.equals(LONG_DATETIME_PATTERN) ) {
			SimpleDateFormat df = (SimpleDateFormat) getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.MEDIUM, _locale);
			applyLocalizedPattern(df.toLocalizedPattern());

		} else {
			// The custom pattern and a trial format are checked; if either fails, the formatter
			// reverts to the short style.
			try {
				super.applyPattern(pattern);
				Date date = new Date();
				format(date);

			} catch( IllegalArgumentException e ) {
				applyPattern(SHORT_DATETIME_PATTERN);
			}
		}
	}
}
