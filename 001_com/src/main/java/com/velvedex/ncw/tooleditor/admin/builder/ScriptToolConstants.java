/*
 * Names the script node, its language property and the pattern used to find parameter placeholders
 * in script text.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import java.util.regex.Pattern;

/**
 * Constant values used in the construction of script type tools.
 */
public interface ScriptToolConstants {
    public static final String SCRIPT_NODE = "script";
    public static final String SCRIPT_LANGUAGE_PROP = "language";

	static final String SCRIPT_PARAM_REGEX = "(?:\\{\\%[\\w\\.]+\\})|(?:\\{\\@\\w+\\})|(?:\\{\\$prompt\\.\\w+\\})"
            + "|(?:\\{\\$selected_rows\\.\\w+\\})|(?:\\{\\$appletparam\\.\\w+\\})"
            + "|(?:\\{CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\)\\})";
    static final Pattern SCRIPT_PARAM_PATTERN = Pattern.compile(SCRIPT_PARAM_REGEX);
}
