/*
 * Rewrites a parsed tool Nova in place from the namespaced WAAPI form into the structured legacy
 * form that ToolWAAPIHandler.saveTool stores. convertTool walks the tool's direct children and
 * dispatches each one by node type. Access nodes stay as they are. For sql, journal, cgiurl,
 * cmdline and script nodes, ComponentBuilderHelper parses the flat text property with a
 * type-specific parameter pattern into structured content, and the flat property is then removed.
 * Unknown component types are logged and left unchanged, and a NoSuchItemException surfaces as
 * ToolWAAPIException.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.builder.CGIToolConstants;
import com.velvedex.ncw.tooleditor.admin.builder.CommandToolConstants;
import com.velvedex.ncw.tooleditor.admin.builder.ComponentBuilderHelper;
import com.velvedex.ncw.tooleditor.admin.builder.SQLJournalToolConstants;
import com.velvedex.ncw.tooleditor.admin.builder.ScriptToolConstants;
import com.velvedex.wave.utility.LogFile;

import java.util.regex.Matcher;

/**
 * [Internal class]
 * Converts Tools in the new format to the legacy format.
 */
class WAAPIToolConverter implements WAAPIToolConstants {

    /**
     * One helper is shared by all conversions and performs the pattern-driven parsing into
     * structured nodes.
     */
    private ComponentBuilderHelper _helper;

    WAAPIToolConverter() {
        _helper = new ComponentBuilderHelper();
    }
    
    /**
     * The loop index stays valid because each conversion changes only the children of one
     * component, never the tool's own child list.
     */
    void convertTool(Nova waapiTool) throws ToolWAAPIException {
        try {
            // Currently, tool components are the direct child nodes
            for (int i=0; i<waapiTool.getNovaCount(); i++) { 
                Nova toolComp = waapiTool.getNovaAt(i);
                String compType = toolComp.getType();
                if ("access".equals(compType)) {
                    // Access components are left unchanged
                    continue;
                }
                else if ("sql".equals(compType)) 
                    convertSQLComp(toolComp);
                else if ("journal".equals(compType)) 
                    convertJournalComp(toolComp);
                else if ("cgiurl".equals(compType))
                    convertCGIComp(toolComp);
                else if ("cmdline".equals(compType)) 
                    convertCommandComp(toolComp);
                else if ("script".equals(compType)) 
                    convertScriptComp(toolComp);
                else {
                    LogFile.println("WARNING WAAPIToolConverter.convertTool() Unrecognized Tool component: " + compType);
                }
            }
        } catch(NoSuchItemException nsie) {
            // A NoSuchItemException from any component stops conversion of the rest, while
            // components handled earlier stay converted.
            throw new ToolWAAPIException(nsie);
        }
    }
    
    /**
     * Every child of a cmdline component is a command. Its executable text becomes a path child,
     * parsed with the command-line parameter pattern.
     */
    private void convertCommandComp(Nova toolComp) throws NoSuchItemException {
        for (int i=0; i<toolComp.getNovaCount(); i++) {
            Nova cmdNova = toolComp.getNovaAt(i);
            String executable = (String)cmdNova.getProperty(COMMAND_EXEC_PROP);
            Matcher matcher = CommandToolConstants.CMDLINE_PARAM_PATTERN.matcher(executable);
            Nova pathNova = new Nova("path");
            _helper.convertToStructuredFormat(executable, matcher, pathNova);
            cmdNova.addNova(pathNova);
            cmdNova.removeProperty(COMMAND_EXEC_PROP);
        } 
    }
    
    private void convertCGIComp(Nova toolComp) throws NoSuchItemException {
        // The url property is copied into a buffer and removed. detachCGIURLQueryStr then cuts the
        // query string out of the buffer, so the url child is built from the address without its
        // query.
        StringBuffer cgiUrlBuf = new StringBuffer((String)toolComp.getProperty(CGIURL_URL_PROP));
        toolComp.removeProperty(CGIURL_URL_PROP);
        String urlQueryStr = _helper.detachCGIURLQueryStr(cgiUrlBuf); // trims cgiUrl
        
        // Persist the CGI URL with parameters, in structured format
        Nova urlNova = new Nova("url");
        Matcher matcher = CGIToolConstants.CGI_PARAM_PATTERN.matcher(cgiUrlBuf.toString());
        _helper.convertToStructuredFormat(cgiUrlBuf.toString(), matcher, urlNova);
        
        // Field names are read, and the fieldlist child removed, before the url and query children
        // are added. That way child 0 read there is still the incoming fieldlist, and it is
        // replaced by the two new children.
        String[] cgiFields = extractCgiFields(toolComp);
        Nova queryNova = _helper.convertCGIQueryStr(urlQueryStr, cgiFields);

        toolComp.addNova(urlNova);
        toolComp.addNova(queryNova);
    }
    
    /**
     * Returns the name of each field under the fieldlist child and detaches that fieldlist. With
     * no children the result is an empty array and nothing is removed.
     */
    private String[] extractCgiFields(Nova toolComp) throws NoSuchItemException {
        int fieldListCount = toolComp.getNovaCount();
        if (fieldListCount < 1)
            return new String[0];
            
        // There should only be one fieldlist...
        assert fieldListCount == 1: "More than one fieldlist.";
        Nova fieldList = toolComp.getNovaAt(0); // only one fieldlist possible
        toolComp.removeNova(fieldList);
        
        String[] cgiFields = new String[fieldList.getNovaCount()];
        for (int i=0; i<fieldList.getNovaCount(); i++) {
            Nova field = fieldList.getNovaAt(i);
            // Clients should only be producing field nodes. Validation should ensure this.
            assert CGIURL_FIELD_NODE.equals(field.getType()): "Wrong fieldlist subnode type.";
            cgiFields[i] = (String)field.getProperty(CGIURL_FIELD_NAME_PROP);
        }
        return cgiFields;
    }
    
    private void convertJournalComp(Nova toolComp) throws NoSuchItemException {
        // Journal and SQL components get the same fixed url property and a structure child parsed
        // with the shared SQL/journal parameter pattern.
        toolComp.setProperty("url", "$(SERVER)/_tb37b/ael/Tool/Controller");
        String jrnlEntry = (String)toolComp.getProperty(JOURNAL_ENTRY_PROP);
        Nova structNova = new Nova("structure");
        Matcher matcher = SQLJournalToolConstants.SQL_JOURNAL_PARAM_PATTERN.matcher(jrnlEntry);
        _helper.convertToStructuredFormat(jrnlEntry, matcher, structNova);
        toolComp.addNova(structNova);
        toolComp.removeProperty(JOURNAL_ENTRY_PROP);
    }
    
    /**
     * Same steps as convertJournalComp, reading the command property instead of the entry
     * property.
     */
    private void convertSQLComp(Nova toolComp) throws NoSuchItemException {
        toolComp.setProperty("url", "$(SERVER)/_tb37b/ael/Tool/Controller");
        String sqlCmd =  (String)toolComp.getProperty(SQL_COMMAND_PROP);
        Nova structNova = new Nova("structure");
        
        Matcher matcher = SQLJournalToolConstants.SQL_JOURNAL_PARAM_PATTERN.matcher(sqlCmd);
        _helper.convertToStructuredFormat(sqlCmd, matcher, structNova);
        toolComp.addNova(structNova);
        toolComp.removeProperty(SQL_COMMAND_PROP);
    }
    
    /**
     * Unlike the other types, script parameters are written directly onto the component rather
     * than into a new child, and the language property is set to JavaScript.
     */
    private void convertScriptComp(Nova toolComp) throws NoSuchItemException {
        String scriptCmd =  (String)toolComp.getProperty(SCRIPT_COMMAND_PROP);
        Matcher matcher = ScriptToolConstants.SCRIPT_PARAM_PATTERN.matcher(scriptCmd);
        _helper.convertToStructuredFormat(scriptCmd, matcher, toolComp);
        toolComp.setProperty("language", "JavaScript");
        toolComp.removeProperty(SCRIPT_COMMAND_PROP);
    }
}
