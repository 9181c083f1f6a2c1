/*
 * Builds the "cmdline" Nova for a command tool from a ToolDefinition and appends it to the saved
 * tool node. buildComponent adds one "command" child per platform in the fixed order Windows,
 * Solaris, Linux, HPUX, AIX, whether or not that platform is enabled. Each child carries the
 * platform name, its enabled flag and the tool-wide foreach flag, and holds a "path" node built by
 * parsing the command text with CMDLINE_PARAM_PATTERN.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

import java.util.regex.Matcher;

class CommandCompBuilder implements ComponentBuilder, CommandToolConstants {

    private ComponentBuilderHelper _helper;

    public CommandCompBuilder() {
        _helper = new ComponentBuilderHelper();
    }

    /**
     *		Example:
     *		cmdline--+--command+--path---+--literal
     *				 |			         +--param
     *				 |						:
     *				 \--command--path
     *							  :
     */
    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        Nova cmdNova = new Nova("cmdline");

        // All five platforms are always written; the "enabled" property, not the node's absence,
        // marks an unused one.
        addCmdNode(toolDef, cmdNova, "Windows", toolDef.isCmdWinPlaf(), toolDef.getCmdWinCmd());
        addCmdNode(toolDef, cmdNova, "Solaris", toolDef.isCmdSolPlaf(), toolDef.getCmdSolCmd());
        addCmdNode(toolDef, cmdNova, "Linux", toolDef.isCmdLinPlaf(), toolDef.getCmdLinCmd());
        addCmdNode(toolDef, cmdNova, "HPUX", toolDef.isCmdHpuxPlaf(), toolDef.getCmdHpuxCmd());
        addCmdNode(toolDef, cmdNova, "AIX", toolDef.isCmdAixPlaf(), toolDef.getCmdAixCmd());

        saveTool.addNova(cmdNova);
    }

    /** 
     *	@param platform the platform name stored in the 'platform' attribute
     *		 of the command Nova
     *	@param command the command itself
     */
    private void addCmdNode(ToolDefinition toolDef, Nova cmdNova, String platform, boolean platfSel, String command) {
        Nova cmdNode = new Nova("command");
        cmdNode.setProperty("platform", platform);
        cmdNode.setProperty("enabled", Boolean.valueOf(platfSel).toString());
        // Every command node repeats the same tool-wide foreach value; the definition side reads
        // it from the first node only.
        cmdNode.setProperty("foreach", Boolean.valueOf(toolDef.isCmdExecForEach()).toString());
        // A null command becomes "", since Pattern.matcher does not accept null.
        Nova cmd = convertPath(command == null ? "" : command);
        cmdNode.addNova(cmd);
        cmdNova.addNova(cmdNode);
    }

    /**
     *	Converts the command text of the GUI version to a structured version of the command path.
     */
    private Nova convertPath(String pathText) {
        Matcher matcher = CMDLINE_PARAM_PATTERN.matcher(pathText);
        Nova pathNova = new Nova("path");
        // Splits the text into path children according to the parameter matches.
        _helper.convertToStructuredFormat(pathText, matcher, pathNova);
        return pathNova;
    }
}
