/*
 * Builds a one-line text prompt prefilled with the defaultValue parameter, accepting any text that
 * is not blank and returning it with no conversion.
 */
package com.velvedex.ncw.applet.tools.store;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StringPrompt extends AbstractPrompt
{
    public void buildGUI()
    {
        // prepare input field
        JTextField nstringGUI = new JTextField(_parameters.get("defaultValue"));
        nstringGUI.setAlignmentX(JTextField.LEFT_ALIGNMENT);
        nstringGUI.setInputVerifier(new StringInputVerifier());
        // set pre-determined size
        presetSize(nstringGUI);
        _promptGUI = nstringGUI;

        // prepare label
        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        // Runs the attached verifier on demand, not only when focus leaves the field.
        _promptGUI.getInputVerifier().verify(_promptGUI);
    }

    public PromptValue getValue()
    {
        // The text is returned as typed, without the trimming done in the verifier.
        return new PromptValue(((JTextField) _promptGUI).getText(), null);
    }


    private class StringInputVerifier extends InputVerifier
    {
        public boolean verify(JComponent input)
        {
            // Trimming makes whitespace-only input count as empty, so three spaces become an empty
            // string and fail.
            String text = ((JTextField) input).getText().trim();
            if (text == null || "".equals(text))
            {
                verifyPerformed(false);
                return false;
            }

            verifyPerformed(true);
            return true;
        }
    }
}
