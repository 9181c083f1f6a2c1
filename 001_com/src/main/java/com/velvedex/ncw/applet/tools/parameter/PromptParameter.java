package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.ToolEvent;
import com.velvedex.ncw.applet.tools.store.PromptLayout;
import com.velvedex.ncw.applet.tools.store.PromptStore;
import com.velvedex.ncw.applet.tools.store.PromptTemplate;
import com.velvedex.ncw.applet.tools.store.PromptValue;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Handles the creation of Prompt parameters.
 */
class PromptParameter implements ToolParameter {

    // Inherit Javadoc
    public ParamValues convertParams(Collection<Parameter> params, NCWToolData toolData) {
        assert params != null && toolData != null : "params and toolData must not be null!";
        ClientLogger.log(2, "PromptParameter", "convertParams", "Started tool parameter conversion");

        ParamValues paramValues;

        if (params.size() < 1) {
            paramValues = new ParamValues();
        } else {
            // There are parameters to be processed
            if ((toolData.getPromptLabel() == null) && (toolData.getPromptValue() == null)) {
                // No Sub Menu prompt values, must process
                paramValues = processPopUpPrompts(params, toolData);
            } else {
                // Sub Menu Prompt value supplied
                paramValues = processSubMenuPrompt(params, toolData);
            }
        }

        ClientLogger.log(2, "PromptParameter", "convertParams", "Tool parameter conversion completed.");

        return paramValues;
    }

    /**
     * Processes the value of a Prompt given through a Tool's SubMenu definition.
     *
     * @param promptParams the Prompt parameters, cannot be null
     * @param toolData     NCWToolData containing the value of the Prompt
     *                     or the label if the actual or converted value is to be used.
     * @return a ParamValues container with the Prompt values
     */
    private ParamValues processSubMenuPrompt(Collection<Parameter> promptParams, NCWToolData toolData) {
        ParamValues convertedVars = new ParamValues();

        // A sub menu prompt value will be used for all instances
        // of Prompt
        for (Parameter param : promptParams) {

            // Depending on whether the Prompt needs to have its
            // conversion or actual value used, fill in the
            // appropriate value
            String promptValue = param.getConvert() ?
                    toolData.getPromptLabel() :
                    toolData.getPromptValue();

            String promptName = param.getParamName();

            if (promptValue == null) {
                // This should not happen, but if it does then set the
                // value to an empty string
                promptValue = "";
                ClientLogger.log(0,
                        "PromptParameter", "convertParams",
                        "Unable to get Prompt value for " + promptName);
            }

            // Record the Prompt where it can be retrieved
            // by its name
            convertedVars.setParamValue(promptName, promptValue, "", param.getConvert());
        }

        return convertedVars;
    }

    /**
     * Processes the value of a Prompt which is to be supplied by the use through a
     * pop-up dialog.
     *
     * @param params the Prompt parameters, cannot be null
     * @param toolData NCWToolData instance, cannot be null
     * @return the ParamValues instance in which the Prompt value for each Prompt is stored
     */
    private ParamValues processPopUpPrompts(Collection<Parameter> params, NCWToolData toolData) {

        // Get the name of each Prompt
        Collection<String> promptNames = new LinkedHashSet<String>(params.size());
        for (Parameter param : params) {
            promptNames.add(param.getParamName());
        }

        // Retrieve and prepare PromptTemplate instances for the Prompt names
        PromptStore store = (PromptStore) StoreSingletonManager.getInstance().getSingleton("promptStore");
        List<PromptTemplate> templates = store.getPreparedTemplates(promptNames, toolData);

        // Check the prepared Prompt instances for errors
        Collection<String> errorPromptNames = checkPromptErrors(promptNames, templates);

        if (errorPromptNames.size() > 0) {
            // Create a dialog to inform the user that the tool cannot be executed
            // because some Prompts are invalid
            displayErrorDialog(errorPromptNames, toolData);

            // Do not execute Tool because of errors
            return processPromptValues(params, null);
        }

        // Get the default prompt layout
        PromptLayout layout = store.getLayout("Default", toolData);

        // Display prompts via a dialog or other means
        layout.displayPrompts(templates, toolData);
        // The layout returned by the store must also be a JDialog or this cast throws.
        JDialog layoutDialog = (JDialog) layout;
        // Display the layout dialog
        layoutDialog.pack();
        layoutDialog.setLocationRelativeTo(toolData.getAelApplet());
        // Invoking setVisible(true) here will block until the
        // layout dialog is made invisble by the user
        layoutDialog.setVisible(true);

        // The layout dialog is no longer visible,
        // retrieve the PromptValue instances
        Map<String, PromptValue> values = layout.getValues();

        // Process values
        return processPromptValues(params, values);
    }

    /**
     * Checks a Collection of PromptTemplate instances for null values
     * and maps them in the returned Collection against the name of the Prompt.
     *
     * @param promptNames a Collection containing the name for every Prompt,
     * must correspond on a one-to-one basis to prompts
     * @param prompts a Collection containing the prepared PromptTemplate
     * instances
     * @return a Collection containing the names of Prompts whose
     * PromptTemplate instances were null, or an empty list
     * if none of the PromptTemplate instances were null
     */
    private Collection<String> checkPromptErrors(Collection<String> promptNames,
                                                 List<PromptTemplate> prompts) {
        // The two collections are walked in step; a shorter name list would throw from next().
        assert promptNames.size() == prompts.size() : "Number of Prompts and " +
                "Prompt names differ";
        List<String> errorPromptNames = new ArrayList<String>();

        // Iterate Prompts to check for nulls and map against Prompt name
        // when found
        Iterator<String> promptNamesIt = promptNames.iterator();
        Iterator<PromptTemplate> promptsIt = prompts.iterator();
        while (promptsIt.hasNext()) {
            String promptName = promptNamesIt.next();
            if (promptsIt.next() == null) {
                errorPromptNames.add(promptName);
            }
        }

        return errorPromptNames;
    }

    /**
     * Displays an error dialog indicating that the user cannot execute
     * the current Tool because there are errors in the associated Prompts,
     * and indicating the names of these Prompts.
     *
     * @param errorPromptNames Collection containing Prompt names of Prompt
     * instances that have errors
     * @param toolData NCWToolData instance, cannot be null
     */
    private void displayErrorDialog(Collection<String> errorPromptNames,
                                    NCWToolData toolData) {
        assert errorPromptNames.size() > 0 : "Attempt to display error dialog," +
                " but there are no errors";
        // Append names of Prompts for which there are no Prompt values
        StringBuilder promptNamesBuilder = new StringBuilder();
        for (String promptName : errorPromptNames) {
            promptNamesBuilder.append("\n").append(promptName);
        }
        JOptionPane.showMessageDialog(toolData.getAelApplet(),
                "Tool cannot be executed because of errors in one or more Prompts:" +
                        promptNamesBuilder.toString(), "Tool Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Processes the values provided for the Prompt name Collection as provided by the
     * user, and stores the values into a ParamValues instance.
     *
     * @param params Collection containing the Parameter instance for each Prompt
     * that will be used here
     * @param values the Map organised by Prompt name for
     * each PromptValue instance, can be null.
     * @return a ParamValues instance containing the
     *         values provided by the user
     */
    private ParamValues processPromptValues(Collection<Parameter> params,
                                            Map<String, PromptValue> values) {
        ParamValues paramValues = new ParamValues();

        if (values == null) {
            // Indicate that Tool and Prompt execution should be cancelled
            paramValues.setToolEvent(new ToolEvent(ToolEvent.Type.CANCELLED));
            return paramValues;
        }

        // The user has entered values for Prompts
        // Populate value for each Prompt
        for (Parameter param : params) {
            String promptName = param.getParamName();
            // Get the PromptValue instance for this Prompt,
            // and retrieve the value
            // If no PromptValue instance exists for this Prompt name,
            // then provide an empty value
            PromptValue value = values.get(promptName);
            if (value == null) {
                ClientLogger.log(0,
                        "PromptParameter", "processPromptValues",
                        "Unable to get value for Prompt " + promptName);
                // A missing entry is treated as an empty value and empty conversion rather than
                // cancelling the tool.
                value = new PromptValue("", "");
            }

            // Is this Prompt to be converted?
            // If so, set the conversion value, otherwise the real value
            // However, if the conversion value is null, use the real value
            String promptValue =
                    param.getConvert() ? value.getConversion() : value.getValue();
            // A null conversion falls back to the actual value; a null actual value stays null.
            promptValue = promptValue == null ? value.getValue() : promptValue;

            paramValues.setParamValue(promptName, promptValue, "", param.getConvert());
        }

        return paramValues;
    }
}
