/*
 * Serves the "tool" WAAPI commands: it lists the tool names held by ServerToolStoreManager, and it
 * creates, modifies, creates-or-replaces or deletes tools from a vector of serialized tool
 * strings. Each write command first calls isDeprecatedFormat, which trims the entries in place and
 * picks one of two paths. Legacy entries are handed whole to ToolWAAPICompatibilityHandler;
 * namespaced entries are handled here. On the namespaced path each entry is parsed into a Nova,
 * checked by WAAPIToolValidator, rewritten by WAAPIToolConverter and stored. Failures are gathered
 * in one WAAPIError so the remaining entries still run, and an empty return string means no entry
 * failed.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.ncw.waapi.WAAPIHandler;
import com.velvedex.ncw.waapi.WAAPIMessage;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * WAAPI handler for Tools. Provides CRUD operations for Tools. 
 */
public class ToolWAAPIHandler extends WAAPIHandler {

    private static final String TOOL_HANDLER_NAME = "tool";
    /**
     * These prefixes are told apart in isDeprecatedFormat: namespaced entries start with "tool("
     * and legacy ones with "tools(". Neither string is a prefix of the other, so an entry matches
     * at most one of them.
     */
    private static final String REC_FORMAT_PREFIX = "tool(";
    private static final String DEP_FORMAT_PREFIX = "tools(";
    
    /**
     * Mode codes for saveTool. CREATE rejects names already stored, MODIFY rejects names not
     * stored, and CREATEORREPLACE runs neither check before addTool.
     */
    private static final int CREATE_MODE = 0;
    private static final int MODIFY_MODE = 1;
    private static final int CREATEORREPLACE_MODE = 2;
    
    private WAVEDataParser _novaParser;
    private ToolWAAPICompatibilityHandler _compHandler;
    private WAAPIToolConverter _converter;
    private WAAPIToolValidator _validator;
    /**
     * Every translated message and validator call in this handler uses this locale; no caller
     * locale is consulted.
     */
    private Locale _defaultLocale = new Locale("en", "us");
    
    /**
     * Each handler builds its own parser, compatibility handler, converter and validator once, and
     * reuses them for every command.
     */
    public ToolWAAPIHandler(){
        super();
        _novaParser = new WAVEDataParser();
        _compHandler = new ToolWAAPICompatibilityHandler();
        _converter = new WAAPIToolConverter();
        _validator = new WAAPIToolValidator();
    }

    @Override
    public String getHandlerName() {
        return TOOL_HANDLER_NAME;
    }
    
    /**
     * Fetches the stored tool names, sorts them case-insensitively and returns a header line, a
     * line of stars, then one name per line. For example, stored names beta and Alpha come back as
     * Alpha, then beta.
     */
    public String getList(Vector filters) {
        WAAPIMessage msg = new WAAPIMessage();

        List tools = ServerToolStoreManager.getInstance().getToolNames();
        String[] toolsArray = (String[])(String[])tools.toArray(new String[tools.size()]);
        Arrays.sort(toolsArray, Utility.STR_IGNORE_CASE_COMP);
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "tooleditor");
        msg.addMessage(translator.str("waapi.toollist.header", "Tools hosted on the server:"));
        msg.addMessage(Utility.appendStars());
        for (int i = 0; i < toolsArray.length; i++) {
            msg.addMessage(toolsArray[i]);
        }
        
        return msg.getMessages();
    }
    
    /**
     * The create entry point. A mixed-format error returns the prefixed message before any tool is
     * touched, legacy entries go wholly to the compatibility handler, and otherwise saveTool runs
     * in CREATE_MODE. A null or empty vector makes isDeprecatedFormat throw
     * IllegalArgumentException, which is not caught here.
     */
    public String createTool(Vector toolData) {
        WAAPIError error = new WAAPIError();
        boolean deprecated = isDeprecatedFormat(toolData, error);
        if (error.hasError()) {
            LogFile.println("ERROR ToolWAAPIHandler.createTool() " + error.getMessages()); 
            return error.addErrorPrefix().getMessages();
        } else if (deprecated) {
            return _compHandler.createTool(toolData);             
        } else { // New format...
            Utility.debug(2, "ToolWAAPIHandler.createTool(): Creating Tool(s): " + toolData.size());
            // toolsSaved is only logged. The return value carries errors but no count, so a partly
            // failed batch returns the error text even though other tools in it were stored.
            int toolsSaved = saveTool(toolData, error, CREATE_MODE);
            Utility.debug(2, "ToolWAAPIHandler.createTool(): Created Tool(s): " + toolsSaved);
            return (error.hasError() ? error.addErrorPrefix().getMessages() : "" );
        }
    }
    
    /**
     * Same flow as createTool, but saveTool runs in MODIFY_MODE, so each named tool must already
     * be stored.
     */
    public String modifyTool(Vector toolData) {
        WAAPIError error = new WAAPIError();
        boolean deprecated = isDeprecatedFormat(toolData, error);
        if (error.hasError()) {
            LogFile.println("ERROR ToolWAAPIHandler.modifyTool() " + error.getMessages()); 
            return error.addErrorPrefix().getMessages();
        } else if (deprecated) {
            return _compHandler.modifyTool(toolData);             
        } else { // New format...
            Utility.debug(2, "ToolWAAPIHandler.modifyTool(): Modifying Tool(s): " + toolData.size());
            int toolsSaved = saveTool(toolData, error, MODIFY_MODE);
            Utility.debug(2, "ToolWAAPIHandler.createTool(): Modified Tool(s): " + toolsSaved);
            return (error.hasError() ? error.addErrorPrefix().getMessages() : "" );
        }
    }
    
    /**
     * Same flow as createTool with CREATEORREPLACE_MODE, which skips both the duplicate check and
     * the existence check and runs only the full tool validation.
     */
    public String createOrReplaceTool(Vector toolData) { 
        WAAPIError error = new WAAPIError();
        boolean deprecated = isDeprecatedFormat(toolData, error);
        if (error.hasError()) {
            LogFile.println("ERROR ToolWAAPIHandler.createOrReplaceTool() " + error.getMessages()); 
            return error.addErrorPrefix().getMessages();
        } else if (deprecated) {
            return _compHandler.createOrReplaceTool(toolData);           
        } else { // New format...
            Utility.debug(2, "ToolWAAPIHandler.createOrReplaceTool(): Creating or replacing Tool(s): " + toolData.size());
            int toolsSaved = saveTool(toolData, error, CREATEORREPLACE_MODE);
            Utility.debug(2, "ToolWAAPIHandler.createTool(): Created or replaced Tool(s): " + toolsSaved);
            return (error.hasError() ? error.addErrorPrefix().getMessages() : "" );
        }
        
    }

    /**
     * Processes each entry independently and returns how many were stored. The count starts at the
     * entry total and drops by one for every entry that fails a check or throws. For example,
     * three entries where the second names an existing tool in CREATE_MODE return 2, with one
     * message in error. Each failing step appends its own message to the shared error, so one call
     * can report several failures.
     */
    private int saveTool(Vector toolData, WAAPIError error, int mode) {
        int toolsSaved = toolData.size();
        for (int i=0; i<toolData.size(); i++) { 
            try {
                // Each entry is parsed on its own, so a parse failure lands in the catch below and
                // affects only that entry.
                Nova toolNova = _novaParser.parseString((String)toolData.get(i));
                String toolName = getToolName(toolNova);

                // If duplicate and resource exists, return error
                assert mode > -1 && mode < 3: "Invalid mode";
                // The name check runs before full validation, so a duplicate or missing tool
                // yields one message and no further validation messages.
                if (mode == CREATE_MODE) {
                    boolean noError = _validator.validateDuplicateTool(toolName, error, _defaultLocale);
                    if (!noError) {
                        toolsSaved--;
                        continue;
                    }
                } else if (mode == MODIFY_MODE) {
                    boolean noError = _validator.validateToolExists(toolName, error, _defaultLocale);
                    if (!noError) {
                        toolsSaved--;
                        continue;
                    }
                }

                boolean noValidationError = _validator.validate(toolNova, error, _defaultLocale);
                if (!noValidationError) {
                    toolsSaved--;
                    continue;
                }
                
                // Conversion to the legacy structure changes the parsed Nova in place, and it must
                // happen before the Nova is wrapped in NCWTool, which is what the store keeps.
                _converter.convertTool(toolNova);
                ServerToolStoreManager.getInstance().addTool(new NCWTool(toolNova));
                Utility.debug(2, "ToolWAAPIHandler.saveTool(): Saved " + toolName);
            } catch(Exception e) {
                NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "tooleditor");
                error.addMessage(translator.format("error.generic.save", "Cannot save Tool - {0}", new String[]{e.toString()}));
                Utility.printStackTrace(e);
                toolsSaved--;
                continue;
                
            }
        }
        // All messages gathered for the batch are logged together as a single warning.
        if (error.hasError()) {
            LogFile.println("WARNING ToolWAAPIHandler.saveTool()" + error.getMessages());
        }
        return toolsSaved;
    }
    
    /**
     * Deletes by name, using the same format dispatch as the write commands. Each namespaced entry
     * is parsed only to read its name, must name a stored tool, and is then removed. toolsDeleted
     * counts down from the entry total like saveTool's counter and is only logged.
     */
    public String deleteTool(Vector toolData) { 
        WAAPIError error = new WAAPIError();
        boolean deprecated = isDeprecatedFormat(toolData, error);
        if (error.hasError()) {
            LogFile.println("ERROR ToolWAAPIHandler.deleteTool() " + error.getMessages());
            return error.addErrorPrefix().getMessages();
        } else if (deprecated) {
            return _compHandler.deleteTool(toolData);           
        } else { // New format...
            int toolsDeleted = toolData.size();
            Utility.debug(2, "ToolWAAPIHandler.deleteTool(): Deleting Tool(s): " + toolData.size());
            for (int i=0; i<toolData.size(); i++) { 
                try {
                    Nova toolNova = _novaParser.parseString((String)toolData.get(i));
                    String toolName = getToolName(toolNova);

                    // If non-existent and resource doesn't exist, return error
                    boolean noError = _validator.validateToolExists(toolName, error, _defaultLocale);
                    if (!noError) {
                        toolsDeleted--;
                        continue;
                    }

                    ServerToolStoreManager.getInstance().removeTool(toolName);
                    Utility.debug(2, "ToolWAAPIHandler.deleteTool(): Deleted " + toolName);
                } catch(Exception e) {
                    NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "tooleditor");
                    error.addMessage(translator.format("error.generic.delete", "Cannot delete Tool - {0}", new String[]{e.toString()}));
                    Utility.printStackTrace(e);
                    toolsDeleted--;
                    continue;
                }
            }
            if (error.hasError()) {
                LogFile.println("WARNING ToolWAAPIHandler.deleteTool()" + error.getMessages());
            }
            Utility.debug(2, "ToolWAAPIHandler.deleteTool(): Deleted Tool(s): " + toolsDeleted);
            return (error.hasError() ? error.addErrorPrefix().getMessages() : "" );
        }
    }

    /**
     * Any NoSuchItemException from reading the name property is caught by the per-entry catch
     * blocks in saveTool and deleteTool.
     */
    private String getToolName(Nova toolNova) throws NoSuchItemException {
        return (String)toolNova.getProperty("name");
    }
    
    /**
     * @return <code>true</code> when Tools are in the legacy, deprecated format. 
     * @throws IllegalArgumentException if no Tool data is available.
     */
    private boolean isDeprecatedFormat(Vector toolData, WAAPIError errors) throws IllegalArgumentException {
        // Null or empty input is rejected by an exception rather than an error message, so callers
        // return no WAAPI error text for it.
        if (toolData == null || toolData.size() < 1) 
            throw new IllegalArgumentException("Tool WAAPI commands not found.");
        // The first entry alone decides the format for the whole batch.
        String firstToolNova = ((String)toolData.get(0)).trim();
        boolean deprecated = firstToolNova.startsWith(DEP_FORMAT_PREFIX);
        // Ensure valid format...
        assert deprecated || firstToolNova.startsWith(REC_FORMAT_PREFIX):
            "Invalid Tool WAAPI command";
        // Trimmed values are written back into the caller's vector, so later parsing sees entries
        // without surrounding whitespace.
        toolData.set(0, firstToolNova); // use trimmed value 
        
        // Ensure that multiple commands use the same format...
        for (int i=1; i<toolData.size(); i++) { 
            String toolNovaStr = ((String)toolData.get(i)).trim();
            if (deprecated && toolNovaStr.startsWith(DEP_FORMAT_PREFIX)) {
                toolData.set(i, toolNovaStr);
                continue;
            } else if (!deprecated && toolNovaStr.startsWith(REC_FORMAT_PREFIX)) {
                toolData.set(i, toolNovaStr);
                continue;                
            }
            else {
                // Reached when an entry does not match the first entry's prefix, including an
                // entry that matches neither prefix. It records a mixed-format error and stops the
                // scan, leaving later entries untrimmed, and the callers then return that error
                // without processing any entry.
                NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(_defaultLocale, "tooleditor");
                errors.addMessage(translator.str("error.mixedformats", "Deprecated Tool WAAPI command format cannot be mixed with the recommended namespaced format"));
                return deprecated;
            }
        }
        return deprecated;
    }
    
}
