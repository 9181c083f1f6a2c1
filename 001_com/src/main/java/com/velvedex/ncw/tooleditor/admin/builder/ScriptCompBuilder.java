/*
 * Turns the script settings of a tool definition into a "script" Nova with foreach and language
 * properties and children built from the script text, then appends it to the save tool.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

import java.util.regex.Matcher;

/**
 * Handles the building of the script component.
 */
class ScriptCompBuilder implements ComponentBuilder, ScriptToolConstants {

    private ComponentBuilderHelper _helper = new ComponentBuilderHelper();

    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        Nova scriptNode = new Nova(SCRIPT_NODE);

        // Stored as the text "true" or "false", which ScriptDefinitionBuilder reads back with
        // Boolean.valueOf.
        scriptNode.setProperty("foreach", Boolean.valueOf(
                toolDef.isScriptExecForEach()).toString());
        scriptNode.setProperty(SCRIPT_LANGUAGE_PROP, toolDef
                .getScriptLanguage());

        //let it model the sql component here, and build up the structure
        String script = toolDef.getScriptCommands();
        // A null script becomes empty so the matcher is always given a non-null string.
        script = script == null ? "" : script;
        addSubElements(script, scriptNode);

        saveTool.addNova(scriptNode);
    }

    private void addSubElements(String text, Nova scriptNova) {
        Matcher matcher = SCRIPT_PARAM_PATTERN.matcher(text);

        _helper.convertToStructuredFormat(text, matcher, scriptNova);
    }
}
