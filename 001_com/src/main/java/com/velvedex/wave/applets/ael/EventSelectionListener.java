package com.velvedex.wave.applets.ael;

import com.klg.jclass.table.JCTable;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.ael.TableModelImpl;
import com.velvedex.ncw.applet.tools.CompoundTool;
import com.velvedex.ncw.applet.tools.ToolConstants;
import com.velvedex.ncw.applet.tools.store.ClientToolStore;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.tools.store.ToolNotFoundException;
import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables each tool's menu item only while the tool may run on the selected events: the tool
 * must be in the client tool store (the server describes only the tools the user may run), be
 * enabled, some events must be selected, and, if the tool names event Classes ("osfield"
 * criterion "Class"), every selected event must be of one of them.
 */
public class EventSelectionListener implements ListSelectionListener
{
    private JCTable _table;

    /**
     * This model is bound to the table in the constructor and is used only to read the selected
     * rows.
     */
    private TableModelImpl _tableModel = new TableModelImpl();

    /** Menu item to {tool name, data source}. */
    private Map<JMenuItem, String[]> _items = new HashMap<JMenuItem, String[]>();

    public EventSelectionListener(JCTable table)
    {
        _table = table;
        _tableModel.setTable(table);
        // Registering here means the menu items follow every selection change from construction
        // on.
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Puts the item under access control for the tool and sets it enabled as the selection
     * allows.
     */
    public synchronized void applyAccessCtrl(String toolName, JMenuItem item, String dataSource)
    {
        // The map is keyed by the item, so applying again to the same item replaces its tool and
        // data source.
        _items.put(item, new String[] { toolName, dataSource });
        item.setEnabled(mayRun(toolName, dataSource, _tableModel.getSelectedRows()));
    }

    /**
     * Takes the items of the menu (and its sub menus) out of access control.
     */
    public synchronized void removeAccessCtrl(JMenu menu)
    {
        // A JMenu is itself a JMenuItem, so a sub menu that was put under access control is
        // removed as well.
        _items.remove(menu);
        for (int i = 0; i < menu.getMenuComponentCount(); i++)
        {
            Component item = menu.getMenuComponent(i);
            if (item instanceof JMenu)
            {
                removeAccessCtrl((JMenu) item);
            }
            else
            {
                _items.remove(item);
            }
        }
    }

    public synchronized void valueChanged(ListSelectionEvent event)
    {
        // Skips the intermediate events of a drag, so the tool store is asked only once the
        // selection settles.
        if (event.getValueIsAdjusting())
        {
            return;
        }
        Nova rows = _tableModel.getSelectedRows();
        for (Iterator<Map.Entry<JMenuItem, String[]>> it = _items.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<JMenuItem, String[]> entry = it.next();
            entry.getKey().setEnabled(mayRun(entry.getValue()[0], entry.getValue()[1], rows));
        }
    }

    private boolean mayRun(String toolName, String dataSource, Nova rows)
    {
        // With no event selected, no tool may run.
        if (rows.getNovaCount() < 1)
        {
            return false;
        }
        ClientToolStore toolStore = (ClientToolStore) StoreSingletonManager.getInstance()
                .getSingleton(ToolConstants.TOOL_STORE_SINGLETON);
        CompoundTool tool;
        try
        {
            tool = toolStore.getTool(toolName, dataSource);
        }
        catch (ToolNotFoundException tnfe)
        {
            // A tool missing from the store is one the user may not run, so its item is disabled.
            return false;
        }
        if (!tool.isEnabled())
        {
            return false;
        }
        // An empty collection means the tool names no Class; the loop condition then checks no
        // event.
        Collection classes = tool.getAccessCriterion("osfield", "Class");
        for (int i = 0; i < rows.getNovaCount() && !classes.isEmpty(); i++)
        {
            // An event without a Class fails any tool that names Classes.
            Object eventClass = rows.getNovaAt(i).getProperty("Class", null);
            if (eventClass == null || !containsString(classes, eventClass.toString()))
            {
                return false;
            }
        }
        return true;
    }

    private boolean containsString(Collection values, String value)
    {
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            // Compares string forms, so a Class held as a number matches its text: 12 matches
            // "12".
            if (value.equals(String.valueOf(it.next())))
            {
                return true;
            }
        }
        return false;
    }
}
