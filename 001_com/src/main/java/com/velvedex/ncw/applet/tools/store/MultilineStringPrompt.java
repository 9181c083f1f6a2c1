/*
 * Presents a four-row, word-wrapped text area inside a scroll pane as a prompt and accepts only
 * input that is not blank. buildGUI must run first, since it creates the text area and label the
 * other methods rely on. Each check, whether started by verify() or by Swing when focus leaves,
 * reports SUCCESS or ERROR to the observer. On failure it also tints the field and sets an error
 * icon on the label; on success it restores the saved background and clears the icon.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MultilineStringPrompt extends AbstractPrompt {

    private static final int TEXTAREA_ROWS = 4;

    private JTextArea _textArea;

    public void buildGUI() {
        _textArea = new JTextArea(_parameters.get("defaultValue"));
        _textArea.setRows(TEXTAREA_ROWS);
        _textArea.setLineWrap(true);
        _textArea.setWrapStyleWord(true);
        _textArea.setInputVerifier(new MultilineStringInputVerifier());
        _textArea.setFont(TEXT_INPUT_FONT);

        _promptGUI = new JScrollPane(_textArea);

        _promptGUI.setAlignmentX(Component.LEFT_ALIGNMENT);
        presetSize(_promptGUI);

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_textArea);
    }

    public void verify() {
        _textArea.getInputVerifier().verify(_textArea);
    }

    void verifyPerformed(boolean verifyPassed) {
        if (verifyPassed) {
            // Null until a failure has happened, so a field that never failed keeps its background
            // untouched.
            if (_origBgColour != null) {
                _textArea.setBackground(_origBgColour);
            }

            _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));

            _label.setIcon(null);
        } else {
            // The original background is captured only on the first failure, so repeated failures
            // never save the error colour as the original.
            if (_origBgColour == null) {
                _origBgColour = _textArea.getBackground();
            }

            _textArea.setBackground(ERROR_COLOUR);

            _observer.update(new PromptEvent(PromptEvent.Type.ERROR,
                                             _parameters.get("errorMessage")));

            _label.setIcon(ERROR_ICON);
        }
    }

    /**
     * Returns the text as typed, surrounding whitespace included, even though verification trims
     * it.
     */
    public PromptValue getValue() {
        return new PromptValue(_textArea.getText(), null);
    }

    private class MultilineStringInputVerifier extends InputVerifier {

        /**
         * The text is trimmed before testing, so whitespace-only input fails. When Swing calls
         * this as focus tries to leave, a false result keeps focus in the text area.
         */
        public boolean verify(JComponent input) {
            JTextArea textArea = (JTextArea) input;
            String text = textArea.getText().trim();

            if ((text == null) || ("".equals(text))) {
                verifyPerformed(false);

                return false;
            } else {
                verifyPerformed(true);

                return true;
            }
        }
    }
}
