/*
 * Holds the editor state for one tool definition as a Struts form bean, covering the four tool
 * types SQL, CGI/URL, Command and Script. The constructor runs reset to load the defaults, Struts
 * fills the fields through the setters from the posted request, and then validate hands the whole
 * form to ToolDefinitionValidator, which reads the values back through the getters. On failure,
 * repopulateSelectLists rebuilds the dual-list boxes from the posted highlight arrays so the input
 * page can be shown again. The four list pairs share one convention: a Collection of options plus
 * a String array of highlighted entries.
 */
package com.velvedex.ncw.tooleditor;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Serves as the Struts form bean and also, through ToolDefinition, as the value object the admin
 * layer reads.
 */
public class ToolDefinitionForm extends ActionForm implements ToolDefinition {
    private String _nameField;
    /**
     * Name the tool had when the form was loaded. The validator compares it with _nameField: if it
     * is non-empty and equal, it runs the existence check; if it differs, or is null or empty, it
     * runs the duplicate-name check instead.
     */
    private String _nameFieldOrig;
    /**
     * Must exactly match one of the _toolTypes strings, because the validator picks its content
     * checks by string equality; any other value gets the name checks only.
     */
    private String _typeField;
    /**
     * Options for the tool-type selector, which are the same literals the validator compares
     * against.
     */
    private Collection _toolTypes;
    private String _sqlCommands;
    private boolean _sqlExecForEach;
    private String _jrnlEntry;
    private boolean _jrnlExecForEach;
    private String _cgiUrl;
    private Collection _cgiFieldsAvail;
    /**
     * Entries posted as highlighted in the available CGI-fields box; validate turns them back into
     * the option list when validation fails.
     */
    private String[] _cgiFieldsAvailHilited;
    private Collection _cgiFieldsSelected;
    private String[] _cgiFieldsSelHilited;
    private String _cgiMethod;
    private String _cgiOpen;
    private String _cgiSpecWinName;
    private boolean _cgiExecForEach;
    private boolean _cgiWinForEach;
    /**
     * Each Plaf flag enables its platform command. The validator checks a platform's command only
     * while its flag is true.
     */
    private boolean _cmdWinPlaf;
    private String _cmdWinCmd;
    private boolean _cmdSolPlaf;
    private String _cmdSolCmd;
    private boolean _cmdLinPlaf;
    private String _cmdLinCmd;
    private boolean _cmdHpuxPlaf;
    private String _cmdHpuxCmd;
    private boolean _cmdAixPlaf;
    private String _cmdAixCmd;
    private boolean _cmdExecForEach;
    private String _scriptCommands;
    private String _scriptLanguage;
    private boolean _scriptExecForEach;
    private Collection _accessGroupsAvail;
    private String[] _accessGroupsAvailHilited;
    private Collection _accessGroupsSelected;
    private String[] _accessGroupsSelHilited;
    private Collection _accessClassesAvail;
    private String[] _accessClassesAvailHilited;
    private Collection _accessClassesSelected;
    private String[] _accessClassesSelHilited;

    /**
     * Each form instance owns its own validator, so validate never shares validator state with
     * another form.
     */
    private ToolDefinitionValidator _validator = new ToolDefinitionValidator();

    public ToolDefinitionForm() {
        super();
        // reset ignores both of its arguments, so nulls are accepted here and every field starts
        // at a non-null default.
        reset(null,null);
    }

    public String getJrnlEntry() {
        return _jrnlEntry;
    }

    public void setJrnlEntry(String jrnlEntry) {
        _jrnlEntry = jrnlEntry;
    }

    public boolean isJrnlExecForEach() {
        return _jrnlExecForEach;
    }

    public void setJrnlExecForEach(boolean jrnlExecForEach) {
        _jrnlExecForEach = jrnlExecForEach;
    }

    public String getSqlCommands() {
        return _sqlCommands;
    }

    public void setSqlCommands(String sqlCommands) {
        _sqlCommands = sqlCommands;
    }

    public boolean isSqlExecForEach() {
        return _sqlExecForEach;
    }

    public void setSqlExecForEach(boolean sqlExecForEach) {
        _sqlExecForEach = sqlExecForEach;
    }

    public String getNameField() {
        return _nameField;
    }

    public void setNameField(String nameField) {
        _nameField = nameField;
    }

    public String getNameFieldOrig() {
        return _nameFieldOrig;
    }

    public void setNameFieldOrig(String nameFieldOrig) {
        _nameFieldOrig = nameFieldOrig;
    }

    public String getTypeField() {
        return _typeField;
    }

    public void setTypeField(String typeField) {
        _typeField = typeField;
    }

    public Collection getToolTypes() {
        return _toolTypes;
    }

    public void setToolTypes(Collection toolTypes) {
        _toolTypes = toolTypes;
    }

    public String getCgiUrl() {
        return _cgiUrl;
    }

    public void setCgiUrl(String cgiUrl) {
        _cgiUrl = cgiUrl;
    }

    public Collection getCgiFieldsAvail() {
        return _cgiFieldsAvail;
    }

    public void setCgiFieldsAvail(Collection cgiFieldsAvail) {
        _cgiFieldsAvail = cgiFieldsAvail;
    }

    public String[] getCgiFieldsAvailHilited() {
        return _cgiFieldsAvailHilited;
    }

    public void setCgiFieldsAvailHilited(String[] cgiFieldsAvailHilited) {
        _cgiFieldsAvailHilited = cgiFieldsAvailHilited;
    }

    public Collection getCgiFieldsSelected() {
        return _cgiFieldsSelected;
    }

    public void setCgiFieldsSelected(Collection cgiFieldsSelected) {
        _cgiFieldsSelected = cgiFieldsSelected;
    }

    public String[] getCgiFieldsSelHilited() {
        return _cgiFieldsSelHilited;
    }

    public void setCgiFieldsSelHilited(String[] cgiFieldsSelHilited) {
        _cgiFieldsSelHilited = cgiFieldsSelHilited;
    }

    public String getCgiMethod() {
        return _cgiMethod;
    }

    public void setCgiMethod(String cgiMethod) {
        _cgiMethod = cgiMethod;
    }

    public String getCgiOpen() {
        return _cgiOpen;
    }

    public void setCgiOpen(String cgiOpen) {
        _cgiOpen = cgiOpen;
    }

    public String getCgiSpecWinName() {
        return _cgiSpecWinName;
    }

    public void setCgiSpecWinName(String cgiSpecWinName) {
        _cgiSpecWinName = cgiSpecWinName;
    }

    public boolean isCgiExecForEach() {
        return _cgiExecForEach;
    }

    public void setCgiExecForEach(boolean cgiExecForEach) {
        _cgiExecForEach = cgiExecForEach;
    }

    public boolean isCgiWinForEach() {
        return _cgiWinForEach;
    }

    public void setCgiWinForEach(boolean cgiWinForEach) {
        _cgiWinForEach = cgiWinForEach;
    }

    public String getCmdAixCmd() {
        return _cmdAixCmd;
    }

    public void setCmdAixCmd(String cmdAixCmd) {
        _cmdAixCmd = cmdAixCmd;
    }

    public boolean isCmdAixPlaf() {
        return _cmdAixPlaf;
    }

    public void setCmdAixPlaf(boolean cmdAixPlaf) {
        _cmdAixPlaf = cmdAixPlaf;
    }

    public String getCmdHpuxCmd() {
        return _cmdHpuxCmd;
    }

    public void setCmdHpuxCmd(String cmdHpuxCmd) {
        _cmdHpuxCmd = cmdHpuxCmd;
    }

    public boolean isCmdHpuxPlaf() {
        return _cmdHpuxPlaf;
    }

    public void setCmdHpuxPlaf(boolean cmdHpuxPlaf) {
        _cmdHpuxPlaf = cmdHpuxPlaf;
    }

    public String getCmdLinCmd() {
        return _cmdLinCmd;
    }

    public void setCmdLinCmd(String cmdLinCmd) {
        _cmdLinCmd = cmdLinCmd;
    }

    public boolean isCmdLinPlaf() {
        return _cmdLinPlaf;
    }

    public void setCmdLinPlaf(boolean cmdLinPlaf) {
        _cmdLinPlaf = cmdLinPlaf;
    }

    public String getCmdSolCmd() {
        return _cmdSolCmd;
    }

    public void setCmdSolCmd(String cmdSolCmd) {
        _cmdSolCmd = cmdSolCmd;
    }

    public boolean isCmdSolPlaf() {
        return _cmdSolPlaf;
    }

    public void setCmdSolPlaf(boolean cmdSolPlaf) {
        _cmdSolPlaf = cmdSolPlaf;
    }

    public String getCmdWinCmd() {
        return _cmdWinCmd;
    }

    public void setCmdWinCmd(String cmdWinCmd) {
        _cmdWinCmd = cmdWinCmd;
    }

    public boolean isCmdWinPlaf() {
        return _cmdWinPlaf;
    }

    public void setCmdWinPlaf(boolean cmdWinPlaf) {
        _cmdWinPlaf = cmdWinPlaf;
    }

    public void setScriptCommands(String scriptCommands) {
        _scriptCommands = scriptCommands;
    }

    public String getScriptCommands() {
        return _scriptCommands;
    }

    public void setScriptLanguage(String scriptLanguage) {
        _scriptLanguage = scriptLanguage;
    }

    public String getScriptLanguage() {
        return _scriptLanguage;
    }

    public boolean isScriptExecForEach() {
        return _scriptExecForEach;
    }

    public void setScriptExecForEach(boolean scriptExecForEach) {
        _scriptExecForEach = scriptExecForEach;
    }

    public boolean isCmdExecForEach() {
        return _cmdExecForEach;
    }

    public void setCmdExecForEach(boolean cmdExecForEach) {
        _cmdExecForEach = cmdExecForEach;
    }

    public Collection getAccessGroupsAvail() {
        return _accessGroupsAvail;
    }

    public void setAccessGroupsAvail(Collection groupsAvailable) {
        _accessGroupsAvail = groupsAvailable;
    }

    public String[] getAccessGroupsAvailHilited() {
        return _accessGroupsAvailHilited;
    }

    public void setAccessGroupsAvailHilited(String[] groupsAvailSelected) {
        _accessGroupsAvailHilited = groupsAvailSelected;
    }

    public Collection getAccessGroupsSelected() {
        return _accessGroupsSelected;
    }

    public void setAccessGroupsSelected(Collection groupsSelected) {
        _accessGroupsSelected = groupsSelected;
    }

    public String[] getAccessGroupsSelHilited() {
        return _accessGroupsSelHilited;
    }

    public void setAccessGroupsSelHilited(String[] groupsSelSelected) {
        _accessGroupsSelHilited = groupsSelSelected;
    }

    public Collection getAccessClassesAvail() {
        return _accessClassesAvail;
    }

    public void setAccessClassesAvail(Collection accessClassesAvail) {
        _accessClassesAvail = accessClassesAvail;
    }

    public String[] getAccessClassesAvailHilited() {
        return _accessClassesAvailHilited;
    }

    public void setAccessClassesAvailHilited(String[] accessClassesAvailHilited) {
        _accessClassesAvailHilited = accessClassesAvailHilited;
    }

    public Collection getAccessClassesSelected() {
        return _accessClassesSelected;
    }

    public void setAccessClassesSelected(Collection accessClassesSelected) {
        _accessClassesSelected = accessClassesSelected;
    }

    public String[] getAccessClassesSelHilited() {
        return _accessClassesSelHilited;
    }

    public void setAccessClassesSelHilited(String[] accessClassesSelHilited) {
        _accessClassesSelHilited = accessClassesSelHilited;
    }

    /**
     * Returns an empty ActionErrors when every check passes, which Struts takes as success;
     * otherwise the errors are keyed by the field label names the validator uses.
     */
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // Runs the name checks first. The duplicate and existence checks run only if the name
        // itself is valid, and the type-specific content checks run after that.
        _validator.validate(this,errors);
        // Rebuilds the lists only on failure, because only then is the input page shown again with
        // these collections.
        if (!errors.isEmpty()) {
            //need to retrieve HTTPServletRequest data to determine Locale, then repopulate the
            //select list options
            repopulateSelectLists(request);
        }
        return errors;
    }

    /**
     * Restores the four dual-list boxes from the highlighted values the browser posted, then
     * empties every highlight array so nothing starts out pre-selected on redisplay. It relies on
     * reset or Struts having left the highlight arrays non-null.
     */
    private void repopulateSelectLists(HttpServletRequest request) {
        //load the cgi available fields from hilited array to list (and vice versa for selected)
        _cgiFieldsAvail = Arrays.asList(_cgiFieldsAvailHilited);
        _cgiFieldsSelected = Arrays.asList(_cgiFieldsSelHilited);
        _cgiFieldsAvailHilited = new String[0];
        _cgiFieldsSelHilited = new String[0];
        //load access groups/classes
        _accessGroupsAvail = Arrays.asList(_accessGroupsAvailHilited);
        _accessGroupsSelected = Arrays.asList(_accessGroupsSelHilited);
        _accessGroupsAvailHilited = new String[0];
        _accessGroupsSelHilited = new String[0];
        List accessClassesAvail = new ArrayList();
        List accessClassesSelected = new ArrayList();
        // A set collapses duplicate posted class ids, so {"7","7","9"} becomes {"7","9"} before
        // the lookup.
        Collection hilitedSelClassIds = new HashSet();
        for (int i=0; i < _accessClassesSelHilited.length; i++) {
            hilitedSelClassIds.add(_accessClassesSelHilited[i]);
        }
        // Only the selected class ids are passed in. The two empty lists are handed over to be
        // filled with the available and selected classes, labelled for the locale of the request.
        // The available highlights are not used and are simply cleared afterwards.
        ToolUtilities.getInstance().populateClassLists(hilitedSelClassIds,accessClassesAvail,
                accessClassesSelected,I18NLocale.getLocale(request));
        _accessClassesAvail = accessClassesAvail;
        _accessClassesSelected = accessClassesSelected;
        _accessClassesAvailHilited = new String[0];
        _accessClassesSelHilited = new String[0];
    }

    /**
     * Called by the constructor and by Struts before each population. It replaces every collection
     * and array with a new empty instance, so no state carries over from a previous request.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        _nameField = "";
        _nameFieldOrig = "";
        // SQL is the default type, so a fresh form validates the SQL commands and the journal
        // entry.
        _typeField = "SQL";
        // The order here is the order of the options in the type selector.
        _toolTypes = Arrays.asList(new String[] {"SQL", "CGI/URL", "Command", "Script"});
        _sqlCommands = "";
        _sqlExecForEach = false;
        _jrnlEntry = "";
        _jrnlExecForEach = false;
        // CGI URL template starting with the $(SERVER) token, which the validator's checkCgiUrl
        // receives unchanged if the user does not edit it.
        _cgiUrl = "$(SERVER)/cgi-bin/";
        _cgiFieldsAvail= new ArrayList();
        _cgiFieldsAvailHilited = new String[0];
        _cgiFieldsSelected = new ArrayList();
        _cgiFieldsSelHilited = new String[0];
        _cgiMethod = "GET";
        _cgiOpen = "cgiNewWin";
        _cgiSpecWinName = "";
        _cgiExecForEach = false;
        _cgiWinForEach = false;
        // Each platform command is pre-filled with a launcher prefix but starts disabled, so a new
        // Command tool passes the content checks until a platform is ticked.
        _cmdWinPlaf = false;
        _cmdWinCmd = "start cmd /k ";
        _cmdSolPlaf  = false;
        _cmdSolCmd = "xterm -e /bin/sh -c ";
        _cmdLinPlaf = false;
        _cmdLinCmd = "xterm -e /bin/sh -c ";
        _cmdHpuxPlaf = false;
        _cmdHpuxCmd = "xterm -e /bin/sh -c ";
        _cmdAixPlaf = false;
        _cmdAixCmd = "xterm -e /bin/sh -c ";
        _cmdExecForEach = false;
        _scriptCommands = "";
        _scriptLanguage = "JavaScript";
        _scriptExecForEach = false;
        // Empty arrays rather than null keep the loop in repopulateSelectLists and the validator's
        // reads from failing when nothing was posted.
        _accessGroupsAvail = new ArrayList();
        _accessGroupsAvailHilited = new String[0];
        _accessGroupsSelected = new ArrayList();
        _accessGroupsSelHilited = new String[0];
        _accessClassesAvail = new ArrayList();
        _accessClassesAvailHilited = new String[0];
        _accessClassesSelected = new ArrayList();
        _accessClassesSelHilited = new String[0];
    }
}
