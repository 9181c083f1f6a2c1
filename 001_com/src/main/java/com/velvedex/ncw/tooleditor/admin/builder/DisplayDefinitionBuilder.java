package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

/**
 * Interface that abstracts the functionality of various tool definition
 * creation/editing functionality transparently from the user.
 */
public interface DisplayDefinitionBuilder {

    /**
     * Fills toolDef from a single component Nova. Throws ToolEditorException if the component does
     * not suit this builder.
     */
    public void buildDefinition(
            Nova toolComp,
            ToolDefinition toolDef) throws ToolEditorException;
} // interface DisplayDefinitionBuilder
