/*
 * Prompts for text that must match the regular expression in the "format" parameter. The field
 * starts with "defaultValue"; each check trims the text, matches the whole of it against the
 * pattern and reports the result through verifyPerformed.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.utility.ClientLogger;

import java.awt.Component;
import java.util.regex.PatternSyntaxException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FormattedStringPrompt extends AbstractPrompt
{
    public void buildGUI()
    {
        _promptGUI = new JTextField(_parameters.get("defaultValue"));
        _promptGUI.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The pattern string is kept as given and compiled on every check.
        _promptGUI.setInputVerifier(new FormattedStringInputVerifier(_parameters.get("format")));
        
        presetSize(_promptGUI);

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        _promptGUI.getInputVerifier().verify(_promptGUI);
    }

    public PromptValue getValue()
    {
        // The text is returned untrimmed, even though the check looked at the trimmed text.
        return new PromptValue(((JTextField) _promptGUI).getText(), null);
    }

    private class FormattedStringInputVerifier extends InputVerifier
    {
        private String _format;

        FormattedStringInputVerifier(String format)
        {
            _format = format;
        }

        public boolean verify(JComponent input)
        {
            String text = ((JTextField) input).getText().trim();

            try
            {
                // matches must cover the whole string: with format "[A-Z]{3}", " ABC " trims to
                // "ABC" and passes, while "ABCD" fails.
                if (text.matches(_format))
                {
                    verifyPerformed(true);
                    return true;
                }
            }
            catch (PatternSyntaxException pse)
            {
                // A malformed pattern is logged and counts as a failure on every check.
                ClientLogger.log(0, "FormattedStringInputVerifier",
                        "verify", "Invalid format string: " + pse.getMessage());
            }

            verifyPerformed(false);
            return false;
        }
    }
}
