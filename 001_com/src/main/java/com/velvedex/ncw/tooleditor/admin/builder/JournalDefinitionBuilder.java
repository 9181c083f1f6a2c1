/*
 * Copies a journal component Nova into a ToolDefinition: its foreach flag and, from its first
 * child, the journal entry text flattened without braces around tokens.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

class JournalDefinitionBuilder  
        implements DisplayDefinitionBuilder, SQLJournalToolConstants {
    
    private DefinitionBuilderHelper _helper;
    
    public JournalDefinitionBuilder() {
        _helper = new DefinitionBuilderHelper();
    }

    public void buildDefinition(
            Nova toolComp,
            ToolDefinition toolDef) throws ToolEditorException {
        // Rejects any Nova whose type is not "journal" before toolDef is touched.
        if (!"journal".equals(toolComp.getType())) {
            throw new ToolEditorException("Invalid Journal component Nova:\n" +
                    toolComp);
        }
            
        try {
            // The null default makes a missing key return null; Boolean.valueOf(null) is false,
            // and only "true" in any letter case gives true.
            String execForEach = (String)toolComp.getProperty(
                            GenericToolConstants.COMP_FOREACH_PROP, null);
            toolDef.setJrnlExecForEach(Boolean.valueOf(
                    execForEach));

            assert toolComp.getNovaCount() == 1 : "More than one structure" +
                    " Nova";
            // Keeps getNovaAt(0) from running on a childless component, which then leaves the
            // entry unset.
            if (toolComp.getNovaCount() > 0) {
                Nova structNova = toolComp.getNovaAt(0);
                toolDef.setJrnlEntry(
                        _helper.flattenStructure(structNova, false));
            }
       } catch (NoSuchItemException nsie) {
            // Wraps Nova lookup failures so that callers only handle ToolEditorException.
            throw new ToolEditorException(nsie);
       }
    }
    
} // END class JournalDefinitionBuilder
