/*
 * Shows a modal dialog that lays out a list of prompts, checks them and collects their values.
 * displayPrompts sorts the prompts, makes the dialog each prompt's observer and builds the error,
 * instruction, prompt and button panels. Each check reports back through update with a SUCCESS or
 * ERROR event. Pressing OK runs checkGlobal, which verifies every prompt in turn while
 * GlobalCheckState counts them, so update gathers every message and shows the error panel once the
 * last prompt has reported. The dialog closes only when no error was reported, leaving the values
 * in the map returned by getValues; cancelling or closing the window sets that map to null
 * instead.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.resources.ResourceManager;
import com.velvedex.wave.applets.ael.resources.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class DefaultLayout extends JDialog implements PromptLayout, PromptObserver
{
    /**
     * Number of text rows in the error area; this sets the measured height of the error panel, and
     * the placeholder copies that height.
     */
    private final static int ERROR_FIELD_ROWS = 2;

    /**
     * The caller's list as passed to displayPrompts, sorted in place; it is null until that call,
     * so update and OK depend on displayPrompts having run first.
     */
    private List<PromptTemplate> _prompts;
    
    private Border _etchedBorder;
    private Border _fieldBorder;
    
    /**
     * Set when the latest check, of one field or of all of them, reported an error; OK will not
     * close the dialog while it is true.
     */
    private boolean _hasError;
    private Color _errorColour;
    /**
     * Preferred height of the error panel, measured in buildErrorPanel; the placeholder takes this
     * height, so swapping one panel for the other keeps the dialog's layout steady.
     */
    private int _errorPanelHeight;
    private Icon _errorMsgIcon;
    
    /**
     * Filled with name to value pairs on a successful OK, where a repeated name keeps the later
     * prompt's value; cancel replaces the whole map with null.
     */
    private Map<String, PromptValue> _values;
    
    private JTextArea _errorField;
    /**
     * The placeholder and the error panel take turns: update keeps exactly one of them visible.
     */
    private JPanel _errorPlaceholderPanel;
    private JPanel _errorPanel;
    
    private GlobalCheckState _globalCheckState;

    /************************************************************************************************/

    public DefaultLayout(Frame owner)
    {
        // The true argument makes the dialog modal; the title comes from the resource bundle, with
        // a fallback text.
        super(owner,
                ResourceManager.getStringResource("ael.uiresources",
                        "prompt.window.label", "Internal Command Parameters"),
                true);
        
        _etchedBorder = createEtchedBorder();
        _fieldBorder = BorderFactory.createEmptyBorder(5,3,5,5);
        
        _hasError = false;
        _errorColour = new Color(255,179,179);
        _errorMsgIcon = new ImageIcon(Resources.class.getResource("statusCritical.png"));
        
        _values = new HashMap<String, PromptValue>();
        
        // Closing from the title bar goes through the same path as the Cancel button, so getValues
        // gives null rather than the still-empty map.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                handleCancel();
            }
        });
        
        _globalCheckState = new GlobalCheckState();
    }
    
    /**
     * Create panel border.
     * @return Border object to be used for surrounding panels.
     */
    private Border createEtchedBorder()
    {
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 5, 5, 5);
        Border insideBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        // An empty margin wraps the etched line on the outside and again on the inside, giving
        // space both around and within the line.
        Border fullBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(emptyBorder, insideBorder),
                emptyBorder);
        return fullBorder;
    }
    
    /**
     * Create error panel border.
     * @return Border object to be used for surrounding the error panel.
     */
    private Border createErrorBorder()
    {
        Border emptyBorder = BorderFactory.createEmptyBorder(3, 5, 5, 5);
        Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        // Unlike createEtchedBorder, there is no outer margin: the etched line sits at the panel's
        // edge with padding only inside it.
        Border fullBorder = BorderFactory.createCompoundBorder(etchedBorder, emptyBorder);
        
        return fullBorder;
    }
    
    /************************************************************************************************/

    public void displayPrompts(List<PromptTemplate> prompts, NCWToolData toolData)
    {
        _prompts = prompts;

        // Ensure that the prompts are correctly ordered.
        sortPrompts();
        // The size lets isLastCheck spot the moment the final prompt of a global pass reports.
        _globalCheckState.setPromptsSize(_prompts.size());

        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel errorInstPanel = new JPanel(new BorderLayout());
        
        // Create error display.
        _errorPanel = buildErrorPanel();
        errorInstPanel.add(_errorPanel, BorderLayout.CENTER);
        
        // Create instruction display.
        JPanel instrPanel = buildInstructionPanel();
        errorInstPanel.add(instrPanel, BorderLayout.SOUTH);
        
        // Add error/instruction panel.
        mainPanel.add(errorInstPanel, BorderLayout.NORTH);

        // Create prompts.
        JPanel promptPanel = buildPromptsPanel();

        mainPanel.add(promptPanel, BorderLayout.CENTER);
        
        JPanel gapButtonPanel = new JPanel(new BorderLayout());
        
        // Create gap placeholder.
        _errorPlaceholderPanel = buildPlaceholderPanel();
        gapButtonPanel.add(_errorPlaceholderPanel, BorderLayout.CENTER);
        
        // Create button panel.
        JPanel buttonPanel = buildButtonPanel();

        gapButtonPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        mainPanel.add(gapButtonPanel, BorderLayout.SOUTH);

        add(mainPanel);
    }

    private JPanel buildButtonPanel()
    {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JButton okButton =
                new JButton(ResourceManager.getStringResource("ael.uiresources", "dialogbox.okbuttontext",
                "OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The flag goes on before checkGlobal so that each update in the pass adds to the
                // message list instead of replacing it. If errors remain, the flag stays on
                // afterwards.
                _globalCheckState.setGlobalCheck(true);

                checkGlobal();

                if (_hasError) 
                {
                    // Error found so dialog cannot be closed.
                    return;
                }

                for (PromptTemplate prompt : _prompts)
                {
                    // Values are read only once every prompt has passed, so a failed OK leaves the
                    // map untouched.
                    _values.put(prompt.getName(), prompt.getValue());
                }

                dispose();
            }
        });
        buttonPanel.add(okButton);

        JButton cancelButton =
                new JButton(ResourceManager.getStringResource("ael.uiresources",
                        "dialogbox.cancelbuttontext", "Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                handleCancel();
            }
        });
        buttonPanel.add(cancelButton);
        
        return buttonPanel;
    }
    
    private JPanel buildPlaceholderPanel()
    {
        JPanel errorPlaceholderPanel = new JPanel();
        // Only the height matters; it reserves the room the error panel takes when shown.
        errorPlaceholderPanel.setPreferredSize(new Dimension(1, _errorPanelHeight));
        
        return errorPlaceholderPanel;
    }

    /**
     * Sorts the displayed prompts according to their ordering.
     */
    private void sortPrompts()
    {
        Collections.sort(_prompts, new Comparator<PromptTemplate>() {
            public int compare(PromptTemplate prompt1, PromptTemplate prompt2)
            {
                // Negating compareTo reverses the order, so a greater getOrder comes first; for
                // example, orders 1, 3, 2 end up as 3, 2, 1.
                return -(prompt1.getOrder().compareTo(prompt2.getOrder()));
            }
        });
    }
    
    private JPanel buildPromptsPanel()
    {
        JPanel promptPanel = new JPanel();
        promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.PAGE_AXIS));
        promptPanel.setBorder(_etchedBorder);

        for (PromptTemplate prompt : _prompts)
        {
            // From now on this prompt's check results arrive at update.
            prompt.setObserver(this);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.setBorder(_fieldBorder);

            panel.add(prompt.getLabel());
            panel.add(prompt.getGUI());
            promptPanel.add(panel);
        }
        
        return promptPanel;
    }
    
    private JPanel buildInstructionPanel()
    {
        JPanel instrPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel instrLabel =
                new JLabel(ResourceManager.getStringResource("ael.uiresources",
                        "prompt.instruction.label", "Specify the required parameters below."));
        instrPanel.add(instrLabel);
        
        return instrPanel;
    }
    
    private JPanel buildErrorPanel()
    {
        JPanel errorPanel = new JPanel(new BorderLayout());
        errorPanel.setBorder(createErrorBorder());
        errorPanel.setBackground(_errorColour);
        // Starts hidden, with the placeholder holding its place until an error is shown.
        errorPanel.setVisible(false);

        JLabel iconLabel = new JLabel(_errorMsgIcon);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        errorPanel.add(iconLabel, BorderLayout.WEST);
        
        _errorField = new JTextArea();
        _errorField.setRows(ERROR_FIELD_ROWS);
        _errorField.setLineWrap(true);
        _errorField.setWrapStyleWord(true);
        _errorField.setEditable(false);
        _errorField.setBackground(_errorColour);
        // Uses the label's font instead of the text area's default, so the message matches the
        // rest of the dialog.
        _errorField.setFont(iconLabel.getFont());
        
        JScrollPane errorScroller = new JScrollPane(_errorField);
        errorScroller.setBorder(null);
        errorPanel.add(errorScroller, BorderLayout.CENTER);
        
        // Measured before the panel is ever shown; the two-row area plus the border decides this
        // value.
        _errorPanelHeight = (int) errorPanel.getPreferredSize().getHeight();

        return errorPanel;
    }
    
    private void checkGlobal()
    {
        // The counter starts at 0, so the first incrementCheck gives 1 and the nth prompt reports
        // with the counter at n. With three prompts, the third sees 3 and isLastCheck holds.
        _globalCheckState.startCheck();
        
        // Clear out previous error message.
        _errorField.setText(null);
        _hasError = false;

        // With no prompts the loop does nothing, _hasError stays false, and OK closes the dialog
        // with an empty map.
        for (PromptTemplate prompt : _prompts)
        {
            _globalCheckState.incrementCheck();
            
            prompt.verify();
        }
        
        // -1 makes isLastCheck false; if the flag is still on after an error, it also makes
        // isFirstCheck true.
        _globalCheckState.resetCheck();
        
        // Only a clean pass turns the flag off. After a failed pass it stays on, so any later
        // update triggers a full recheck.
        if(!_hasError)
        {
            _globalCheckState.setGlobalCheck(false);
        }
    }
    
    /************************************************************************************************/

    public void update(PromptEvent event)
    {
        // After a failed OK, any event from a single prompt reruns the check of all prompts, so
        // the panel keeps listing every prompt that still fails. The prompts' own events during
        // that rerun see a counter of 0 or more, so this branch does not recurse.
        if (_globalCheckState.isFirstCheck())
        {
            // Check all the fields.
            checkGlobal();
            return;
        }

        if (event.getType() == PromptEvent.Type.ERROR)
        {
            // Outside a global pass, a single prompt's message replaces whatever text was shown.
            if (!_globalCheckState.isChecking())
            {
                if (!_hasError)
                {
                    // Remove the placeholder, and show the error panel.
                    _errorPlaceholderPanel.setVisible(false);
                    _errorPanel.setVisible(true);
                }

                _errorField.setText(event.getMessage());
            }
            else
            {
                // Within a pass, messages are joined by newlines, and trim drops the newline in
                // front of the first one: empty text plus "A" gives "A", and adding "B" then gives
                // "A\nB".
                String msg = _errorField.getText() + "\n" + event.getMessage();
                _errorField.setText(msg.trim());

                // The panel is revealed only when the last prompt reports, so it appears once,
                // holding all the messages.
                if (_globalCheckState.isLastCheck() && !_errorPanel.isVisible())
                {
                    _errorPlaceholderPanel.setVisible(false);
                    _errorPanel.setVisible(true);
                }
            }
            _hasError = true;
        }
        else if (event.getType() == PromptEvent.Type.SUCCESS)
        {
            if (!_globalCheckState.isChecking())
            {
                // This runs only while no global check is active, that is, before OK is pressed or
                // after a clean pass; the display then holds one message, which this clears.
                if (_hasError)
                {
                    // Replace error panel with placeholder, and clear off old error message.
                    _errorPlaceholderPanel.setVisible(true);
                    _errorField.setText(null);
                    _errorPanel.setVisible(false);
                }

                _hasError = false;
            }
            else
            {
                // Do not clear out error field since error messages may just have been added
                // from another prompt. Also keep the current _hasError value, since an earlier
                // prompt may already have set it.

                _hasError = _hasError;
                // When the last prompt passes, what is shown depends on whether an earlier prompt
                // in the same pass set _hasError.
                if (_globalCheckState.isLastCheck() && !_hasError)
                {
                    // Only show placeholder if this was the last check, and no errors were found. 
                    _errorPanel.setVisible(false);
                    _errorPlaceholderPanel.setVisible(true);
                }
                else if (_globalCheckState.isLastCheck())
                {
                    // An earlier prompt failed, so show the collected messages now.
                    _errorPlaceholderPanel.setVisible(false);
                    _errorPanel.setVisible(true);
                }
            }
        }
    }
    
    /************************************************************************************************/
    
    public Map<String, PromptValue> getValues()
    {
        // Holds an empty map before OK succeeds, the filled map after it, and null after a cancel.
        return _values;
    }
    
    private void handleCancel()
    {
        ClientLogger.log(2, "Prompt execution cancelled");
        
        // Null tells the caller the run was cancelled, unlike the empty map left by an OK with no
        // prompts.
        _values = null;
        dispose();
    }
    
    /**
     * Follows a pass of checkGlobal: a flag for whether a global check is active, and a counter
     * that runs from 0 up to the prompt count during a pass and is -1 after it.
     */
    private class GlobalCheckState
    {
        private boolean _globalCheck;
        private int _checkCounter;
        private int _promptsSize;

        GlobalCheckState()
        {
            _globalCheck = false;
            // Starts at 1, so isFirstCheck stays false until a pass has run and reset the counter
            // to -1.
            _checkCounter = 1;
        }

        void setPromptsSize(int size)
        {
            _promptsSize = size;
        }

        void setGlobalCheck(Boolean checkState)
        {
            _globalCheck = checkState;
        }

        void startCheck()
        {
            _checkCounter = 0;
        }

        // Are we in the middle of checking fields?
        boolean isChecking()
        {
            return _globalCheck;
        }

        void incrementCheck()
        {
            _checkCounter++;
        }

        void resetCheck()
        {
            _checkCounter = -1;
        }
        
        boolean isLastCheck()
        {
            // The counter holds the position of the prompt now reporting, so it reaches the size
            // only for the last one; after resetCheck it is -1, and this is false.
            return isChecking() && _checkCounter >= _promptsSize;
        }
        
        boolean isFirstCheck()
        {
            // True only after a failed pass: the flag was left on and resetCheck set the counter
            // to -1.
            return isChecking() && _checkCounter < 0;
        }
    }
}
