/*
 * Shows a prompt's value-description pairs in a combo box, listing each description and returning
 * the chosen key together with its description.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class RealTimeDynamicChoicePrompt extends AbstractPrompt
{

    public void buildGUI()
    {
        // prepare values
        JComboBox comboBox = new JComboBox(_values.entrySet().toArray());
        // The items are the map's entries themselves, in the map's iteration order; the renderer
        // shows each entry's description while getValue reads its key. At most MAX_ROW, five, rows
        // show before the list scrolls.
        comboBox.setRenderer(new DynamicChoiceRenderer());
        comboBox.setMaximumRowCount(MAX_ROW);
        comboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
        // set pre-determined size
        presetSize(comboBox);
        _promptGUI = comboBox;

        // prepare label
        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        // Any choice from the list is accepted, so verification always reports success;
        // setObserver must have been called first.
        _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));
    }

    public PromptValue getValue()
    {
        // get the selected item
        Map.Entry<String, String> selectedItem = (Map.Entry<String, String>) ((JComboBox) _promptGUI).getSelectedItem();
        // return the prompt value of the selected item (Entry), or none when the list is empty
        return selectedItem == null ? null : new PromptValue(selectedItem.getKey(), selectedItem.getValue());
    }

    private class DynamicChoiceRenderer implements ListCellRenderer
    {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Hands the entry's description, not the entry, to the default renderer, so an entry
            // with key 7 and description Red is shown as Red.
            Component renderer = _dfltRenderer.getListCellRendererComponent(list, ((Map.Entry<String, String>) value).getValue(), index, isSelected, cellHasFocus);
            return renderer;
        }

        private ListCellRenderer _dfltRenderer = new DefaultListCellRenderer();
    }

    private static final int MAX_ROW = 5;
}
