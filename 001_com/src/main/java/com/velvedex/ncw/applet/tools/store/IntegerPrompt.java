/*
 * Prompts for a whole number with a spinner over the full int range, stepping by 1 and starting at
 * the "defaultValue" parameter. The check runs on the spinner's text field, strips grouping
 * separators and parses the rest as an int; getValue returns the spinner's value as text.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class IntegerPrompt extends AbstractPrompt
{
    public void buildGUI()
    {
        // "defaultValue" must parse as an int, or Integer.parseInt throws here and no GUI is
        // built.
        SpinnerNumberModel spinnerModel =
                new SpinnerNumberModel(Integer.parseInt(_parameters.get("defaultValue")),
                        Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
        JSpinner spinner = new JSpinner(spinnerModel);
        spinner.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JFormattedTextField intTextField = getSpinnerTextField(spinner);
        // The verifier sits on the text field inside the spinner, because that field is where
        // typing and focus happen.
        intTextField.setInputVerifier(new IntegerInputVerifier());
        intTextField.setFont(TEXT_INPUT_FONT);
        
        presetSize(spinner);

        _promptGUI = spinner;

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        InputVerifier verifier = getSpinnerInputVerifier((JSpinner) _promptGUI);
        // Runs the check directly on the spinner's text field, so OK checks it even when it never
        // had focus.
        verifier.verify(getSpinnerTextField((JSpinner) _promptGUI));
    }

    public PromptValue getValue()
    {
        // Reads the spinner model's value, not the typed text, so text that has not been committed
        // is not what gets returned.
        return new PromptValue(new String(((JSpinner) _promptGUI).getValue().toString()), null);
    }

    private class IntegerInputVerifier extends InputVerifier
    {
        public boolean verify(JComponent input)
        {
            try
            {
                // The separator comes from the editor's number format, so with ',' as the
                // separator, "1,234" becomes "1234" before parsing.
                char groupingSeparator = ((JSpinner.NumberEditor) ((JSpinner) _promptGUI).getEditor())
                        .getFormat().getDecimalFormatSymbols().getGroupingSeparator();
                // Text outside the int range also throws NumberFormatException and fails.
                Integer.parseInt(((JTextField) input).getText().replace(String.valueOf(groupingSeparator), ""));
            }
            catch (NumberFormatException nfe)
            {
                verifyPerformed(false);
                return false;
            }

            verifyPerformed(true);

            return true;
        }
    }
}
