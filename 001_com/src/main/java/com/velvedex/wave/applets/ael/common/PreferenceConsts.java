package com.velvedex.wave.applets.ael.common;

/**
 * Class:		PreferenceConsts
 *
 * User preferences can hold inner key/value pairs.
 * This interface defines the inner keys, and their (hopefully) right datatypes, and their
 * (hopefully) sensible defaults.
 *
 * These particular keys are for GUI Preferences, but others could be added as
 * necessary.
 */

public interface PreferenceConsts {
	/**
	 * -99999 for left and top marks a position that has not been set; splitter -1 is the unset
	 * splitter default.
	 */
	public static final String AEL_INFORMATION_WINDOW_DEFAULT =
		"left=-99999, top=-99999, width=400, height=500, state=normal, splitter=-1";
	public static final String AEL_JOURNAL_WINDOW_DEFAULT =
		"left=-99999, top=-99999, width=550, height=400, state=normal";

	/**
	 * Inner values are pairs such as "width=400", joined by commas.
	 */
	public static final char INNER_PROPERTY_SEPARATOR = ',';
	public static final char INNER_PROPERTY_ASSIGNMENT_OP = '=';

	public static final String INNER_PROPERTY_LEFT = "left";
	public static final int INNER_PROPERTY_LEFT_DEFAULT = -99999;

	public static final String INNER_PROPERTY_TOP = "top";
	public static final int INNER_PROPERTY_TOP_DEFAULT = -99999;

	public static final String INNER_PROPERTY_WIDTH = "width";

	public static final String INNER_PROPERTY_HEIGHT = "height";

	public static final String INNER_PROPERTY_STATE = "state";
	public static final String INNER_PROPERTY_STATE_DEFAULT = "normal";
	public static final String INNER_PROPERTY_STATE_MAXIMIZED = "maximized";

	public static final String INNER_PROPERTY_SPLITTER = "splitter";
	public static final int INNER_PROPERTY_SPLITTER_DEFAULT = -1;
}
