/*
 * Rebuilds a tool definition's script settings from a saved "script" component: the foreach flag,
 * the flattened script text and the language. The component is checked first, and any
 * NoSuchItemException from a lookup is rethrown as ToolEditorException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

/**
 * Handles the building of the definition for the script tool.
 */
class ScriptDefinitionBuilder implements DisplayDefinitionBuilder,
        ScriptToolConstants {

    private DefinitionBuilderHelper _helper = new DefinitionBuilderHelper();

    public void buildDefinition(Nova toolComp, ToolDefinition toolDef)
            throws ToolEditorException {
        if (!isValidScriptComp(toolComp)) {
            throw new ToolEditorException("Invalid Script component Nova:\n"
                    + toolComp);
        }

        // toolComp is known to be in structure format (assumed, at the moment)
        try {
            // The foreach lookup runs first, so a component without it fails before any script
            // field on the definition is set.
            setExecForEach(toolComp, toolDef);
            String script = _helper.flattenStructure(toolComp, true);
            toolDef.setScriptCommands(script);
            toolDef.setScriptLanguage((String) toolComp
                    .getProperty(SCRIPT_LANGUAGE_PROP));
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
    }

    private void setExecForEach(Nova toolComp, ToolDefinition toolDef)
            throws NoSuchItemException {
        assert (toolComp.getNovaCount() > 0) : "Invalid toolComp:\n" + toolComp;

        // No default is passed here, so a missing "foreach" throws NoSuchItemException; "true" in
        // any case gives true, any other text false.
        String forEach = (String) toolComp.getProperty("foreach");
        toolDef.setScriptExecForEach(Boolean.valueOf(forEach));
    }

    /**
     * Accepts only a non-null component of type "script" with at least one child Nova.
     */
    private boolean isValidScriptComp(Nova scriptComp) {
        if (scriptComp == null) {
            return false;
        }

        if (SCRIPT_NODE.equals(scriptComp.getType())) {
            return (scriptComp.getNovaCount() > 0);
        } else {
            // unknown Type
            return false;
        }
    }
}
