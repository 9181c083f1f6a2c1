package com.velvedex.ncw.tooleditor.admin.builder;

import java.util.regex.Pattern;

/**
 * Constants of SQL and journal tools.
 */
public interface SQLJournalToolConstants {

    /**
     * The URL stored on SQL and journal components (the applet only checks that it is there).
     */
    public static final String CONTROLLER_URL = "$(SERVER)/_tb37b/ael/Tool/Controller";

    public static final String STRUCTURE_NODE = "structure";

    /**
     * Parameters of SQL commands and journal entries, without braces: %var, @Field,
     * $prompt.name, $selected_rows.Field, CONVERSION(@Field).
     */
    public static final String SQL_JOURNAL_PARAM_REGEX =
            "(?:\\%\\w+)|" +
            "(?:\\@\\w+)|" +
            "(?:\\$prompt\\.\\w+)|" +
            "(?:\\$selected_rows\\.\\w+)|" +
            "(?:CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\))";

    public static final Pattern SQL_JOURNAL_PARAM_PATTERN = Pattern.compile(SQL_JOURNAL_PARAM_REGEX);
}
