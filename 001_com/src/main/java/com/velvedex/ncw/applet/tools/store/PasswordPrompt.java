/*
 * Presents a masked password field as a prompt, labelled from the "label" parameter. verify
 * reports success to the observer without inspecting the input. getValue turns the field's char
 * array into a String.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordPrompt extends AbstractPrompt {

    public void buildGUI() {
        _promptGUI = new JPasswordField();

        _promptGUI.setAlignmentX(Component.LEFT_ALIGNMENT);
        presetSize(_promptGUI);
        _promptGUI.setFont(TEXT_INPUT_FONT);

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify() {
        _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));
    }

    public PromptValue getValue() {
        return new PromptValue(new String(((JPasswordField) _promptGUI).getPassword()),
                               null);
    }
}
