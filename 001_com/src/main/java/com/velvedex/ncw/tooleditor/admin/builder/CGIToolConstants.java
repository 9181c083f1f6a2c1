package com.velvedex.ncw.tooleditor.admin.builder;

import java.util.regex.Pattern;

/**
 * Constants of CGI/URL tools.
 */
public interface CGIToolConstants {

    /**
     * Parameters of a CGI URL or query, in braces: {%var}, {@Field}, {$prompt.name},
     * {$selected_rows.Field}, {CONVERSION(@Field)}.
     */
    public static final String CGI_PARAM_REGEX =
            "(?:\\{\\%[\\w\\.]+\\})|" +
            "(?:\\{\\@\\w+\\})|" +
            "(?:\\{\\$prompt\\.\\w+\\})|" +
            "(?:\\{\\$selected_rows\\.\\w+\\})|" +
            "(?:\\{CONVERSION\\((?:\\@\\w+|\\$\\w+\\.\\w+)\\)\\})";

    public static final Pattern CGI_PARAM_PATTERN = Pattern.compile(CGI_PARAM_REGEX);
}
