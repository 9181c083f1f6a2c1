package com.velvedex.ncw.tooleditor;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for the tool list page: the name of the tool acted on.
 */
public class ToolListForm extends ActionForm {
    /**
     * Null until Struts fills it through setToolName from the "toolName" request parameter.
     */
    private String _toolName;

    public String getToolName() {
        return _toolName;
    }

    public void setToolName(String toolName) {
        _toolName = toolName;
    }
}
