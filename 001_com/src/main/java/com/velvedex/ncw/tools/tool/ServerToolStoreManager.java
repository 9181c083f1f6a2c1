package com.velvedex.ncw.tools.tool;

import com.ibm.tivoli.ncw.configstore.StoreChangeEvent;
import com.ibm.tivoli.ncw.configstore.StoreChangeListener;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.configstore.Store;
import com.velvedex.ncw.configstore.StoreObjectKey;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tool definitions, kept in the config store (namespace ncwTools) under
 * their names. Used by the tool manager, the tool editor, the WAAPI tool
 * handler and the menus.
 */
public class ServerToolStoreManager implements StoreChangeListener
{
    private final static String TOOL_NAMESPACE = "ncwTools";
    private final static String TOOL_NOVA_ATTR_NAME = "name";
    private final static String MENU_NOVA_TYPE_TOOL = "tool";

    private static ServerToolStoreManager _INSTANCE = null;

    private Store _toolStore = null;
    private Map _toolKeys;

    private ServerToolStoreManager()
    {
        _toolStore = Store.getRoot(TOOL_NAMESPACE);
        // Registered before the first read, so no change between registration and the read is
        // missed.
        _toolStore.addChangeListener(this);

        readStore();
    }

    public final static synchronized ServerToolStoreManager getInstance()
    {
        if (_INSTANCE == null)
        {
            _INSTANCE = new ServerToolStoreManager();
        }
        return _INSTANCE;
    }

    /**
     * @return the tool, or null when there is no tool of that name
     */
    public NCWTool getTool(String toolName)
    {
        NCWTool result = null;
        // Tools are looked up by their name attribute, which may differ from the store key they
        // are filed under.
        String toolKey = (String) _toolKeys.get(toolName);

        if (toolKey != null)
        {
            Nova toolDef = _toolStore.getNova(toolKey);
            if (toolDef != null)
            {
                result = new NCWTool(toolDef);
            }
            else
            {
                LogFile.println("WARNING ServerToolStoreManager.getTool() Unable to find Nova store object for " + toolKey);
            }
        }
        else
        {
            Utility.debug(5, "Tool " + toolName + " does not exist");
        }
        return result;
    }

    public List getToolNames()
    {
        // A copy; changing it does not change the store.
        return new ArrayList(_toolKeys.keySet());
    }

    public boolean toolExists(String toolName)
    {
        return _toolKeys.containsKey(toolName);
    }

    /**
     * Adds the tool, or replaces the stored tool of the same name.
     */
    public void addTool(NCWTool tool) throws Exception
    {
        Nova toolDefinition = tool.getDefinition();
        String name = (String) toolDefinition.getProperty(TOOL_NOVA_ATTR_NAME);

        // Filed under the name attribute. If another key already holds a tool of that name, both
        // stay stored, and the map keeps whichever key readStore meets last.
        _toolStore.putNova(name, toolDefinition);

        createToolResyncCommand();
        readStore();
    }

    /**
     * Removes the tool and every menu item that names it.
     */
    public void removeTool(String toolName) throws Exception
    {
        // Menu items are removed first. The store key falls back to the name when the tool was
        // never read in.
        ServerMenuStoreManager.getInstance().removeChildFromNova(toolName, MENU_NOVA_TYPE_TOOL);

        String toolKey = (String) _toolKeys.get(toolName);
        _toolStore.removeNova(toolKey != null ? toolKey : toolName);

        createToolResyncCommand();
        readStore();
    }

    /**
     * Stores the tool under its new name, drops the one of the original name
     * and renames the menu items that named it.
     */
    public void renameTool(NCWTool tool, String origName) throws Exception
    {
        String newName = (String) tool.getDefinition().getProperty(TOOL_NOVA_ATTR_NAME);
        String origKey = (String) _toolKeys.get(origName);

        // The new entry is written before the old one is removed, so the tool is never absent from
        // the store. With the same name this is a plain overwrite.
        _toolStore.putNova(newName, tool.getDefinition());
        if (!newName.equals(origName))
        {
            _toolStore.removeNova(origKey != null ? origKey : origName);
            ServerMenuStoreManager.getInstance().renameToolInMenus(newName, origName);
        }

        createToolResyncCommand();
        readStore();
    }

    private void readStore()
    {
        StoreObjectKey[] storeKeys = _toolStore.getStoreKeys();
        // A new map is built and assigned whole, so the old map is never changed while lookups use
        // it.
        Map newTools = new HashMap(storeKeys.length);

        for (int i = 0; i < storeKeys.length; i++)
        {
            String key = storeKeys[i].getKey();
            Nova def = _toolStore.getNova(key);
            if (def != null)
            {
                String name = (String) def.getAttributeValueByName(TOOL_NOVA_ATTR_NAME);
                // A tool without a name attribute is mapped under null.
                newTools.put(name, key);
            }
            else
            {
                LogFile.println("WARNING ServerToolStoreManager.readStore() Unable to find Nova store object for " + key);
            }
        }

        _toolKeys = newTools;
    }

    // Tells the applets to reload their menus and tools.
    private void createToolResyncCommand()
    {
        Command toolCommand = new Command("update webtop menus");
        CommandQueue.getInstance().addCommand(toolCommand);
    }

    public void StoreChanged(StoreChangeEvent event)
    {
        // For changes made through the store from elsewhere: reread first, then tell the applets.
        readStore();
        createToolResyncCommand();
    }
}
