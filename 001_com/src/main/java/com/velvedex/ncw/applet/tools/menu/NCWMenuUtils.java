package com.velvedex.ncw.applet.tools.menu;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.resources.Resources;
import com.velvedex.wave.uicomponents.JLightWeightMenu;
import com.velvedex.wave.uicomponents.SmartMenu;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Utility methods for creating menus etc.
 */
class NCWMenuUtils {

    /**
    * @return an info menu item
    */
    static JMenuItem createInfoItem(ActionListener listener) {
        // 73 is the key code for 'I', so the shortcut is Shift+I.
        JMenuItem menuItem = SmartMenu.createMenuItem(Resources.INFORMATION_STRING, Resources.INFORMATION_MNEMONIC, null,           // icon
                             Resources.INFORMATION_STRING, listener, 0, false, 73, // + the shortcut char
                             java.awt.event.InputEvent.SHIFT_MASK);

        assert (menuItem != null) : "null menuItem!";
        return menuItem;
    }

    /**
    * @return a journal menu item
    */
    static JMenuItem createJournalItem(ActionListener listener) {
        // 74 is the key code for 'J', so the shortcut is Ctrl+J.
        JMenuItem menuItem = SmartMenu.createMenuItem(Resources.JOURNAL_STRING, Resources.JOURNAL_MNEMONIC, null, Resources.JOURNAL_STRING, listener, 0, false, 74, // + the shortcut char
                             java.awt.event.InputEvent.CTRL_MASK);

        assert (menuItem != null) : "null menuItem!";
        return menuItem;
    }

    /**
    * fills the filter menu with items
    */
    static JMenu createFilterMenu(ActionListener listener) {
        JMenu filterMenu = new JLightWeightMenu(Resources.FILTER_STRING);
        filterMenu.setMnemonic(Resources.FILTER_MNEMONIC);

        // equals
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_EQUALS_STRING, Resources.FILTER_EQUALS_MNEMONIC, null, // icon
                           Resources.FILTER_EQUALS_STRING, listener, 0, false, -1, -1));
        // not equals
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_NOT_EQUALS_STRING, Resources.FILTER_NOT_EQUALS_MNEMONIC, null, // icon
                           Resources.FILTER_NOT_EQUALS_STRING, listener, 0, false, -1, -1));
        // greater than
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_GREATER_THAN_STRING, Resources.FILTER_GREATER_THAN_MNEMONIC, null, // icon
                           Resources.FILTER_GREATER_THAN_STRING, listener, 0, false, -1, -1));
        // greater than or equals
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_GREATER_THAN_EQUALS_STRING, '0', null,  // icon
                           Resources.FILTER_GREATER_THAN_EQUALS_STRING, listener, 0, false, -1, -1));
        // less than
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_LESS_THAN_STRING, Resources.FILTER_LESS_THAN_MNEMONIC, null, // icon
                           Resources.FILTER_LESS_THAN_STRING, listener, 0, false, -1, -1));
        // less than or equals
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_LESS_THAN_EQUALS_STRING, '0', null,     // icon
                           Resources.FILTER_LESS_THAN_EQUALS_STRING, listener, 0, false, -1, -1));
        // like
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_LIKE_STRING, Resources.FILTER_LIKE_MNEMONIC, null,   // icon
                           Resources.FILTER_LIKE_STRING, listener, 0, false, -1, -1));
        // not like
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_NOT_LIKE_STRING, Resources.FILTER_NOT_LIKE_MNEMONIC, null, // icon
                           Resources.FILTER_NOT_LIKE_STRING, listener, 0, false, -1, -1));
        filterMenu.addSeparator();
        // quick access to clear filter
        filterMenu.add(SmartMenu.createMenuItem(Resources.FILTER_OFF_STRING, Resources.FILTER_OFF_MNEMONIC, null,  // icon
                           Resources.FILTER_OFF_STRING, listener, 0, false, -1, -1));

        return filterMenu;
    }


    /**
     * @return the name of the given Tool.
     */
    static String getToolName(Nova toolNova) {
        String toolName = (String) toolNova.getProperty("name", null);
        if(toolName == null) {
            ClientLogger.log(2, "NCWMenuUtils", "getToolName", "Found null tool name.");
            // An empty name is returned instead of null so callers can log it and use it as a key
            // without null checks.
            toolName = "";
        }
        return toolName;
    }

    /**
     * @return the label of the given Tool
     */
    static String getToolLabel(Nova toolNova) {
        String toolLabel = (String) toolNova.getProperty("label", null);
        if(toolLabel == null) {
            ClientLogger.log(2, "NCWMenuUtils", "getToolLabel", "Found null tool label.");
            toolLabel = "";
        }
        return toolLabel;
    }

    /**
    * @return the mnemonic specified for the given Tool, or "0" if no
    * mnemonic is specified.
    */
    static String getToolMnemonic(Nova toolNova) {
        String mnemonic = (String) toolNova.getProperty("mnemonic", null);
        // An empty string is also treated as missing, which keeps charAt(0) in callers from
        // throwing.
        if(mnemonic == null || "".equals(mnemonic)) {
            ClientLogger.log(2, "NCWMenuUtils", "getToolMnemonic", "Tool mnemonic not found.");
            mnemonic = "0";
        }
        return mnemonic;
    }

    /**
    * @return an array of two ints, the first element being the shortcut key,
    * the second being the modifier (e.g. Shift, Ctrl, Alt)
    */
    static int[] getToolShortcut(Nova toolNova) {
        String shortcut = (String) toolNova.getProperty("shortcut", null);
        // -1 in either slot means no key or no modifier was configured.
        int[] codes = new int[] {-1, -1};

        if(shortcut != null && !"".equals(shortcut)) {
            shortcut = shortcut.toUpperCase();
            // Only one leading modifier is recognised; for "CTRL+SHIFT+K" only Ctrl is set and the
            // key becomes 'S'.
            if(shortcut.startsWith("CTRL")) {
                codes[1] = java.awt.event.InputEvent.CTRL_MASK;
                shortcut = shortcut.replaceFirst("CTRL", "");
            } else if(shortcut.startsWith("SHIFT")) {
                codes[1] = java.awt.event.InputEvent.SHIFT_MASK;
                shortcut = shortcut.replaceFirst("SHIFT", "");
            } else if(shortcut.startsWith("ALT")) {
                codes[1] = java.awt.event.InputEvent.ALT_MASK;
                shortcut = shortcut.replaceFirst("ALT", "");
            }

            // Removes every '+', so "Ctrl + k" gives Ctrl with 'K'. The key code is the first
            // character as upper case, which for letters and digits matches the AWT key code.
            shortcut = shortcut.replaceAll("\\+", "");
            shortcut = shortcut.trim();
            if(shortcut.length() > 0) {
                codes[0] = shortcut.charAt(0);
            }

        } else {
            ClientLogger.log(2, "NCWMenuUtils", "getToolShortcut", "Tool shortcut not found.");
            shortcut = "";
        }
        return codes;
    }

    /**
     * @return the label of the given menu.
     */
    static String getMenuLabel(Nova menuNova) {
        String label = (String) menuNova.getProperty("label", null);
        if(label == null) {
            ClientLogger.log(2, "NCWMenuUtils", "getMenuLabel", "Found null menu label.");
            label = "";
        }
        return label;
    }

    /**
    * @return the mnemonic specified for the given menu, or "0" if no
    * mnemonic is specified.
    */
    static String getMenuMnemonic(Nova menuNova) {
        String mnemonic = (String) menuNova.getProperty("mnemonic", null);
        if(mnemonic == null || "".equals(mnemonic)) {
            ClientLogger.log(2, "NCWMenuUtils", "getMenuMnemonic", "Menu mnemonic not found.");
            mnemonic = "0";
        }
        return mnemonic;
    }

    /**
    * only searches the direct children of "menu"
    * @return the menu named "name" underneath "menu"
    * or null if none found
    */
    static JMenu getSubMenu(String name, JMenu menu) {
        if(menu == null) {
            ClientLogger.log(2, "NCWMenuUtils", "getSubMenu", "Found null menu .");
            return null;
        }

        if(name == null) {
            ClientLogger.log(2, "NCWMenuUtils", "getSubMenu", "Found null menu name.");
            return null;
        }

        Component[] components = menu.getMenuComponents();
        for(int i = 0; i < components.length; i++) {
            if(components[i] instanceof JMenu) {
                // Matching is exact and case-sensitive against the text shown, and only the first
                // match is returned.
                if(((JMenu) components[i]).getText().equals(name)) {
                    return (JMenu) components[i];
                }
            }
        }

        return null;
    }
}
