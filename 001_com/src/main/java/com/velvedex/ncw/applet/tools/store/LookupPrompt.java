/*
 * Offers a drop-down of the entries in _values, showing each entry's value and returning the
 * chosen entry's key and value. The combo box starts on its first item. verify always reports
 * SUCCESS, so this prompt never stops OK.
 */
package com.velvedex.ncw.applet.tools.store;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class LookupPrompt extends AbstractPrompt
{
    private final static int MAX_ROW = 5;

    public void buildGUI()
    {
        // Items are the map entries themselves, in the map's iteration order; an empty map leaves
        // the box empty.
        JComboBox comboBox = new JComboBox(_values.entrySet().toArray());
        comboBox.setRenderer(new LookupRenderer());
        comboBox.setMaximumRowCount(MAX_ROW);
        comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        presetSize(comboBox);

        _promptGUI = comboBox;

        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    public void verify()
    {
        // Any listed entry is acceptable, so success is reported at once with no message.
        _observer.update(new PromptEvent(PromptEvent.Type.SUCCESS, null));
    }

    public PromptValue getValue()
    {
        // An empty combo box has no selected item, so it gives no value.
        Map.Entry<String, String> selectedItem = (Map.Entry<String, String>) ((JComboBox) _promptGUI).getSelectedItem();

        return selectedItem == null ? null : new PromptValue(selectedItem.getKey(), selectedItem.getValue());
    }

    private class LookupRenderer implements ListCellRenderer
    {
        private ListCellRenderer _dfltRenderer;

        LookupRenderer()
        {
            _dfltRenderer = new DefaultListCellRenderer();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // The renderer is given the entry's value instead of the entry, so the list shows the
            // display text rather than "key=value".
            Component renderer =
                    _dfltRenderer.getListCellRendererComponent(list, ((Map.Entry<String, String>) value).getValue(),
                            index, isSelected, cellHasFocus);

            return renderer;
        }
    }
}
