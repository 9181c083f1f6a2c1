/*
 * Holds the node and property names of a command-line tool component, plus a regex that finds the
 * brace-wrapped parameter tokens inside a command string. DisplayFormatConverter compares a
 * component's type with the cmdline name to decide when to build the command section.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import java.util.regex.Pattern;

/**
 * Represents a set of constants used for command line tool definitions.
 */
public interface CommandToolConstants {

    //
    // nodes
    //
    
    public static final String CMDLINE_NODE = "cmdline";

    public static final String CMD_NODE = "command";

    /**
     * Property key whose value is one of the five platform names declared below.
     */
    public static final String CMD_PLATFORM_PROP = "platform";

    public static final String CMD_PLATFORM_WIN_VALUE = "Windows";

    public static final String CMD_PLATFORM_SOL_VALUE = "Solaris";

    public static final String CMD_PLATFORM_LIN_VALUE = "Linux";

    public static final String CMD_PLATFORM_HPUX_VALUE = "HPUX";
    
    public static final String CMD_PLATFORM_AIX_VALUE = "AIX";
    
    public static final String CMD_ENABLED_PROP = "enabled";

    public static final String PATH_NODE = "path";
    
    //
    // Pattern to match command line parameters
    //
    public static final String CMDLINE_PARAM_REGEX =
            "(?:"            +
                "\\{\\%[\\w\\.]+\\}"        +
            ")|(?:"          +
                "\\{\\@\\w+\\}"             +
            ")|(?:"          +
                "\\{\\$prompt\\.\\w+\\}"    +
            ")|(?:"          +
                "\\{\\$selected_rows\\.\\w+\\}" +
            ")|(?:"          +
                "\\{"        +
                    "CONVERSION\\(" +
                        "(?:\\@\\w+|\\$\\w+\\.\\w+)" +
                    "\\)"    +
                "\\}" +
            ")";
            
    public static final Pattern CMDLINE_PARAM_PATTERN = 
            Pattern.compile( CMDLINE_PARAM_REGEX );    
    
} // END interface CommandToolConstants
