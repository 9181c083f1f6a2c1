package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.resources.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * Abstract superclass containing common functionality for prompt
 * implementations.
 */
abstract class AbstractPrompt implements PromptTemplate {

    // CHECKSTYLE:OFF
    Map<String, String> _parameters;
    /**
     * The label shows the error icon while verification fails and no icon after it passes.
     */
    JLabel _label;
    Map<String, String> _values;
    JComponent _promptGUI;
    /**
     * Stays null until the first failed verification, so a pass before any failure leaves the
     * background untouched.
     */
    Color _origBgColour;
    PromptObserver _observer;
    NCWToolData _toolData;

    /**
     * Light red background shown on the prompt component while its input fails verification.
     */
    static final Color ERROR_COLOUR = new Color(255, 235, 235);
    static final Icon ERROR_ICON = new ImageIcon(Resources.class
            .getResource("i_message_critical_10.png"));
    static final Font TEXT_INPUT_FONT = new JTextField().getFont();

    private static final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit()
            .getScreenSize();

    /**
     * Preferred widths are clamped to between a fifth and a half of the screen width, e.g. 384 to
     * 960 pixels on a 1920-pixel-wide screen.
     */
    private static final int MAX_PREF_COMP_WIDTH = (int) (SCREEN_SIZE.getWidth() / 2.0);

    private static final int MIN_PREF_COMP_WIDTH = (int) (SCREEN_SIZE
            .getWidth() / 5.0);

    // CHECKSTYLE:ON

    @Override
    public void setValues(Map<String, String> values) {
        _values = values;
    }

    @Override
    public void setParameters(Map<String, String> params) {
        _parameters = params;
    }

    @Override
    public void setToolData(NCWToolData toolData) {
        _toolData = toolData;
    }

    @Override
    public void setObserver(PromptObserver observer) {
        _observer = observer;
    }

    /**
     * This is called by InputVerifier classes when verification of the GUI
     * field has occurred. When verification has passed or failed, this method
     * displays the result with suitable changes to the GUI as well as notifying
     * the appropriate observer.
     * 
     * @see javax.swing.InputVerifier
     * 
     * @param verifyPassed
     *            true if the verify pass, false otherwise.
     */
    void verifyPerformed(boolean verifyPassed) {
        // Both branches notify the observer, so _observer, _promptGUI and _label must all be set
        // before any verifier calls this.
        if (verifyPassed) {
            // set background to original colour, if necessary.
            if (_origBgColour != null) {
                _promptGUI.setBackground(_origBgColour);
            }

            // notify observer
            _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));

            // change icon
            _label.setIcon(null);
        } else {
            // save original colour, so that it can be reset later
            if (_origBgColour == null) {
                // Captured only once, so repeated failures never overwrite the real original
                // colour with the error colour.
                _origBgColour = _promptGUI.getBackground();
            }

            // change background colour to the error colour
            _promptGUI.setBackground(ERROR_COLOUR);

            // notify observer
            _observer.update(new PromptEvent(PromptEvent.Type.ERROR, _parameters
                    .get("errorMessage")));

            // change icon
            _label.setIcon(ERROR_ICON);
        }
    }

    @Override
    public JComponent getGUI() {
        return _promptGUI;
    }

    @Override
    public JComponent getLabel() {
        return _label;
    }

    @Override
    public String getName() {
        return _parameters.get("name");
    }

    @Override
    public Integer getOrder() {
        // A missing order parameter gives null, which also throws NumberFormatException and so
        // falls back to 100.
        final String orderStr = _parameters.get("order");
        int order;
        try {
            order = Integer.parseInt(orderStr);
        } catch (NumberFormatException nfe) {
            ClientLogger.log(0, "AbstractPrompt",
                    "getOrder", "Invalid order value: " + orderStr
                            + ". Using default value: " + "100");
            order = Integer.parseInt("100");
        }
        return order;
    }

    /**
     * Preset the maximum size of the specified component to the screen width
     * and a height equal to the component's preferred height. Also change the
     * component's preferred width if it is above or below the allowed limits.
     * 
     * @param component
     *            The component to set the size for.
     */
    void presetSize(JComponent component) {
        // The maximum height equals the preferred height, so layouts can stretch the component
        // horizontally but never vertically.
        int screenWidth = (int) SCREEN_SIZE.getWidth();
        int compPreferredHeight = (int) component.getPreferredSize()
                .getHeight();
        int compPreferredWidth = (int) component.getPreferredSize().getWidth();
        // set max size to screen width
        component.setMaximumSize(new Dimension(screenWidth,
                compPreferredHeight));

        // compensate for components width that are too large (eg lists)
        if (compPreferredWidth > MAX_PREF_COMP_WIDTH) {
            // Only the width is clamped; the preferred height is kept as it was.
            component.setPreferredSize(new Dimension(MAX_PREF_COMP_WIDTH,
                    compPreferredHeight));
        } else if (compPreferredWidth < MIN_PREF_COMP_WIDTH) {
            component.setPreferredSize(new Dimension(MIN_PREF_COMP_WIDTH,
                    compPreferredHeight));
        }
    }

    /**
     * This method extracts the text field from the specified spinner.
     * 
     * @param spinner
     *            The <tt>JSpinner</tt> object from which to obtain the text
     *            field.
     * @return The text field. Returns null if the field could not be obtained.
     */
    JFormattedTextField getSpinnerTextField(JSpinner spinner) {
        JComponent editor = spinner.getEditor();
        // Custom spinner editors that do not extend DefaultEditor have no known text field, hence
        // null.
        if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor) editor).getTextField();
        } else {
            return null;
        }
    }
    
    /**
     * This method extracts the InputVerifier from the text field on
     * the specified spinner.
     * 
     * @param spinner The <tt>JSpinner</tt> object from which to obtain the text
     * field.
     * 
     * @return The InputVerifier. Returns null if it could not be obtained.
     * 
     * @see #getSpinnerTextField(JSpinner) 
     */
    InputVerifier getSpinnerInputVerifier(JSpinner spinner) {
        JFormattedTextField textField = getSpinnerTextField(spinner);
        if (textField != null) {
            return textField.getInputVerifier();
        } else {
            return null;
        }
    }
}
