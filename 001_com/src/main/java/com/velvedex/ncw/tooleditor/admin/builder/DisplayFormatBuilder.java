package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

/**
 * Encapsulates the process of building a tool by constructing the tool's
 * definition based on information from the editor's user interface.
 */
public interface DisplayFormatBuilder {

    //-------------------------------------------------------------------------

    /**
     * Used for indicating which compatibility mode to use for the definition
     * builder. Used for determining how to build sections that are
     * interrelated (like Piranha Admin).
     */
    public static final BuilderCompatibilityMode PIRANHA = new BuilderCompatibilityMode();

    //-------------------------------------------------------------------------

    /**
     * Part 1 of many for building a Tool. Prepare the tool definition for
     * building by initializing all tool properties. Also build the tool name.
     */ 
    public void buildToolName() throws ToolEditorException;

    /**
     * Part 2 of many for building a Tool. Build the access component section.
     */
    public void buildAccessSection() throws ToolEditorException;

    /**
     * Part 3 of many for building a Tool. Build the SQL component section.
     */
    public void buildSQLSection() throws ToolEditorException;

    /**
     * Part 4 of many for building a Tool. Build the Journal component section.
     */
    public void buildJournalSection() throws ToolEditorException;

    /**
     * Part 5 of many for building a Tool. Build the CGI component section.
     */
    public void buildCGISection() throws ToolEditorException;

    /**
     * Part 6 of many for building a Tool. Build the Command component section.
     */
    public void buildCommandSection() throws ToolEditorException;

    /**
     * Part 7 of many for building a Tool. Build the Script component section.
     */
    public void buildScriptSection() throws ToolEditorException;    

    /**
     * Returns the tool definition.
     * @postcond  tool definition is not null
     */
    public ToolDefinition getToolDefinition();  
    
    /**
     * Sets the compatibility mode. Indicates what parts of the display must be
     * built.
     */
    public void setCompatibilityMode(BuilderCompatibilityMode mode);
    
} // END interface DisplayFormatBuilder
