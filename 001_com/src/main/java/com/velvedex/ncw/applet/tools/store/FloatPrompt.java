/*
 * Prompts for a decimal number in a text field that starts with the "defaultValue" parameter. A
 * text passes if Float.parseFloat accepts it, and the result goes out through verifyPerformed.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FloatPrompt extends AbstractPrompt
{
    public void buildGUI()
    {
        _promptGUI = new JTextField(_parameters.get("defaultValue"));
        _promptGUI.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Swing also runs the verifier when focus tries to leave the field.
        _promptGUI.setInputVerifier(new FloatInputVerifier());
        
        presetSize(_promptGUI);

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        // Runs the same check directly, so OK also checks a field the user never visited.
        _promptGUI.getInputVerifier().verify(_promptGUI);
    }

    public PromptValue getValue()
    {
        // Returns the raw text, not a parsed number, with null as the second part.
        return new PromptValue(((JTextField) _promptGUI).getText(), null);
    }

    private class FloatInputVerifier extends InputVerifier
    {
        public boolean verify(JComponent input)
        {
            try
            {
                // Accepts text such as "2.5" or "-1e3"; empty text throws and so fails.
                Float.parseFloat(((JTextField) input).getText());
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
