/*
 * Names the node types and property keys of the structured tool Nova that ComponentBuilderHelper
 * builds and DefinitionBuilderHelper flattens, along with the tool type labels and the resource
 * bundle name.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Represents a set of constants used for tool definitions.
 */
public interface GenericToolConstants {

     //
    // Node types
    //
    public static final String TYPE_SQLTOOL = "SQL";
    
    public static final String TYPE_CGITOOL = "CGI/URL";
    
    public static final String TYPE_CMDTOOL = "Command";
    
    public static final String TYPE_SCRIPTTOOL = "Script";
    
    //
    // Node definitions
    //
    
    public static final String TOOL_NODE = "tool";
    
    /**
     * Tool, field, variable, prompt and applet parameter nodes all use the key "name", so the node
     * type decides which name a lookup means.
     */
    public static final String TOOL_NAME_PROP = "name";
    
    /**
     * Read by JournalDefinitionBuilder as boolean text through Boolean.valueOf.
     */
    public static final String COMP_FOREACH_PROP = "foreach";
   
    public static final String TEXT_NODE = "text";
    
    public static final String TEXT_DATA_PROP = "data";
    
    public static final String FIELD_NODE = "field";
    
    /**
     * Stored as Boolean.toString text; DefinitionBuilderHelper treats only "false" as off, and the
     * same holds for the convert key.
     */
    public static final String FIELD_LIST_PROP = "list";
    
    public static final String FIELD_CONVERT_PROP = "convert";
    
    public static final String FIELD_NAME_PROP = "name";
    
    public static final String VARIABLE_NODE = "variable";
    
    public static final String VARIABLE_NAME_PROP = "name";
    
    public static final String PROMPT_NODE = "prompt";

    public static final String APPLET_PARAMETER_NODE = "appletparam";
    
    public static final String APPLET_PARAMETER_NAME_PROP = "name";

    /**
     * Holds "value" or "label"; a prompt inside CONVERSION(...) is stored as "label" and written
     * back as CONVERSION($prompt.name).
     */
    public static final String PROMPT_INSERT_PROP = "insert";
    
    public static final String PROMPT_INSERT_VALUE_VALUE = "value";
    
    public static final String PROMPT_INSERT_LABEL_VALUE = "label";

    public static final String PROMPT_NAME_PROP = "name";

    // for accessing the resource bundle
    public static final String TOOL_RESOURCE_NAME = "tooleditor";
    
} // END interface GenericToolConstants
