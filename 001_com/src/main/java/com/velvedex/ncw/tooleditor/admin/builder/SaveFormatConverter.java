package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

/**
 * Class to handle the conversion of the tool definition into the save format.
 * The functionality of this class is fairly basic at the moment. Mainly just
 * calling out to the approperiate methods in the builder. It is more or less
 * just configuring the order of building. The concrete building is handled by
 * the Savebuilder.
 */
public class SaveFormatConverter {

    private SaveFormatBuilder _builder;

    public SaveFormatConverter(SaveFormatBuilder builder) {
        _builder = builder;
    }

    /**
     * Access is always built first, whatever the type. An SQL tool also gets a journal section,
     * and any type other than the four listed fails after access has already been written to the
     * builder.
     */
    public void convert(ToolDefinition toolDefinition)
            throws ToolEditorException {
        _builder.buildAccess();

        String type = toolDefinition.getTypeField();
        if ("SQL".equals(type)) {
            _builder.buildSQL();
            _builder.buildJournal();
        } else if ("CGI/URL".equals(type)) {
            _builder.buildCGI();
        } else if ("Command".equals(type)) {
            _builder.buildCommand();
        } else if ("Script".equals(type)) {
            _builder.buildScript();
        } else {
            throw new ToolEditorException("Unrecognized Tool type: " + type);
        }
    }

}
