package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;

/**
 * CherokeeSaveFormatBuilder builds the savable tool Nova from a ToolDefinition.
 *
 */

public class CherokeeSaveFormatBuilder implements SaveFormatBuilder {

    private ToolDefinition _toolDef;
    private ComponentBuilderFactory _builderFactory;
    private Nova _saveTool;

    /**
     *		@param toolDefinition the master Tool Definition document
     */
    public CherokeeSaveFormatBuilder(ToolDefinition toolDefinition) {
        _toolDef = toolDefinition;
        _builderFactory = ComponentBuilderFactory.getInstance();
        // The tool node is made in the constructor, so the build methods only add children to it
        // and can run in any order.
        buildMainTool();
    }

    /**		Creates a tool node and sets its attribute
     *
     */
    private void buildMainTool() {
        _saveTool = new Nova("tool");
        // The node is named from the name field when the builder is created; later edits to the
        // definition do not rename it.
        _saveTool.setProperty("name", _toolDef.getNameField());
    }

    /**
     *  The access compoment handles access parameters.
     */
    public void buildAccess() {
        // Each build call appends a new child, so calling a build method twice adds a duplicate
        // component.
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.ACCESS_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    /**
     * Adds the CGI tool data to the tool document.
     */
    public void buildCGI() {
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.CGI_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    public void buildCommand() {
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.COMMAND_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    /**
     * Adds the Journal tool data to the tool document.
     */
    public void buildJournal() {
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.JOURNAL_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    public void buildSQL() {
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.SQL_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    public void buildScript() {
        ComponentBuilder compBuilder = _builderFactory.createBuilder(ComponentBuilderFactory.SCRIPT_COMP_BUILDER);
        compBuilder.buildComponent(_toolDef, _saveTool);
    }

    /**
     * The same node is returned each time and holds the components added so far.
     */
    public Nova getSaveTool() {
        return _saveTool;
    }
}
