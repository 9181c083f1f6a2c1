package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Represents a set of constants used for prompt definitions.
 */
public interface GenericPromptConstants {

    /**
     * Node type of an SQL component within a tool Nova.
     */
    public static final String SQL_NODE = "sql";
    
} // END interface GenericPromptConstants
