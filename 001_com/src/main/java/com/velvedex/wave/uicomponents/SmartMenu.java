package com.velvedex.wave.uicomponents;

import com.velvedex.ncw.applet.ael.NCWMenuItem;
import com.velvedex.wave.applets.ael.resources.ResourceManager;
import java.awt.Component;
import java.awt.event.ActionListener;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Builds the applet's menu items and keeps long menus short.
 */
public class SmartMenu
{
    /** Kind of item that carries menu item data (a tool). */
    public static final int NCW_ITEM = 3;

    /**
     * Component name that marks a More menu made here, so a later call reuses it instead of adding
     * a second one.
     */
    private static final String MORE = "SmartMenu.more";

    private SmartMenu()
    {
    }

    /**
     * Creates a menu item.
     *
     * @param mnemonic the mnemonic, '0' for none.
     * @param actionCmd the action command the listener receives.
     * @param kind {@link #NCW_ITEM} for an NCWMenuItem, anything else for a plain item.
     * @param addSeparator not used by a single item.
     * @param key the shortcut key code, -1 for none.
     * @param mask the shortcut modifiers, -1 for none.
     */
    public static JMenuItem createMenuItem(String label, char mnemonic, Icon icon, String actionCmd,
                                           ActionListener listener, int kind, boolean addSeparator,
                                           int key, int mask)
    {
        JMenuItem item = kind == NCW_ITEM ? new NCWMenuItem(label) : new JMenuItem(label);
        // '0' means none, so the digit 0 cannot be a mnemonic.
        if (mnemonic != '0')
        {
            item.setMnemonic(mnemonic);
        }
        if (icon != null)
        {
            item.setIcon(icon);
        }
        item.setActionCommand(actionCmd);
        if (listener != null)
        {
            item.addActionListener(listener);
        }
        if (key != -1)
        {
            // A mask of -1 becomes no modifiers. A mask without a key sets no shortcut.
            item.setAccelerator(KeyStroke.getKeyStroke(key, mask == -1 ? 0 : mask));
        }
        return item;
    }

    /**
     * Keeps the menu at no more than maxItems entries: the entries past the last but one go into
     * a "More" sub menu at the end (itself kept short the same way).
     *
     * @return the menu to add further items to.
     */
    public static JMenu adjustSubMenuSizes(JMenu menu, int maxItems)
    {
        // maxItems must be at least 1 once the menu is longer than that.
        if (menu == null || menu.getMenuComponentCount() <= maxItems)
        {
            return menu;
        }
        JMenu more;
        // E.g. maxItems 10 and 14 items: More goes in at index 9, and the five items after it move
        // into it, keeping their order.
        Component last = menu.getMenuComponent(maxItems - 1);
        // A More left by an earlier call is reused, and new overflow is appended after its items.
        if (last instanceof JMenu && MORE.equals(last.getName()))
        {
            more = (JMenu) last;
        }
        else
        {
            more = new JLightWeightMenu(ResourceManager.getStringResource("ael.uiresources",
                    "menu.more.label", "More"));
            more.setName(MORE);
            menu.insert(more, maxItems - 1);
        }
        while (menu.getMenuComponentCount() > maxItems)
        {
            // Always index maxItems, since each removal shifts the next item there.
            Component item = menu.getMenuComponent(maxItems);
            menu.remove(maxItems);
            more.add(item);
        }
        // Shortens More in place; the return value is not needed.
        adjustSubMenuSizes(more, maxItems);
        return menu;
    }
}
