/*
 * Offers a drop-down of the entries in _values and preselects the entry whose key equals the
 * "defaultValue" parameter. Each item shows the entry's value; getValue returns the chosen key and
 * value. verify always reports SUCCESS, so the choice never stops the dialog.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.utility.ClientLogger;

import java.awt.Component;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FixedChoicePrompt extends AbstractPrompt
{
    private final static int MAX_ROW = 5;

    public void buildGUI()
    {
        JComboBox comboBox = new JComboBox(_values.entrySet().toArray());
        comboBox.setRenderer(new FixedChoiceRenderer());
        comboBox.setMaximumRowCount(MAX_ROW);
        comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        presetSize(comboBox);

        _promptGUI = comboBox;
        // This must follow the assignment to _promptGUI, because setDefaultValue selects through
        // that field.
        setDefaultValue();

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    private void setDefaultValue()
    {
        String defaultVal = _parameters.get("defaultValue");
        
        // With no default given, the combo box keeps its own first item selected.
        if (defaultVal == null || "".equals(defaultVal))
        {
            ClientLogger.log(2, "FixedChoicePrompt", "setDefaultValue",
                    "Default value not set");
            return;
        }

        int index = 0;
        // keySet and entrySet of the same map iterate in the same order, so the count matches the
        // item's position in the box; for keys x, y, z and default "z", index 2 is selected.
        Iterator<String> iter = _values.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();

            if (defaultVal.equals(key))
            {
                ((JComboBox) _promptGUI).setSelectedIndex(index); 
                return;
            }

            index++;
        }

        // An unknown default is logged and the first item stays selected.
        ClientLogger.log(1, "FixedChoicePrompt", "setDefaultValue",
                "Unable to find default value: " + defaultVal);
    }

    public void verify()
    {
        // Any item from the list is acceptable, so success is reported with no message.
        _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));
    }

    public PromptValue getValue()
    {
        Map.Entry<String, String> selectedItem = (Map.Entry<String, String>) ((JComboBox) _promptGUI).getSelectedItem();

        return selectedItem == null ? null : new PromptValue(selectedItem.getKey(), selectedItem.getValue());
    }

    private class FixedChoiceRenderer implements ListCellRenderer
    {
        private ListCellRenderer _dfltRenderer;

        public FixedChoiceRenderer()
        {
            _dfltRenderer = new DefaultListCellRenderer();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // Shows the entry's value as the item text instead of the entry's "key=value" form.
            Component renderer =
                    _dfltRenderer.getListCellRendererComponent(list, ((Map.Entry<String, String>) value).getValue(),
                            index, isSelected, cellHasFocus);

            return renderer;
        }
    }
}
