/*
 * Shows one entity's events from one data source in a JCTable and lets the user run menu tools on
 * them. init reads the applet parameters and builds the table. start launches a refresher thread,
 * which first GETs the hello and preferences resources, fills the client tool stores and builds
 * the menus on the Swing thread, then polls the Status servlet in a loop. Each poll asks only for
 * changes since the last statechange value, merges them into a Serial-keyed map and drops Serials
 * the server no longer lists. stop ends the loop by clearing the refresher field.
 */
package com.velvedex.wave.applets.ael;

import com.klg.jclass.table.JCTable;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaJCDataSource;
import com.velvedex.ncw.applet.ael.TableModelImpl;
import com.velvedex.ncw.applet.tools.SingletonManager;
import com.velvedex.ncw.applet.tools.ToolConstants;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.tools.menu.NCWMenuManager;
import com.velvedex.ncw.applet.tools.store.ClientToolStore;
import com.velvedex.ncw.applet.tools.store.ClientToolStoreImpl;
import com.velvedex.ncw.applet.tools.store.ConversionStore;
import com.velvedex.ncw.applet.tools.store.ConversionStoreImpl;
import com.velvedex.ncw.applet.tools.store.MenuStore;
import com.velvedex.ncw.applet.tools.store.MenuStoreImpl;
import com.velvedex.ncw.applet.tools.store.PromptStore;
import com.velvedex.ncw.applet.tools.store.PromptStoreImpl;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.tools.store.VariableStore;
import com.velvedex.ncw.applet.tools.store.VariableStoreImpl;
import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.ael.comms.CommunicationManager;
import com.velvedex.wave.applets.ael.preferences.PreferenceManager;
import com.velvedex.wave.applets.ael.resources.ResourceManager;
import com.velvedex.wave.applets.ael.tools.ToolManager;
import com.velvedex.wave.applets.ael.view.ViewManager;
import com.velvedex.wave.uicomponents.MessageEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * The Active Event List applet. It lists the events of its entity (EntityName parameter, in
 * the data source of the datasource parameter), refreshed from the Status servlet, and runs the
 * tools of the user's menus on the selected events.
 */
public class AEL extends JApplet implements ActionListener, Runnable
{
    /**
     * These paths are resolved through CommunicationManager in get(). The hello and preferences
     * paths are read once per run, and the status path is read on every refresh.
     */
    private static final String HELLO_URL = "/_tb37b/ael/Hello/";
    private static final String STATUS_URL = "/_tb37b/ael/Status/";
    private static final String PREFERENCES_URL = "/UserProperties/";

    private String _entity;
    private String _dataSource;

    /**
     * The table's data. showRows replaces its contents, and selected rows are mapped back to their
     * Nova through it.
     */
    private NovaJCDataSource _events = new NovaJCDataSource();
    private JCTable _table;
    private TableModelImpl _tableModel = new TableModelImpl();
    private EventPanel _eventPanel;

    /** The entity's events, Serial to row Nova, in arrival order. */
    private Map<String, Nova> _rows = new LinkedHashMap<String, Nova>();
    /**
     * Starts at 0 and is changed only by the statechange property of an entity record. It is sent
     * back on each refresh.
     */
    private long _stateChange = 0;

    /**
     * Volatile because stop and actionPerformed read or clear it from other threads. The loop in
     * run exits once this field no longer names the current thread.
     */
    private volatile Thread _refresher;

    public void init()
    {
        // Debug=true gives level 3. Anything else, including a missing parameter, gives 1, since
        // Boolean.valueOf(null) is false.
        ClientLogger.setLevel(Boolean.valueOf(getParameter("Debug")).booleanValue() ? 3 : 1);
        String language = getParameter("Locale-language");
        // The locale changes only when a language is given. A missing country becomes an empty
        // string.
        if (language != null)
        {
            String country = getParameter("Locale-country");
            Locale locale = new Locale(language, country == null ? "" : country);
            setLocale(locale);
            ResourceManager.setLocale(locale);
        }
        _entity = getParameter("EntityName");
        _dataSource = getParameter("datasource");
        // Must be set before start, because get() resolves every URL through this manager.
        CommunicationManager.getInstance().setApplet(this);

        _table = new JCTable(_events);
        _tableModel.setTable(_table);
        _eventPanel = new EventPanel(_table);
        setContentPane(_eventPanel);
    }

    public void start()
    {
        // Each start makes a new thread. One left over from before sees the field changed and
        // leaves its loop.
        _refresher = new Thread(this, "AEL refresh");
        _refresher.start();
    }

    public void stop()
    {
        // The thread is copied to a local before the field is cleared, so it can still be
        // interrupted to wake it from its sleep.
        Thread refresher = _refresher;
        _refresher = null;
        if (refresher != null)
        {
            refresher.interrupt();
        }
    }

    /**
     * Loads the session, preferences, stores and menus, then refreshes the events until stopped.
     */
    public void run()
    {
        // Any failure in this setup, including preferences without a preferences child, reaches
        // the catch below. The catch reports it and ends the thread without refreshing.
        try
        {
            get(HELLO_URL);
            Nova transaction = get(PREFERENCES_URL);
            PreferenceManager.getInstance().setPreferences(
                    transaction.getNovaAt(0).getChildrenByName("preferences").get(0));
            // The stores are filled on this background thread before the menus that read them are
            // built.
            loadStores();
            // Menus are Swing components, so they are built on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    buildMenus();
                }
            });
        }
        catch (Exception e)
        {
            ClientLogger.logException(e);
            message("Unable to load the event list: " + e.getMessage());
            return;
        }
        // Loops only while this thread is still the current refresher.
        while (_refresher == Thread.currentThread())
        {
            try
            {
                // A failed refresh is reported, and the loop tries again after the next sleep
                // rather than ending.
                refresh();
            }
            catch (Exception e)
            {
                ClientLogger.logException(e);
                message("Unable to refresh the events: " + e.getMessage());
            }
            try
            {
                // refreshSeconds is read on each pass, so a changed preference takes effect at the
                // next sleep.
                Thread.sleep(refreshSeconds() * 1000L);
            }
            catch (InterruptedException ie)
            {
                // refresh now, or stop
            }
        }
    }

    /**
     * Registers the five client stores and fills them from the tool controller and manager.
     */
    void loadStores()
    {
        // Each store is registered before any resync. The prompt store is resynced last because it
        // takes the prompts the tool store holds for this data source.
        SingletonManager stores = StoreSingletonManager.getInstance();
        ClientToolStore toolStore = new ClientToolStoreImpl();
        ConversionStore convStore = new ConversionStoreImpl();
        VariableStore varStore = new VariableStoreImpl();
        PromptStore promptStore = new PromptStoreImpl();
        MenuStore menuStore = new MenuStoreImpl();
        stores.registerSingleton(ToolConstants.TOOL_STORE_SINGLETON, toolStore);
        stores.registerSingleton(ToolConstants.CONV_STORE_SINGLETON, convStore);
        stores.registerSingleton(ToolConstants.VAR_STORE_SINGLETON, varStore);
        stores.registerSingleton(ToolConstants.PROMPT_STORE_SINGLETON, promptStore);
        stores.registerSingleton(ToolConstants.MENU_STORE_SINGLETON, menuStore);
        ToolCommsManager commsMgr = new ToolCommsManager();
        menuStore.resync(commsMgr, _dataSource);
        convStore.resync(commsMgr, _dataSource);
        varStore.resync(commsMgr, _dataSource);
        promptStore.resync(toolStore.getPrompts(_dataSource), commsMgr, _dataSource);
    }

    private void buildMenus()
    {
        List actionListeners = new ArrayList();
        actionListeners.add(this);
        List messageListeners = new ArrayList();
        messageListeners.add(_eventPanel);
        // This applet receives the tools' action outcomes, and the event panel receives their
        // messages.
        ToolManager toolMgr = new ToolManager(this, _table, _tableModel, _dataSource, actionListeners,
                                              messageListeners);
        // Tools are allowed unless ael_user_type is exactly READ_ONLY, so a missing value allows
        // them.
        boolean allowTools = !"READ_ONLY".equals(PreferenceManager.getInstance().getStringValue("ael_user_type"));
        NCWMenuManager menuMgr = new NCWMenuManager(_dataSource);
        JMenuBar menuBar = new JMenuBar();
        JMenu alerts = menuMgr.getMenu(NCWMenuManager.ALERTS_MENU, toolMgr, this, true, allowTools);
        // The alerts menu may be absent and is then left out. The tools menu is added without such
        // a check.
        if (alerts != null)
        {
            menuBar.add(alerts);
        }
        menuBar.add(menuMgr.getMenu(NCWMenuManager.TOOLS_MENU, toolMgr, this, true, allowTools));
        setJMenuBar(menuBar);
        // Lays out the applet again now that it has a menu bar.
        validate();
    }

    /**
     * Fetches the events changed since the last refresh and the Serials of all the entity's
     * events, and shows them.
     */
    private void refresh() throws Exception
    {
        // Example: entity "my hosts", data source ds1 and statechange 0 give
        // ?entities=my+hosts&datasources=ds1&statechanges=0. Both names are URL-encoded as UTF-8.
        Nova transaction = get(STATUS_URL + "?entities=" + URLEncoder.encode(_entity, "UTF-8")
                + "&datasources=" + URLEncoder.encode(_dataSource, "UTF-8") + "&statechanges=" + _stateChange);
        Nova operation = transaction.getNovaAt(0);
        // Stays null when no entity record comes back, and then no rows are dropped.
        Collection present = null;
        for (int i = 0; i < operation.getNovaCount(); i++)
        {
            Nova nova = operation.getNovaAt(i);
            if ("entity".equals(nova.getType()))
            {
                present = (Collection) nova.getProperty("serials", null);
                Object stateChange = nova.getProperty("statechange", null);
                // An entity record without statechange keeps the previous value.
                _stateChange = stateChange == null ? _stateChange : ((Number) stateChange).longValue();
            }
            else if ("row".equals(nova.getType()))
            {
                // Keyed by the Serial as a string. A changed row replaces the earlier one but
                // keeps its place in the LinkedHashMap's order.
                _rows.put(String.valueOf(nova.getProperty(ToolConstants.ROW_SERIAL_PROP, null)), nova);
            }
        }
        if (present != null)
        {
            // Serials are compared as strings, to match the keys made above. Example: rows with
            // Serials 1, 2 and 3 and a present list of [1, 3] leave rows 1 and 3.
            Set<String> serials = new HashSet<String>();
            for (Iterator it = present.iterator(); it.hasNext();)
            {
                serials.add(String.valueOf(it.next()));
            }
            // Removing through the key set removes the entries from the map itself.
            _rows.keySet().retainAll(serials);
        }
        // Copied so that the Swing thread works on a list the refresher no longer changes.
        final List<Nova> rows = new ArrayList<Nova>(_rows.values());
        final List<String> columns = new ArrayList<String>();
        if (!rows.isEmpty())
        {
            // Columns come from the first row's property names only, leaving out datasource. Each
            // column's type is learnt from that row's value.
            for (Enumeration<String> names = rows.get(0).getPropertyNames(); names.hasMoreElements();)
            {
                String name = names.nextElement();
                if (!"datasource".equals(name))
                {
                    columns.add(name);
                    ViewManager.getInstance().learnColumnType(_dataSource, name, rows.get(0).getProperty(name, null));
                }
            }
        }
        // invokeAndWait blocks this thread until the table is updated, so the next refresh cannot
        // overlap the update and the message follows it.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                showRows(columns, rows);
            }
        });
        message(rows.size() + " events");
    }

    /**
     * Shows the rows, keeping the selected events selected.
     */
    private void showRows(List<String> columns, List<Nova> rows)
    {
        // Selection is remembered by Serial, not by row index, because setData can reorder or drop
        // rows.
        Set<String> selected = new HashSet<String>();
        int[] selectedRows = _table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++)
        {
            // The table's view indexes are turned into the model indexes that _events uses, since
            // the table may show rows in another order.
            Nova row = _events.getRowNova(_table.convertRowIndexToModel(selectedRows[i]));
            selected.add(String.valueOf(row.getProperty(ToolConstants.ROW_SERIAL_PROP, null)));
        }
        _events.setData(columns, rows);
        for (int i = 0; i < rows.size(); i++)
        {
            if (selected.contains(String.valueOf(rows.get(i).getProperty(ToolConstants.ROW_SERIAL_PROP, null))))
            {
                // Model index i is mapped back to its view index. A Serial no longer present
                // simply stays unselected.
                int row = _table.convertRowIndexToView(i);
                _table.addRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Outcome of the SQL and journal tools: refreshes the events once a tool changed them.
     * The Information, Journal and quick filter items of the alerts menu are not offered here.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if (ToolConstants.SQL_TOOL_EXECUTED.equals(command))
        {
            message("Tool executed");
            Thread refresher = _refresher;
            if (refresher != null)
            {
                // Interrupting the refresher cuts its sleep short, so the events are refreshed at
                // once.
                refresher.interrupt();
            }
        }
        else if (ToolConstants.SQL_TOOL_DENIED.equals(command) || ToolConstants.TOOL_DENIED.equals(command))
        {
            message("Tool execution denied");
        }
        else
        {
            // Any other command, such as those menu items, only gets a message.
            message(command + " is not available in this event list");
        }
    }

    private int refreshSeconds()
    {
        try
        {
            // Example: a preference of 0 or -5 gives 1 second, and 30 gives 30. A missing or
            // non-numeric value throws NumberFormatException and gives 60.
            return Math.max(1, Integer.parseInt(
                    PreferenceManager.getInstance().getStringValue("ael_user_properties_refresh_time")));
        }
        catch (NumberFormatException nfe)
        {
            return 60;
        }
    }

    private void message(String text)
    {
        // Messages reach the event panel as MessageEvents whose source is this applet.
        _eventPanel.messageReceived(new MessageEvent(text, this));
    }

    /**
     * GETs a serialized Nova from the web app.
     */
    private Nova get(String url) throws IOException, ClassNotFoundException
    {
        HttpURLConnection connection =
                (HttpURLConnection) CommunicationManager.getInstance().resolve(url).openConnection();
        // Caches are off, so each GET, refreshes included, reaches the server.
        connection.setUseCaches(false);
        // Any status other than 200 becomes an IOException naming the path and the code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        try
        {
            // The body is one Java-serialized object, cast to Nova. The stream is closed in
            // finally whether or not reading succeeds.
            return (Nova) new ObjectInputStream(new BufferedInputStream(in)).readObject();
        }
        finally
        {
            in.close();
        }
    }
}
