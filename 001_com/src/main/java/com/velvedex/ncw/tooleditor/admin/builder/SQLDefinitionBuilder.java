/*
 * Copies an "sql" component's foreach flag and its flattened command text onto the tool
 * definition, turning lookup failures into ToolEditorException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

class SQLDefinitionBuilder implements DisplayDefinitionBuilder,
        SQLJournalToolConstants {

    private DefinitionBuilderHelper _helper = new DefinitionBuilderHelper();

    public void buildDefinition(Nova toolComp, ToolDefinition toolDef)
            throws ToolEditorException {
        if (!"sql".equals(toolComp.getType())) {
            throw new ToolEditorException("Invalid SQL component Nova:\n"
                    + toolComp);
        }

        //set the execforeach
        try {
            String execForEach = (String) toolComp
                    .getProperty("foreach", null);
            // A missing property gives null and so false; only "true", ignoring case, gives true.
            toolDef.setSqlExecForEach(Boolean.valueOf(execForEach));

            // The assert only runs with assertions enabled; without it, extra children are
            // ignored, and a component with none leaves the SQL commands unset.
            assert (toolComp.getNovaCount() == 1) : "More than one structure Nova";

            if (toolComp.getNovaCount() > 0) {
                Nova structNova = toolComp.getNovaAt(0);
                String sqlCmds = _helper.flattenStructure(structNova, false);
                toolDef.setSqlCommands(sqlCmds);
            }
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
    }
}
