package com.velvedex.ncw.tooleditor;

import com.velvedex.ncw.tooleditor.admin.ToolValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/** Class for validating all data related to a ToolDefinition before it is saved to the database
 **/
class ToolDefinitionValidator {
    private static final String LABEL_HPUX_CMD  = "hpuxCmdLabel";
    private static final String LABEL_LIN_CMD   = "linCmdLabel";
    private static final String LABEL_SOL_CMD   = "solCmdLabel";
    private static final String LABEL_WIN_CMD   = "winCmdLabel";
    private static final String LABEL_CGI_URL   = "cgiUrlLabel";
    private static final String LABEL_JRNL_ENTRY= "jrnlEntryLabel";
    private static final String LABEL_SQL_COMMANDS="sqlCommandsLabel";
    private static final String LABEL_NAME_FIELD ="nameFieldLabel";
    private static final String LABEL_SCRIPT_CMD="scriptCommandsLabel";

    private ToolValidator _validator = new ToolValidator();

    /** Validate the tool-based data in the specified ToolDefinitionForm, placing all errors
     *  into the specified ActionErrors object
     **/
    void validate(ToolDefinitionForm toolDef, ActionErrors errors) {
        String origName = toolDef.getNameFieldOrig();
        String currName = toolDef.getNameField();

        Utility.debug(2,"ToolDefinitionValidator.validate(): Validating " + currName + "...");

        //check to see if the tool name is valid
        ValidationResult nameResult = _validator.checkToolName(currName);
        if (nameResult.hasError()) {
            errors.add(LABEL_NAME_FIELD,new ActionMessage(nameResult.getMsgKey()));
        }

        //check for duplicate tool name ONLY if no errors occurred previously
        if (errors.isEmpty()) {
            //Note: must check to see if toolname has changed
            // - if so, do AddToolValidator check
            // - if not, do UpdateToolValidator check
            if ((origName != null) && (!"".equals(origName))) {
                if (origName.equals(currName)) {
                    //original and current names match, so do updatevalidator-type check
                    ValidationResult existResult = _validator.checkToolExists(currName);
                    if (existResult.hasError()) {
                        errors.add(LABEL_NAME_FIELD,new ActionMessage(existResult.getMsgKey()));
                    }
                }
                else { //original and current names do NOT match so do addvalidator-type check
                    ValidationResult duplResult = _validator.checkDuplicateTool(currName);
                    if (duplResult.hasError()) {
                        errors.add(LABEL_NAME_FIELD,new ActionMessage(duplResult.getMsgKey()));
                    }
                }
            }
            else { //no original name is available (possibly an add?)
                    ValidationResult duplResult = _validator.checkDuplicateTool(currName);
                     if (duplResult.hasError()) {
                         errors.add(LABEL_NAME_FIELD,new ActionMessage(duplResult.getMsgKey()));
                     }
            }
        }

        //validate the tool contents based on the tool type
        validateToolContent(toolDef,errors);

        if (errors.isEmpty()) {
            Utility.debug(2,"ToolDefinitionValidator.validate(): Validated " + currName);
        }
        else {//print error to log as well
            LogFile.println("WARNING ToolDefinitionValidator.validate() Failed validation: " + currName);
        }
    }

    /**
     * Checks only the fields of the selected type; fields for the other types may hold anything.
     * An unknown or null type adds no error.
     */
    private void validateToolContent(ToolDefinitionForm toolDef, ActionErrors errors) {
        String toolType = toolDef.getTypeField();
        if ("SQL".equals(toolType)) {
            //must validate sql command text and perhaps journal entry text
            //content
            ValidationResult sqlResult = _validator.checkSqlCmd(toolDef.getSqlCommands());
            if (sqlResult.hasError()) {
                errors.add(LABEL_SQL_COMMANDS,new ActionMessage(sqlResult.getMsgKey()));
            }
            //journal
            ValidationResult jrnlResult = _validator.checkJournalEntry(toolDef.getJrnlEntry());
            if (jrnlResult.hasError()) {
                errors.add(LABEL_JRNL_ENTRY,new ActionMessage(jrnlResult.getMsgKey()));
            }
        }
        else if ("CGI/URL".equals(toolType)) {
            ValidationResult cgiResult = _validator.checkCgiUrl(toolDef.getCgiUrl());
            if (cgiResult.hasError()) {
                errors.add(LABEL_CGI_URL,new ActionMessage(cgiResult.getMsgKey()));
            }
        }
        else if ("Command".equals(toolType)) {
            validateCmdToolContent(toolDef,errors);
        }
        else if ("Script".equals(toolType)) {
            //must validate script command text
            ValidationResult scriptResult = _validator.checkScriptCmd(toolDef.getScriptCommands());
            if (scriptResult.hasError()) {
                errors.add(LABEL_SCRIPT_CMD,new ActionMessage(scriptResult.getMsgKey()));
            }
        }
    }

    /**
     * Each platform's command is checked only when its checkbox is ticked, and the checks are
     * independent, so several platforms can fail together. A Command tool with no platform ticked
     * passes here.
     */
    private void validateCmdToolContent(ToolDefinitionForm toolDef, ActionErrors errors) {
        //win
        if (toolDef.isCmdWinPlaf()) {
            //validate windows command
            ValidationResult winCmdResult = _validator.checkExecCmd(toolDef.getCmdWinCmd());
            if (winCmdResult.hasError()) {
                errors.add(LABEL_WIN_CMD,new ActionMessage(winCmdResult.getMsgKey()));
            }
        }
        //sol
        if (toolDef.isCmdSolPlaf()) {
            //validate solaris command
            ValidationResult solCmdResult = _validator.checkExecCmd(toolDef.getCmdSolCmd());
            if (solCmdResult.hasError()) {
                errors.add(LABEL_SOL_CMD,new ActionMessage(solCmdResult.getMsgKey()));
            }
        }
        //lin
        if (toolDef.isCmdLinPlaf()) {
            //validate linux command
            ValidationResult linCmdResult = _validator.checkExecCmd(toolDef.getCmdLinCmd());
            if (linCmdResult.hasError()) {
                errors.add(LABEL_LIN_CMD,new ActionMessage(linCmdResult.getMsgKey()));
            }
        }
        //hpux
        if (toolDef.isCmdHpuxPlaf()) {
            //validate hpux command
            ValidationResult hpuxCmdResult = _validator.checkExecCmd(toolDef.getCmdHpuxCmd());
            if (hpuxCmdResult.hasError()) {
                errors.add(LABEL_HPUX_CMD,new ActionMessage(hpuxCmdResult.getMsgKey()));
            }
        }
        //aix
        if (toolDef.isCmdAixPlaf()) {
            //validate aix command
            ValidationResult aixCmdResult = _validator.checkExecCmd(toolDef.getCmdAixCmd());
            if (aixCmdResult.hasError()) {
                // The key is written out here rather than as a constant, but it must still match
                // the AIX command field's label on the page, or the error will not show beside
                // that field.
                errors.add("aixCmdLabel",new ActionMessage(aixCmdResult.getMsgKey()));
            }
        }
    }
}
