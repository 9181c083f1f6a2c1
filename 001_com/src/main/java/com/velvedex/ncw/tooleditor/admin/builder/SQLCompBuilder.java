/*
 * Adds an sql component to the tool Nova being saved. It holds the foreach flag, the controller
 * URL and a structure node, and the shared helper fills that node from the SQL commands using the
 * SQL/journal parameter pattern.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

/**
 * Builds the SQL component: sql(foreach, url){structure{text|field|prompt|variable...}}.
 */
class SQLCompBuilder implements ComponentBuilder, SQLJournalToolConstants {

    private ComponentBuilderHelper _helper = new ComponentBuilderHelper();

    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        Nova sqlNova = new Nova("sql");
        sqlNova.setProperty(GenericToolConstants.COMP_FOREACH_PROP,
                Boolean.valueOf(toolDef.isSqlExecForEach()).toString());
        sqlNova.setProperty("url", CONTROLLER_URL);
        // Null commands become an empty string, so the matcher and the helper always get text. The
        // sql component is added even then, while JournalCompBuilder adds nothing for an empty
        // entry.
        String sql = toolDef.getSqlCommands() == null ? "" : toolDef.getSqlCommands();
        Nova structNova = new Nova(STRUCTURE_NODE);
        _helper.convertToStructuredFormat(sql, SQL_JOURNAL_PARAM_PATTERN.matcher(sql), structNova);
        sqlNova.addNova(structNova);
        saveTool.addNova(sqlNova);
    }
}
