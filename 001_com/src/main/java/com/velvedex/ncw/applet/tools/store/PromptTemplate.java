package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Manages a particular prompt type in the user interface.
 */
public interface PromptTemplate
{
    /**
     * The list of selected values in a dynamic Prompt.
     *
     * @param values a map of value-description pairs from which to choose the input
     */
    public void setValues(Map<String, String> values);

    /**
     * The Parameters of the Prompt (may contains prompt label, min, max etc).
     *
     * @param parameters the prompt's parameters
     */
    public void setParameters(Map<String, String> parameters);

    /**
     * The NCWToolData to use in the Prompt.
     *
     * @param toolData the NCWToolData in which the Prompt resides
     */
    public void setToolData(NCWToolData toolData);

    /**
     * The observer to notify verification events on.
     *
     * @param observer to receive verification events notifications
     */
    public void setObserver(PromptObserver observer);

    /**
     * Builds the prompt display and input fields.
     */
    public void buildGUI();

    /**
     * @return the parameter name
     */
    public String getName();

    /**
     * Returns the display and input fields for use in the user interface.
     *
     * @return GUI prompt value, may be null if not built yet
     */
    public JComponent getGUI();

    /**
     * @return the current prompt value, may be null if a choice list is empty
     */
    public PromptValue getValue();

    /**
     * @return the prompt's label, may be null if not built yet
     */
    public JComponent getLabel();

    /**
     * @return the output order for this prompt, may be null
     */
    public Integer getOrder();

    /**
     * Verifies the entered input.
     */
    public void verify();
}
