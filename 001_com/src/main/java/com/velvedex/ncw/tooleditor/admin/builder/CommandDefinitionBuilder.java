/*
 * Reads a saved "cmdline" Nova back into the per-platform command fields of a ToolDefinition.
 * Validation requires a non-empty cmdline whose children are all "command" nodes. The tool-wide
 * foreach flag is taken from the first child only. Each child is then dispatched on its "platform"
 * property to set that platform's enabled flag and command text, the text being the flattened form
 * of the child's first node. NoSuchItemException from Nova access is rethrown wrapped in
 * ToolEditorException.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

/**
 * This builder analyzes a command Nova component and updates the definition accordingly.
 *
 */
public class CommandDefinitionBuilder implements DisplayDefinitionBuilder, CommandToolConstants {

    private DefinitionBuilderHelper _helper;

    CommandDefinitionBuilder() {
        _helper = new DefinitionBuilderHelper();
    }

    /**
     * cmdline--+--command---path--pathitem
     *          |           :
     *          \--command---path--pathitem
     *
     */
    public void buildDefinition(Nova toolComp, ToolDefinition toolDef) throws ToolEditorException {
        if (!isValidCmdComp(toolComp)) {
            throw new ToolEditorException("Invalid Command component Nova:\n" + toolComp);
        }
        try {
            // Safe to read child 0 here because validation rejected an empty cmdline.
            setExecForEach(toolComp, toolDef);
            // A platform missing from the node leaves its fields unchanged, and a repeated
            // platform overwrites the earlier one.
            for (int i = 0; i < toolComp.getNovaCount(); i++) {
                Nova childCmdNova = toolComp.getNovaAt(i);
                String platform = (String) childCmdNova.getProperty("platform");
                // Platform names must match exactly, including case, the strings the command
                // component builder writes.
                if ("Windows".equals(platform)) {
                    String winEnabled = (String) childCmdNova.getProperty("enabled");
                    // Boolean.valueOf gives true only for "true" in any case, so a missing flag
                    // reads as disabled.
                    toolDef.setCmdWinPlaf(Boolean.valueOf(winEnabled));
                    // The first child is taken as the path; validation does not check its type.
                    String winCmd = _helper.flattenStructure(childCmdNova.getNovaAt(0), true);
                    toolDef.setCmdWinCmd(winCmd);
                } else if ("Solaris".equals(platform)) {
                    String solEnabled = (String) childCmdNova.getProperty("enabled");
                    toolDef.setCmdSolPlaf(Boolean.valueOf(solEnabled));
                    String solCmd = _helper.flattenStructure(childCmdNova.getNovaAt(0), true);
                    toolDef.setCmdSolCmd(solCmd);
                } else if ("Linux".equals(platform)) {
                    String linEnabled = (String) childCmdNova.getProperty("enabled");
                    toolDef.setCmdLinPlaf(Boolean.valueOf(linEnabled));
                    String linCmd = _helper.flattenStructure(childCmdNova.getNovaAt(0), true);
                    toolDef.setCmdLinCmd(linCmd);
                } else if ("HPUX".equals(platform)) {
                    String hpuxEnabled = (String) childCmdNova.getProperty("enabled");
                    toolDef.setCmdHpuxPlaf(Boolean.valueOf(hpuxEnabled));
                    String hpuxCmd = _helper.flattenStructure(childCmdNova.getNovaAt(0), true);
                    toolDef.setCmdHpuxCmd(hpuxCmd);
                } else if ("AIX".equals(platform)) {
                    String aixEnabled = (String) childCmdNova.getProperty("enabled");
                    toolDef.setCmdAixPlaf(Boolean.valueOf(aixEnabled));
                    String aixCmd = _helper.flattenStructure(childCmdNova.getNovaAt(0), true);
                    toolDef.setCmdAixCmd(aixCmd);
                } else {
                    // Thrown after earlier children were already applied, so toolDef can be left
                    // partly updated.
                    throw new ToolEditorException("Unrecognized platform: " + platform);
                }
            } // end for
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
    }

    private boolean isValidCmdComp(Nova cmdComp) {
        if (cmdComp == null) return false;
        if ("cmdline".equals(cmdComp.getType())) {
            // A cmdline with no command children is invalid.
            if (cmdComp.getNovaCount() <= 0) return false;
            for (int i = 0; i < cmdComp.getNovaCount(); i++) {
                Nova childNova = cmdComp.getNovaAt(i);
                if (!"command".equals(childNova.getType())) return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void setExecForEach(Nova toolComp, ToolDefinition toolDef) throws NoSuchItemException {
        // Restates the precondition that buildDefinition's validation already enforces.
        assert (toolComp.getNovaCount() > 0) : "Invalid toolComp:\n" + toolComp;
        Nova childNova = toolComp.getNovaAt(0);
        String forEach = (String) childNova.getProperty("foreach");
        toolDef.setCmdExecForEach(Boolean.valueOf(forEach));
    }
}
