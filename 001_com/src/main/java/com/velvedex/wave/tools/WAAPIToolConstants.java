package com.velvedex.wave.tools;

/**
 * Internal interface.
 *
 * Constants for the converter.
 */
public interface WAAPIToolConstants {
    
    /* SQL Command, journal entry and executable and script code */
    public static final String SQL_COMMAND_PROP = "command";
    /**
     * Property keys read from new-format tools; each is removed once converted to its structured
     * node.
     */
    public static final String JOURNAL_ENTRY_PROP = "entry";
    public static final String COMMAND_EXEC_PROP = "executable";
    
    /* CGI URL components */
    public static final String CGIURL_URL_PROP = "url";
    /**
     * Child node type and name key inside a CGI fieldlist.
     */
    public static final String CGIURL_FIELD_NODE = "field";
    public static final String CGIURL_FIELD_NAME_PROP = "name";
    
    /* Script components */
    public static final String SCRIPT_COMMAND_PROP = "command";

}
