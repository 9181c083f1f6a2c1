/*
 * Builds Swing menus from Nova menu descriptions that are read from a named store for this
 * instance's data source. getMenu sends the alerts name to buildAlertsMenu and every other name to
 * buildMenu, which walks the Nova tree recursively through createMenu and addMenuItems. Tool
 * entries with exactly one static prompt become a submenu of choices, and other tools become a
 * single item; each item carries its own ToolData. One EventSelectionListener is created at the
 * first permitted tool entry and then shared by every later menu; it applies access control to the
 * built items, and discardMenu removes it again.
 */
package com.velvedex.ncw.applet.tools.menu;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.ael.NCWMenuItem;
import com.velvedex.ncw.applet.ael.NCWMenuItemData;
import com.velvedex.ncw.applet.tools.CompoundTool;
import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.SingletonManager;
import com.velvedex.ncw.applet.tools.ToolData;
import com.velvedex.ncw.applet.tools.store.ClientToolStore;
import com.velvedex.ncw.applet.tools.store.MenuNotFoundException;
import com.velvedex.ncw.applet.tools.store.MenuStore;
import com.velvedex.ncw.applet.tools.store.Prompt;
import com.velvedex.ncw.applet.tools.store.PromptStore;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.tools.store.ToolNotFoundException;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.EventPanel;
import com.velvedex.wave.applets.ael.EventSelectionListener;
import com.velvedex.wave.applets.ael.preferences.PreferenceManager;
import com.velvedex.wave.applets.ael.resources.ResourceManager;
import com.velvedex.wave.applets.ael.resources.Resources;
import com.velvedex.wave.applets.ael.tools.ToolManager;
import com.velvedex.wave.uicomponents.JLightWeightMenu;
import com.velvedex.wave.uicomponents.SmartMenu;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class NCWMenuManager {

	/**
	 * getMenu compares the requested name with this one to choose the alerts path, and
	 * buildAlertsMenu also uses it as the stored menu's name.
	 */
	public static final String ALERTS_MENU = "alerts";
	public static final String TOOLS_MENU = "tools";
	
    /**
     * Stays null until addMenuItems meets a permitted tool entry, so discardMenu does nothing
     * before then.
     */
    private EventSelectionListener _selectionListener;
    /**
     * Passed to SmartMenu.adjustSubMenuSizes after each child entry is added.
     */
    private static final int MAX_ITEMS = 15;  // max number of menu items after which new sub menus are created
    /**
     * Static, so it is resolved once for the class, with "(empty)" as the fallback text.
     */
    private static String _emptyMenuItemLabel = ResourceManager.getStringResource("ael.uiresources", "generic.empty.label", "(empty)");
    /**
     * Used for the menu and prompt store lookups and copied into every ToolData; getToolPrompts
     * uses the ToolManager's data source name instead.
     */
    private String _dataSource;

    public NCWMenuManager(String dataSource) {
        _dataSource = dataSource;
    }

    /**
     * The asserts only run when assertions are enabled. A missing menu is logged and replaced by
     * an empty "menu" Nova, so the caller still gets a menu, with label "" and mnemonic '0', plus
     * the placeholder if one was requested.
     */
    private JMenu buildMenu(String menuName, ToolManager toolMgr, boolean addPlaceHolderIfEmpty, Collection<JMenuItem> listenerColl, boolean allowTools) {
        assert (menuName != null) : "menuName must not be null!";
        assert (toolMgr != null) : "toolMgr must not be null!";

        MenuStore menuStore = (MenuStore) getStore("menuStore");

        Nova menuNova = null;

        try {
            menuNova = menuStore.getMenu(menuName, _dataSource);
        } catch(MenuNotFoundException mnfe) {
            ClientLogger.logException(mnfe);
            menuNova = new Nova("menu");
        }

        JMenu menu = createMenu(menuNova, toolMgr, addPlaceHolderIfEmpty, listenerColl, allowTools);

        return menu;
    }

    /**
     * Recurses with addMenuItems, one call per child Nova, so nested submenus are built depth
     * first.
     */
    private JMenu createMenu(Nova menuNova, ToolManager toolMgr, boolean addPlaceHolderIfEmpty, Collection<JMenuItem> listenerColl, boolean allowTools) {
        // get the menu label & mnemonic
        String menuLabel = NCWMenuUtils.getMenuLabel(menuNova);
        String mnemonic = NCWMenuUtils.getMenuMnemonic(menuNova);

        JMenu menu = new JLightWeightMenu(menuLabel);
        
        // getMenuMnemonic returns "0" rather than null when none is set, so this branch runs every
        // time, and only the first character is used.
        if(mnemonic != null) {
            menu.setMnemonic(mnemonic.charAt(0));
        }
        
        for(int i=0; i < menuNova.getNovaCount(); i++) {
            Nova itemNova = menuNova.getNovaAt(i);
            addMenuItems(menu, itemNova, toolMgr, addPlaceHolderIfEmpty, listenerColl, allowTools);
            // The menu is reassigned after every child, so later children go into whatever menu
            // adjustSubMenuSizes returns; the null check below guards that return.
            menu = SmartMenu.adjustSubMenuSizes(menu, MAX_ITEMS);
        }
        
        // The placeholder is disabled so it cannot be chosen. Example: a submenu holding only a
        // separator gets the placeholder, because that separator is skipped while the submenu is
        // still empty.
        if(menu != null && addPlaceHolderIfEmpty && menu.getItemCount() < 1) {
            JMenuItem mi = new JMenuItem(_emptyMenuItemLabel);
            mi.setEnabled(false);
            menu.add(mi);
        }

        return menu;
    }

    /**
     * @note itemNova may represent a sub-menu, a separator or a tool.
     */
    private void addMenuItems(JMenu menu,
                              Nova itemNova,
                              ToolManager toolMgr,
                              boolean addPlaceHolderIfEmpty,
                              Collection<JMenuItem> listenersColl,
                              boolean allowTools) {

        // The Nova type string decides the entry kind; the same flags pass unchanged into nested
        // submenus.
        if("menu".equals(itemNova.getType())) {
            // itemNova is a submenu, create it
            JMenu subMenu = createMenu(itemNova, toolMgr, addPlaceHolderIfEmpty, listenersColl, allowTools);
            if(subMenu != null) menu.add(subMenu);

        } else if("separator".equals(itemNova.getType())) {
            // itemNova is a separator, add it if the menu contains anything
            if(menu.getItemCount() > 0) {
                menu.addSeparator();
            }
        } else if("tool".equals(itemNova.getType())) {
            // itemNova is a tool, determine whether it utilises prompts, and create
            // sub menus if necessary.
        	if (!allowTools)
        	{
                // Tool entries are dropped when tools are not allowed, which can leave the menu
                // empty and trigger the placeholder.
                ClientLogger.log(2, "NCWMenuManager", "addMenuItems", "User not allowed to use Tools");
        		return;
        	}
            String toolName = NCWMenuUtils.getToolName(itemNova);

            if(_selectionListener == null) {
                // Bound to the table of the first ToolManager that reaches here; later calls with
                // other ToolManagers reuse it.
                _selectionListener = new EventSelectionListener(toolMgr.getTable());
            }

            Collection<String> promptNames = getToolPrompts(itemNova, toolMgr.getDataSourceName());

            // Only exactly one prompt can lead to a submenu; zero or several prompts fall through
            // to a single item.
            if(promptNames.size() == 1) {
                // only 1 prompt
                String promptName = promptNames.iterator().next();
                Map<String, String> promptChoices = getPromptChoices(promptName);
                // Null means the prompt definition was not found, and then the tool gets no entry
                // at all.
                if(promptChoices == null) {
                    ClientLogger.log(0, "NCWMenuManager", "createPromptMenu", "Unable to find Prompt: " + promptName);
                    return;
                }

                // An empty map marks a real-time prompt, which falls through to the plain item
                // below.
                if(promptChoices.size() > 0) {
                    // this is a real 1 prompt tool, so create a sub menu
                    JMenu promptMenu = createPromptMenu(itemNova, toolMgr, promptName, promptChoices);

                    if(promptMenu != null) {
                        menu.add(promptMenu);
                        // Access control is applied to the submenu as a whole rather than to each
                        // choice.
                        _selectionListener.applyAccessCtrl(toolName, promptMenu, toolMgr.getDataSourceName());
                        ClientLogger.log(3, "NCWMenuManager", "addMenuItems", "Created submenu for Tool " + toolName);
                    } else {
                        ClientLogger.log(0, "NCWMenuManager","addMenuItems", "Unable to create Prompt menu for Tool " + toolName);
                    }
                    // Returning here keeps the tool from also being added as a plain item.
                    return;
                }
            }

            // 0 or more than 1 prompt or 1 real-time prompt, create the menu item
            NCWMenuItem menuItem = createNCWMenuItem(itemNova, toolMgr);
            if(menuItem != null) {
                menu.add(menuItem);
                _selectionListener.applyAccessCtrl(toolName, menuItem, toolMgr.getDataSourceName());
                ClientLogger.log(3, "NCWMenuManager", "addMenuItems", "Created menu item for Tool " + toolName);
            } else {
                ClientLogger.log(0, "NCWMenuManager","addMenuItems", "Unable to create menu item for Tool " + toolName);
            }
        } else {
            // Unknown types are logged and skipped, and the menu is left unchanged.
            ClientLogger.log(0, "NCWMenuManager", "addMenuItems", "Unexpected Nova type in the menu Nova: {0}", new Object[] {itemNova.getType()});
        }

    }

    /**
     * @return a Map containing the Prompt label keyed by the Prompt value.
     * If this Prompt is a real-time one, the returned collection will be empty,
     * otherwise it will contain the static choices.
     */
    private Map<String, String> getPromptChoices(String promptName) {
        // Gives three results: null when the prompt is unknown, an empty map for a real-time
        // prompt, or the static choices.
        PromptStore promptStore = (PromptStore) getStore("promptStore");
        Prompt prompt = promptStore.getPromptDef(promptName, _dataSource);
        if(prompt == null) {
            return null;
        } else if(promptStore.isRealTimePrompt(prompt.getName())) {
            return new HashMap<String, String>();   // return an empty collection so that the real time prompt will
        // be displayed as a normal tool menu item.
        } else {
            return prompt.getValues();              // return key (value) & value (label) pairs
        }
    }

    /**
     * Makes one item per choice, in the map's key order. Every item has the tool name as its
     * action command, so the items differ only in the prompt label and value stored in their data.
     * Each has mnemonic '0' and no shortcut.
     */
    private JMenu createPromptMenu(Nova itemNova, ToolManager toolMgr, String promptName, Map<String, String> promptChoices) {
        assert (promptChoices.size() > 0) : "No Prompt choices";

        String promptMenuLabel = NCWMenuUtils.getToolLabel(itemNova);
        JMenu promptMenu = new JLightWeightMenu(promptMenuLabel);

        String promptMenuMnemonic = NCWMenuUtils.getToolMnemonic(itemNova);
        if(promptMenuMnemonic != null) {
            promptMenu.setMnemonic(promptMenuMnemonic.charAt(0));
        }

        String toolName = NCWMenuUtils.getToolName(itemNova);
        for(String promptValue : promptChoices.keySet()) {
            String promptLabel = promptChoices.get(promptValue);

            // A fresh ToolData for each choice keeps the items from sharing the prompt data.
            NCWToolData toolData = createToolData(toolMgr);
            toolData.setPromptData(promptLabel, promptValue);

            // The cast throws ClassCastException if SmartMenu returns some other JMenuItem type.
            NCWMenuItem menuItem = (NCWMenuItem) SmartMenu.createMenuItem(
                                       promptLabel
                                       , '0'                                 // mnemonic
                                       , null                                 // image
                                       , toolName
                                       , toolMgr
                                       , 3
                                       , false
                                       , -1                                   // shortcut
                                       , -1                                   // shortcutMask
                                   );
            menuItem.putMenuItemData((NCWMenuItemData) toolData);

            promptMenu.add(menuItem);
        }
        return promptMenu;
    }

    /**
     * Example: label "Delete" with no mnemonic first gives 'D', but getToolMnemonic returns "0"
     * when unset, so the mnemonic becomes '0'. A shortcut "Ctrl+D" gives codes {'D', CTRL_MASK},
     * and no shortcut gives {-1, -1}.
     */
    private NCWMenuItem createNCWMenuItem(Nova toolNova, ToolManager toolMgr) {

        String toolLabel = NCWMenuUtils.getToolLabel(toolNova);
        String toolMnemonic = NCWMenuUtils.getToolMnemonic(toolNova);
        int[] shortcutCodes = NCWMenuUtils.getToolShortcut(toolNova);

        String actionCmd = NCWMenuUtils.getToolName(toolNova);

        char mnemonic = toolLabel.length() > 0 ? toolLabel.charAt(0) : '0';
        if(toolMnemonic != null) {
            mnemonic = toolMnemonic.charAt(0);
        }

        NCWToolData toolData = createToolData(toolMgr);

        NCWMenuItem menuItem = (NCWMenuItem) SmartMenu.createMenuItem(
                                   toolLabel
                                   , mnemonic
                                   , null                                     // image
                                   , actionCmd
                                   , toolMgr
                                   , 3
                                   , false                                    // addSeparator
                                   , shortcutCodes[0]
                                   , shortcutCodes[1]
                               );
        // Attaching the data lets the item's action reach the table model, data source and applet.
        menuItem.putMenuItemData((NCWMenuItemData) toolData);

        return menuItem;
    }

    /**
     * @return a new NCWToolData object, fully initialised except for
     * Prompt data.
     */
    private NCWToolData createToolData(ToolManager toolMgr) {
        // Prompt data is left unset; createPromptMenu fills it in for each choice.
        NCWToolData toolData = new ToolData();
        toolData.setTableModel(toolMgr.getTableModel());
        toolData.setDataSource(_dataSource);
        toolData.setAelApplet(toolMgr.getAelApplet());

        return toolData;
    }

    /**
     * @return a Collection of String objects representing the names of Prompts
     * required by the tool with the given name.
     */
    private Collection<String> getToolPrompts(Nova toolNova, String dataSource) {
        String toolName = NCWMenuUtils.getToolName(toolNova);
        ClientToolStore toolStore = (ClientToolStore) getStore("toolStore");
        // The caller reads only the collection's size and its first element.
        return toolStore.getPromptNames(dataSource, toolName);
    }

    /**
     * Looks up the store by name in the singleton manager; callers cast the result to the type
     * they expect.
     */
    private Object getStore(String store) {
        SingletonManager storeSinglMgr = StoreSingletonManager.getInstance();
        Object storeObj = storeSinglMgr.getSingleton(store);

        return storeObj;
    }

    /**
     * @param name
     * @param toolMgr
     * @param listener
     * @param addPlaceHolder
     * @param allowTools
     * @return the menu with the given name.
     */
    public synchronized JMenu getMenu(String name, ToolManager toolMgr, ActionListener listener, boolean addPlaceHolder, boolean allowTools) {
    	// Synchronized so that calls on one instance cannot both create _selectionListener.
    	JMenu menu;
    	
        Collection<JMenuItem> eventListenerColl = new ArrayList<JMenuItem>();
        // The alerts path returns null when the allow-select preference is off.
        if(ALERTS_MENU.equals(name)) {
            menu = buildAlertsMenu(toolMgr, listener, addPlaceHolder, eventListenerColl, allowTools);
        } else {
            menu = buildMenu(name, toolMgr, addPlaceHolder, eventListenerColl, allowTools);
        }

        return menu;
    }

    /**
     * Items appear in this order: the configured alerts menu, a separator, Information, Journal, a
     * separator, then the filter submenu. Info and Journal items are also added to listenerColl.
     */
    private JMenu buildAlertsMenu(ToolManager toolMgr, ActionListener listener, boolean addPlaceHolder, Collection<JMenuItem> listenerColl, boolean allowTools) {

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        boolean allowSelect = preferenceManager.getBooleanValue("ael_user_properties_allow_select");

        if(allowSelect) {
            JMenu alertsMenu = null;
            // add the configured alerts menu
            alertsMenu = buildMenu(ALERTS_MENU, toolMgr, addPlaceHolder, listenerColl, allowTools);

            // then the Information and Journal items, if enabled
            boolean showInfo = preferenceManager.getBooleanValue("ael_user_properties_show_info");
            boolean showJournal = preferenceManager.getBooleanValue("ael_user_properties_show_journal");
            if(showInfo || showJournal) {
                // Supplies a default labelled menu if buildMenu gave no menu.
                if(alertsMenu == null) {
                    alertsMenu = new JLightWeightMenu(Resources.ALERTS_STRING);
                    alertsMenu.setMnemonic(Resources.ALERTS_MNEMONIC);
                }
                // A separator is added only when there are items above it.
                if(alertsMenu.getItemCount() > 0) {
                    alertsMenu.addSeparator();
                }

                if(showInfo) {
                    JMenuItem info = NCWMenuUtils.createInfoItem(listener);
                    listenerColl.add(info);
                    alertsMenu.add(info);
                }
                if(showJournal) {
                    JMenuItem journal = NCWMenuUtils.createJournalItem(listener);
                    listenerColl.add(journal);
                    alertsMenu.add(journal);
                }
            }
            // If the configured menu held only the placeholder, it still counts as an item, so a
            // separator follows it.
            if(alertsMenu.getItemCount() > 0) {
                alertsMenu.addSeparator();
            }

            // lastly the quick filters menu
            alertsMenu.add(NCWMenuUtils.createFilterMenu(listener));
            return alertsMenu;

        } else {
            return null;
        }

    }

    /**
     * Same store lookup as getStore; ToolNotFoundException from the store passes through to the
     * caller.
     */
    private CompoundTool getTool(String toolName, String dataSource) throws ToolNotFoundException {
        SingletonManager storeMgr = StoreSingletonManager.getInstance();
        ClientToolStore toolStore = (ClientToolStore) storeMgr.getSingleton("toolStore");
        return toolStore.getTool(toolName, dataSource);
    }

    /**
     * Does nothing if no tool entry has ever been built, because the listener is still null.
     */
    public void discardMenu(JMenu menu) {
        if(_selectionListener != null) {
            _selectionListener.removeAccessCtrl(menu);
        }
    }

    /**
     * Binds the given key to the enclosing EventPanel, forwarding invocations
     * to the given ActionListener.
     */
    private void bindShortcutKey(final ActionListener alistener, final JMenuItem menuItem, ToolManager toolMgr, int key, int shiftState, final String bindVal,
                                 final String baseAction) {

        // Walks up the parents from the ToolManager's table to the nearest EventPanel; if none is
        // found, nothing is bound.
        ClientLogger.log(3,"NCWMenuManager","bindShortcutKey", "adding keybinding for " + bindVal);
        Container panel = toolMgr.getTable().getParent();
        while(!(panel instanceof EventPanel)) {
            ClientLogger.log(3, "NCWMenuManager", "bindShortcutKey", "panel class = " + panel.getClass());

            panel = panel.getParent();
            if(panel == null) {
                break;
            }
        }

        if(panel != null && panel instanceof EventPanel) {
            EventPanel evtPanel = (EventPanel) panel;

            ClientLogger.log(3,"NCWMenuManager","bindShortcutKey", "Found EventPanel, setting keybinding");
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work whenever focus is anywhere
            // inside the panel. bindVal links the input map to the action map, so binding the same
            // bindVal again replaces the earlier action.
            evtPanel.getInputMap(EventPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, shiftState), bindVal);
            evtPanel.getActionMap().put(bindVal, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    ClientLogger.log(3, "NCWMenuManager", "bindShortcutKey", bindVal + " has been invoked!");
                    // Replace the underlying event with one whose source is the given
                    // menu item, so the listener sees the item the key is bound to.
                    ActionEvent ae = new ActionEvent(menuItem, e.getID(), baseAction);
                    // The listener gets baseAction as the command rather than the key event's own
                    // command.
                    alistener.actionPerformed(ae);
                }
            });
        }
    }
}
