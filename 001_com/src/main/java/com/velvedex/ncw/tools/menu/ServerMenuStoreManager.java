/*
 * Keeps the server's menu definitions in the "ncwMenus" store and menu-ordering commands in the
 * "ncwMenuConfig" store, behind one shared instance. readStore builds a map from each menu's name
 * attribute to its store key. getMenu, getMenuNames and the bulk editors all read through that
 * map, so it is rebuilt after every write and on every store change event. Each write, and each
 * change event, also queues an "update webtop menus" command on the shared CommandQueue. User menu
 * lists are built separately by replaying addMenu and removeMenu commands from the default config
 * entry.
 */
package com.velvedex.ncw.tools.menu;

import com.ibm.tivoli.ncw.configstore.StoreChangeEvent;
import com.ibm.tivoli.ncw.configstore.StoreChangeListener;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.configstore.Store;
import com.velvedex.ncw.configstore.StoreObjectKey;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.menus.MenuMigrationWorker;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerMenuStoreManager 
    implements StoreChangeListener {

    /**
     * Maps each menu's name attribute to the store key it lives under; readStore replaces the
     * whole map and never edits it in place.
     */
    private Map _menuKeys;
    /**
     * getMenu checks this map, keyed by menu name, before it falls back to the store.
     */
    private Map _menuCache;
    /**
     * Holds the menu definitions; this manager listens to this store for changes.
     */
    private Store _menuStore;
    /**
     * Holds the ordering commands that getUserMenuNames replays.
     */
    private Store _menuConfig;
    private final String type = "menu";

    private static final String MENU_NAMESPACE = "ncwMenus";
    private static final String MENU_CONFIG_NAMESPACE = "ncwMenuConfig";
    /**
     * Key of the config entry whose child commands define the user menu order.
     */
    private static final String MENU_CONFIG_DEFAULT_NAMESPACE = "default";

    private static final String MENU_COMMAND_ADDMENU = "addMenu";
    private static final String MENU_COMMAND_REMOVEMENU = "removeMenu";

    private static final String MENU_COMMAND_PARAM_MENUNAME = "name";
    private static final String MENU_COMMAND_PARAM_ADD_OP = "addOp";
    private static final String MENU_COMMAND_PARAM_ADD_VALUE = "addValue";
    /**
     * Values for the addOp attribute. A missing addOp counts as "last", and an unrecognised value
     * adds nothing.
     */
    private static final String MENU_COMMAND_VALUE_ADDOP_FIRST = "first";
    private static final String MENU_COMMAND_VALUE_ADDOP_LAST = "last";
    private static final String MENU_COMMAND_VALUE_ADDOP_BEFORE = "before";
    private static final String MENU_COMMAND_VALUE_ADDOP_AFTER = "after";
    private static final String MENU_COMMAND_VALUE_ADDOP_INDEX = "index";

    private static final String MENU_NOVA_ATTR_NAME = "name";
    private static final String MENU_NOVA_ATTR_LABEL = "label";

    private static final String MENU_NOVA_TYPE_TOOL = "tool";

    private static ServerMenuStoreManager _INSTANCE = null;

    /**
     * Creates the single instance lazily. The method is synchronized so two first callers cannot
     * each build one and register two store listeners.
     */
    public static synchronized ServerMenuStoreManager getInstance()
    {
        if ( _INSTANCE == null )
        {
            _INSTANCE = new ServerMenuStoreManager();
        }
        return _INSTANCE;
    }
    
    /**
     * getMenu uses the key map without a null check, so the map is built here and is ready as soon
     * as getInstance returns.
     */
    private ServerMenuStoreManager()
    {
        _menuCache = new HashMap(89);
        _menuStore = Store.getRoot(MENU_NAMESPACE);
        _menuConfig = Store.getRoot(MENU_CONFIG_NAMESPACE);
        _menuStore.addChangeListener(this);
        readStore();
    }

    public void addMenu( Nova menu )
        throws Exception
    {
        // The menu's name property becomes its store key; readStore later maps the stored name
        // attribute back to this key.
        _menuStore.putNova((String)menu.getProperty( "name" ), menu);
        
        createMenuResyncCommand();
        // Rebuilds the name-to-key map so getMenu and getMenuNames see the new menu at once.
        readStore();
    }

    public void removeMenu( String name ) throws Exception
    {
        Utility.debug(5, _menuStore.getNova(name));
        // Strips "menu" children with this name from every stored menu. It runs before the
        // removal, while the key map still lists every menu. Its exceptions propagate, so if it
        // fails the menu is not removed.
        removeChildFromNova(name, "menu");

        _menuStore.removeNova( name );

        createMenuResyncCommand();
        readStore();
    }

    /**
     * Returns the menu with this display name, or null in three cases: the name is unknown, its
     * store entry is gone, or NCWMenu rejects the definition with IllegalArgumentException, which
     * is logged. A cache hit skips the store.
     */
    public NCWMenu getMenu(final String menuName)    
    {
        NCWMenu result = null;
        Utility.debug(5, new StringBuffer().append("Retreive MENU ").append(menuName).toString());
        
        result = (NCWMenu)_menuCache.get(menuName);

        if (result == null)
        {
            String menuKey = (String) _menuKeys.get(menuName);
            
            if (menuKey != null)
            {
                Nova menuDef = _menuStore.getNova(menuKey);

                if (menuDef != null)
                {
                    Utility.debug(5, new StringBuffer().append("MENU ").append(menuDef).toString());
                    try
                    {
                        result = new NCWMenu(menuDef);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        Utility.printStackTrace(iae);
                        result = null;
                    }
                }
            }
            else
            {
                Utility.debug(5, new StringBuffer().append("Menu ").append(menuName).append(" does not exist").toString());
            }
        }
        
        return result;
    }

    /**
     * Returns a new list of the known menu names in the key map's hash order. The list is empty if
     * the map was never built, and callers may change it freely.
     */
    public List getMenuNames()
    {
        List menuNames = new ArrayList();
        if (_menuKeys != null)
        {
            Set keys = _menuKeys.keySet();
            for (Iterator i = keys.iterator(); i.hasNext(); )
            {
                String name = (String)i.next();
                menuNames.add(name);
            }
        }
        
        
        return menuNames;
    }

    public List getUserMenuNames()
    {
        return getUserMenuNames(null);
    }
    

    /**
     * Builds the ordered list by replaying each child command of the "default" config entry, in
     * order, against a list that starts empty. The list stays empty when that entry is missing.
     */
    public List getUserMenuNames(final String username)
    {
        List result = new ArrayList(17);
        Nova menuConfig = _menuConfig.getNova(MENU_CONFIG_DEFAULT_NAMESPACE);
        if (menuConfig != null)
        {
            Enumeration menuCommands = menuConfig.getNova();

            while (menuCommands.hasMoreElements())
            {
                Nova menuCommand = (Nova)menuCommands.nextElement();
                processMenuConfigCommand(result, menuCommand);
            }
        }
        
        Utility.debug(5, new StringBuffer().append("MENUS:").append(result).toString());
        
        assert(result != null);
        return result;
    }
    
    /**
     * Applies one config command to the running list. For example, "first" A then "last" B gives
     * [A, B]; "before" with addValue B then inserts C, giving [A, C, B]; "removeMenu" A then
     * leaves [C, B]. Commands of any other type are ignored.
     */
    private void processMenuConfigCommand(List result, Nova command)
    {
        assert(command != null);

        String commandType = command.getType();
        Utility.debug(5, new StringBuffer().append("MENU CONFIG OPERATION:").append(command).toString());
        
        if (commandType.equals(MENU_COMMAND_ADDMENU))
        {
            String menuName = (String)command.getAttributeValueByName(MENU_COMMAND_PARAM_MENUNAME);
            String addOp = (String)command.getAttributeValueByName(MENU_COMMAND_PARAM_ADD_OP);
            String addValue = (String)command.getAttributeValueByName(MENU_COMMAND_PARAM_ADD_VALUE);

            Utility.debug(5, new StringBuffer().append("MENU REQUEST:").append(MENU_COMMAND_PARAM_MENUNAME).append("=").append(menuName).append(":").append(MENU_COMMAND_PARAM_ADD_OP).append("=").append(addOp).append(":").append(MENU_COMMAND_PARAM_ADD_VALUE).append("=").append(addValue).toString());
            if (menuName != null)
            {            
                if (addOp == null)
                {
                    addOp = MENU_COMMAND_VALUE_ADDOP_LAST;
                }
                
                if (addOp.equals(MENU_COMMAND_VALUE_ADDOP_FIRST))
                {
                    result.add(0, menuName);
                }
                else if (addOp.equals(MENU_COMMAND_VALUE_ADDOP_LAST))
                {
                    Utility.debug(5, "Adding last");
                    result.add(menuName);
                }
                else if (addOp.equals(MENU_COMMAND_VALUE_ADDOP_BEFORE))
                {
                    if (addValue != null)
                    {
                        // A target not yet in the list makes indexOf return -1, and the name is
                        // appended instead.
                        int index = result.indexOf(addValue);
                        if (index != -1)
                        {
                            result.add(index, menuName);
                        }
                        else
                        {
                            result.add(menuName);
                        }
                    }
                    else
                    {
                        result.add(menuName);
                    }
                }
                else if (addOp.equals(MENU_COMMAND_VALUE_ADDOP_AFTER))
                {
                    if (addValue != null)
                    {
                        // After the increment, index is 0 when the target is missing and size()
                        // when the target is last, so both cases append. For example, in [A, B],
                        // "after A" gives index 1 and inserts between A and B.
                        int index = result.indexOf(addValue);
                        index++;
                        if (index > 0 && index < result.size())
                        {
                            result.add(index, menuName);
                        }
                        else
                        {
                            result.add(menuName);
                        }
                    }
                    else
                    {
                        result.add(menuName);
                    }
                }                
                else if (addOp.equals(MENU_COMMAND_VALUE_ADDOP_INDEX))
                {
                    try
                    {
                        // A null or non-numeric addValue throws NumberFormatException, and an
                        // index below 0 or above size() throws IndexOutOfBoundsException; both
                        // cases append instead. For example, index 5 on a two-item list appends.
                        int index = Integer.parseInt(addValue);
                        result.add(index, menuName);
                    }
                    catch (NumberFormatException nfe)
                    {
                        result.add(menuName);
                    }
                    catch (IndexOutOfBoundsException ioobe)
                    {
                        result.add(menuName);
                    }
                }
            }
        }
        else if (commandType.equals(MENU_COMMAND_REMOVEMENU))
        {
            String menuName = (String) command.getAttributeValueByName(MENU_COMMAND_PARAM_MENUNAME);
            if (menuName != null)
            {
                // Removes only the first occurrence; a name that is not in the list leaves it
                // unchanged.
                result.remove(menuName);
            }
        }
        
        Utility.debug(5, new StringBuffer().append("RESULTS=").append(result).toString());
    }

    /**
     * Builds a fresh map from each stored menu's name attribute to its store key. If two entries
     * share a name, the one later in getStoreKeys order wins. Entries that cannot be read are
     * logged and skipped, and the new map is swapped in only at the end.
     */
    private void readStore()
    {       
        StoreObjectKey[] storeKeys = _menuStore.getStoreKeys();

        Map newMenus = new HashMap(89);
        for (int i = 0; i < storeKeys.length; i++)
        {
            Nova def = _menuStore.getNova(storeKeys[i].getKey());
            if (def != null)
            {
                String name = (String)def.getAttributeValueByName(MENU_NOVA_ATTR_NAME);
                newMenus.put(name, storeKeys[i].getKey());
            }
            else
            {
                Utility.debug(1, new StringBuffer().append("Failed to retreive configuration for menu :").append(storeKeys[i].getKey()).toString());
            }
        }
        
        _menuKeys = newMenus;
    }
    /** Finds a specified child nova and removes it
     * @param name - name of the nova to remove
     * @param type - type of the nova to remove
     */
    public void removeChildFromNova( String name, String type ) throws Exception {

        List menuNames = getMenuNames();
        int menuSize = 0;
        int childrenSize = 0;
        if ( menuNames != null )
        {
            menuSize = menuNames.size();
            for ( int i = 0; i < menuSize; i++ )
            {
                boolean menuModified = false;
                NCWMenu ncwMenu = getMenu( menuNames.get(i).toString());
                // Works on the Nova form of each menu. The children returned by getChildrenSet are
                // matched on their type and their name property.
                Nova nova = ncwMenu.toNova();

                List childrenSet = nova.getChildrenSet();
                if ( childrenSet != null )
                {
                    childrenSize = childrenSet.size();
                    for ( int j = 0; j < childrenSize; j++ )
                    {
                        Nova childNova = (Nova)childrenSet.get( j );
                        // A child matches only when both its type and its name property equal the
                        // arguments, compared case-sensitively.
                        if ( type.equals( childNova.getType()) && name.equals( childNova.getProperty( "name" )))
                        {
                            nova.removeNova( childNova );
                            menuModified = true;
                        }
                    }
                }
                if (menuModified)
                {
                    // Modified menus are handed to MenuMigrationWorker. This method itself neither
                    // calls addMenu nor queues a resync; removeMenu does the resync afterwards.
                    MenuMigrationWorker worker = new MenuMigrationWorker();
                    worker.migrate(nova);
                }
            }
        }
    }
    
    /**
     * Loops through all menus, renaming all references to an old tool name to a new name 
     * @param newToolName - name to use for tool names in menus
     * @param origToolName - menu items which have this name will be renamed to newToolName
     */
    public void renameToolInMenus( String newToolName, String origToolName )
    {
        // Iterates the new list returned by getMenuNames, so when addMenu rebuilds the key map
        // inside the loop, the iteration is not disturbed.
        Iterator menuNamesIt = getMenuNames().iterator();
        
        while ( menuNamesIt.hasNext())
        {
            boolean menuModified = false;
            String menuName = (String) menuNamesIt.next();
            Nova menuNova = getMenu( menuName ).toNova();
            
            Enumeration menuItemsEnum = menuNova.getNova();
            
            while ( menuItemsEnum.hasMoreElements())
            {
                Nova menuItem = (Nova) menuItemsEnum.nextElement();
                
                // Only "tool" items are renamed; items of any other type pass through unchanged.
                if ( !MENU_NOVA_TYPE_TOOL.equals( menuItem.getType()))
                {
                    continue;
                }
                
                String menuToolName = (String) menuItem.getProperty( MENU_NOVA_ATTR_NAME, "" );
                if ( menuToolName.equals( origToolName ))
                {
                    menuItem.setProperty( MENU_NOVA_ATTR_NAME, newToolName );
                    // The label is renamed only when it equalled the old tool name, so a custom
                    // label survives. For example, an item with name "ping" and label "ping",
                    // renamed to "ping2", gets both changed, while a label "Ping host" stays.
                    String menuToolLabel = (String) menuItem.getProperty( MENU_NOVA_ATTR_LABEL, "" );
                    if ( menuToolLabel.equals( menuToolName ))
                    {
                        menuItem.setProperty( MENU_NOVA_ATTR_LABEL, newToolName );
                    }
                    
                    menuModified = true;
                }
            }
            if ( menuModified )
            {
                try
                {
                    // Saves through addMenu, which also queues a resync and rebuilds the key map.
                    // A failure is logged, and the loop moves on to the next menu.
                    addMenu( menuNova );
                }
                catch ( Exception e )
                {
                    LogFile.println( "ERROR ServerMenuStoreManager.renameToolInMenus() Unable to save menu: " + menuName );
                    Utility.printStackTrace( e );
                }
            }
        }
    }
    
    // Send the menu update webtop command.
    private void createMenuResyncCommand()
    {

        // Queues the command by its text on the shared CommandQueue; nothing here waits for it to
        // run.
        Command toolCommand = new Command("update webtop menus");
        CommandQueue.getInstance().addCommand(toolCommand);

    }

    /**
     * Called for changes to the menu store. It rebuilds the key map before queuing the resync
     * command.
     */
    public void StoreChanged(StoreChangeEvent event)
    {
        readStore();
        createMenuResyncCommand();
    }

}
