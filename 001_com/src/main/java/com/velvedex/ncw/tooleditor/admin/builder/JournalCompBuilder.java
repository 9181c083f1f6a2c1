package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

/**
 * Builds the journal component: journal(foreach, url){structure{...}}. An empty journal entry
 * means the tool writes no journal, so no component is added.
 */
class JournalCompBuilder implements ComponentBuilder, SQLJournalToolConstants {

    private ComponentBuilderHelper _helper = new ComponentBuilderHelper();

    public void buildComponent(ToolDefinition toolDef, Nova saveTool) {
        String entry = toolDef.getJrnlEntry();
        // Null or empty means no journal; an entry of only spaces still builds one.
        if (entry == null || "".equals(entry)) {
            return;
        }
        Nova jrnlNova = new Nova("journal");
        // foreach is stored as the text true or false. The url only has to be present.
        jrnlNova.setProperty(GenericToolConstants.COMP_FOREACH_PROP,
                Boolean.valueOf(toolDef.isJrnlExecForEach()).toString());
        jrnlNova.setProperty("url", CONTROLLER_URL);
        Nova structNova = new Nova(STRUCTURE_NODE);
        // The matcher must be made on the same string the helper is given.
        _helper.convertToStructuredFormat(entry, SQL_JOURNAL_PARAM_PATTERN.matcher(entry), structNova);
        jrnlNova.addNova(structNova);
        saveTool.addNova(jrnlNova);
    }
}
