package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.ToolDefinitionForm;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
import com.velvedex.wave.utility.LogFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The display format builder transforms the Nova version of the tool
 * into a ToolDefinition used for display.
 *
 * @see com.velvedex.ncw.tooleditor.admin.builder.DisplayFormatBuilder
 *
 */
public class CherokeeDisplayFormatBuilder implements DisplayFormatBuilder {

    private Nova _toolNova;
    private DisplayDefinitionBuilderFactory _builderFactory;
    private ToolDefinition _toolDef;
    private BuilderCompatibilityMode _compMode;

    public CherokeeDisplayFormatBuilder(Nova toolNova) {
        _toolNova = toolNova;
        _builderFactory = DisplayDefinitionBuilderFactory.getInstance();
        // A fresh form is made per builder, so each instance produces one definition that the
        // build methods fill in.
        _toolDef = new ToolDefinitionForm();
    }

    /**
     * @throws ToolEditorException if cannot obtain the tool tag
     */
    public void buildToolName() throws ToolEditorException {
        try {
            // Both the current and the original name get the stored name, so a later rename can be
            // compared against it.
            String toolName = (String) _toolNova.getProperty("name");
            _toolDef.setNameField(toolName);
            _toolDef.setNameFieldOrig(toolName);

        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
        // This is the fixed list of tool types shown for selection; each section builder below
        // sets one of these as the type.
        List toolTypes = new ArrayList(4);
        toolTypes.add("SQL");
        toolTypes.add("CGI/URL");
        toolTypes.add("Command");
        toolTypes.add("Script");
        _toolDef.setToolTypes(toolTypes);
    }

    /** @throws ToolEditorException if access nova is invalid */
    public void buildAccessSection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder;
        Nova compNova;
        // In PIRANHA mode the whole tool node is passed because access data is not in a separate
        // access child there.
        if (_compMode == PIRANHA) {
            dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.PIRANHA_ACCESS_DEF_BUILDER);
            compNova = _toolNova;
        } else {
            dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.ACCESS_DEF_BUILDER);
            // getCompNova returns null when no access child exists; AccessDefinitionBuilder then
            // rejects it with ToolEditorException.
            compNova = getCompNova("access");
        }
        dispBuilder.buildDefinition(compNova, _toolDef);
    }

    /** @throws ToolEditorException if the SQL definition is invalid */
    public void buildSQLSection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.SQL_DEF_BUILDER);
        dispBuilder.buildDefinition(getCompNova("sql"), _toolDef);
        _toolDef.setTypeField("SQL");
    }

    /**
     * Looks for a journal tool.
     * @throws ToolEditorException - if the journal definition is invalid
     */
    public void buildJournalSection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.JOURNAL_DEF_BUILDER);
        dispBuilder.buildDefinition(getCompNova("journal"), _toolDef);
        // A journal tool is shown with type SQL, since the type list has no journal entry.
        _toolDef.setTypeField("SQL");
    }

    /** @throws ToolEditorException if the CGI definition is invalid */
    public void buildCGISection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.CGI_DEF_BUILDER);
        dispBuilder.buildDefinition(getCompNova("cgiurl"), _toolDef);
        _toolDef.setTypeField("CGI/URL");
    }

    /** @throws ToolEditorException if the Command definition is invalid */
    public void buildCommandSection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.COMMAND_DEF_BUILDER);
        dispBuilder.buildDefinition(getCompNova("cmdline"), _toolDef);
        _toolDef.setTypeField("Command");
    }

    /**
     * @throws ToolEditorException if the Script definition is invalid
     */
    public void buildScriptSection() throws ToolEditorException {
        DisplayDefinitionBuilder dispBuilder = _builderFactory.createBuilder(DisplayDefinitionBuilderFactory.SCRIPT_DEF_BUILDER);
        dispBuilder.buildDefinition(getCompNova("script"), _toolDef);
        _toolDef.setTypeField("Script");
    }

    public ToolDefinition getToolDefinition() {
        return _toolDef;
    }

    /**
     * Only PIRANHA is recognized; any other mode clears the compatibility mode.
     * @param mode the compatibility mode
     */
    public void setCompatibilityMode(BuilderCompatibilityMode mode) {
        // Anything other than PIRANHA, including null, leaves the builder in the default mode.
        if (mode != PIRANHA) {
            LogFile.println("WARNING CherokeeDisplayFormatBuilder.setCompatibilityMode() Unrecognized compatibility mode.");
            mode = null;
        }
        _compMode = mode;
    }

    /**
     * @param compType the Nova tag of the component e.g. sql, access
     * @return the component Nova or null if the matching Nova of type compType isn't found.
     */
    private Nova getCompNova(String compType) {
        assert (compType != null) : "null compType";
        for (int i = 0; i < _toolNova.getNovaCount(); i++) {
            Nova childNova = _toolNova.getNovaAt(i);
            // The first child of the matching type wins; later children of the same type are
            // ignored.
            if (childNova.getType().equals(compType)) {
                return childNova;
            }
        }
        return null;
    }
}
