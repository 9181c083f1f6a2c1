package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

/**
 * Builds tools that are elemental in nature. Meaning, it does not build tool
 * definition elements that embed many parts or special cases. Instead, this
 * class delegates any complex builds to sub builders.
 */
public class DisplayFormatConverter {
    
    private DisplayFormatBuilder _builder;
    
    /**
     * Constructor.
     * @param  builder  the tool definition builder
     * @precond  builder is not null
     */
    public DisplayFormatConverter(DisplayFormatBuilder builder) {
        _builder = builder;
    }
    
    /**
     * Converts the structural Nova representation into a tool definition.
     * @param  toolNova  the structural Nova representation of the tool to
     * convert.
     * @precond  toolNova is not null
     * @throws  ToolEditorException  to indicate an error in building
     * corresponding tool definition.
     */
    public void convert(Nova toolNova) throws ToolEditorException {
        Utility.debug(2, "DisplayFormatConverter.convert(): Building Tool" +
                " definition...");
        // The tool name must be built first, since it initializes the definition that the later
        // sections fill.
        _builder.buildToolName();
        
        // The compatibility mode must be set before buildAccessSection so that the Piranha access
        // build applies. If the tool also has an "access" child, access is built a second time in
        // the loop below.
        if (isPiranhaTool(toolNova)) {
            // set Piranha compatibility first, before access is built
            _builder.setCompatibilityMode(DisplayFormatBuilder.PIRANHA);
            _builder.buildAccessSection();
        }
        
        // Sections are built in the children's order. An unknown type is logged and skipped, not
        // thrown.
        for (int i = 0; 
                i < toolNova.getNovaCount(); i++) {
            String compNodeType = toolNova.getNovaAt(i).getType();
            if ("access".equals(compNodeType)){
                _builder.buildAccessSection();
            } else if (GenericPromptConstants.SQL_NODE.equals(compNodeType)) {
                _builder.buildSQLSection();
            } else if ("journal".equals(
                    compNodeType)) {
                _builder.buildJournalSection();
            } else if ("cgiurl".equals(compNodeType)) {
                _builder.buildCGISection();
            } else if (CommandToolConstants.CMDLINE_NODE.equals(compNodeType)) {
                _builder.buildCommandSection();
            } else if ("script".equals(compNodeType)) {
                _builder.buildScriptSection();
            } else {
                LogFile.println("WARNING DisplayFormatConverter.convert()" +
                        " Unrecognized Tool component: " + compNodeType);
            }
        } // END for
        Utility.debug(2, "DisplayFormatConverter.convert(): Tool definition" +
                " built.");
    } // convert()

    //-------------------------------------------------------------------------

    /**
     * Checks whether the tool-to-convert is an old Piranha tool.
     */
    private boolean isPiranhaTool(Nova toolNova) { 
        // Any "acl" property marks a Piranha tool, whatever its value.
        return toolNova.getProperty("acl", null) !=
                null;
    } // END isPiranhaTool()
    
} // END class DisplayFormatConverter
