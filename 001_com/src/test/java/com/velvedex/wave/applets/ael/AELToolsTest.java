/*
 * Runs the tools end to end. It starts the embedded web app, seeds two events with Class 100 and
 * 200, and stores eight tool definitions and a Tools menu on the server. It adds a sub menu
 * through the admin form, then logs in as desktop. An AEL instance with no window loads the client
 * stores, and a JCTable is filled with the Status servlet rows for the two events. Enablement is
 * then checked against selection and access rules, and each tool is clicked. The test waits for
 * database rows, documents shown, recorded page calls and lines in a command output file.
 */
package com.velvedex.wave.applets.ael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.klg.jclass.table.JCTable;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaJCDataSource;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncw.applet.ael.TableModelImpl;
import com.velvedex.ncw.applet.tools.ToolConstants;
import com.velvedex.ncw.applet.tools.menu.NCWMenuManager;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;
import com.velvedex.ncw.tools.tool.NCWTool;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.applets.ael.comms.CommunicationManager;
import com.velvedex.wave.applets.ael.tools.ToolManager;
import com.velvedex.wave.applets.ael.view.ViewManager;
import com.velvedex.wave.servlets.WebApp;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import netscape.javascript.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet's tools on selected events against the embedded web app, wired as AEL wires them:
 * the five client stores registered with StoreSingletonManager and resynced from the tool
 * controller and manager, the Tools menu from NCWMenuManager over a JCTable of the events, and
 * each tool run by clicking its item (ToolManager, ToolExecutionManager). The applet is an AEL
 * without its window (made without its constructor, which needs a display) whose stub and
 * context record the documents shown; the page's JavaScript is the JSObject stand-in.
 */
public class AELToolsTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * These are tool definitions in the text form that WAVEDataParser reads. OUT in aeltCmd is
     * replaced by the output file path before parsing. Access blocks limit aeltSql to group
     * operators, aeltClass to events of Class 100, and aeltDenied to group aeltNobody.
     */
    private static final String[] TOOLS = {
        "tool(name=\"aeltSql\"){access{security{criterion(name=\"Group\"){value(value=\"operators\")}}} sql(foreach=\"false\",url=\"$(SERVER)/_tb37b/ael/Tool/Controller\"){structure{"
            + "text(data=\"update alerts.status set Summary = 'aelt done' where Serial in (\") field(name=\"Serial\",convert=\"false\",list=\"true\") text(data=\")\")}}}",
        "tool(name=\"aeltJournal\"){journal(foreach=\"true\",url=\"$(SERVER)/_tb37b/ael/Tool/Controller\"){structure{"
            + "text(data=\"aelt journal on \") field(name=\"Node\",convert=\"false\",list=\"false\")}}}",
        "tool(name=\"aeltGet\"){cgiurl(target=\"_blank\",windowforeach=\"false\",foreach=\"false\",method=\"GET\"){"
            + "url{text(data=\"$(SERVER)cgi-bin/hello\")} query{text(data=\"node=\") field(name=\"Node\",convert=\"false\",list=\"false\")}}}",
        "tool(name=\"aeltPost\"){cgiurl(target=\"aeltwin\",windowforeach=\"false\",foreach=\"false\",method=\"POST\"){"
            + "url{text(data=\"$(SERVER)cgi-bin/hello\")}}}",
        "tool(name=\"aeltCmd\"){cmdline{command(platform=\"Linux\",enabled=\"true\",foreach=\"true\"){path{"
            + "text(data=\"echo \") field(name=\"Node\",convert=\"false\",list=\"false\") text(data=\" >> OUT\")}}}}",
        "tool(name=\"aeltScript\"){script(foreach=\"false\",language=\"JavaScript\"){"
            + "text(data=\"alert('\") field(name=\"Node\",convert=\"false\",list=\"false\") text(data=\"')\")}}",
        "tool(name=\"aeltClass\"){access{osfield{criterion(name=\"Class\"){value(value=\"100\")}}} "
            + "sql(foreach=\"false\",url=\"$(SERVER)/_tb37b/ael/Tool/Controller\"){structure{text(data=\"update alerts.status set Acknowledged = 1\")}}}",
        "tool(name=\"aeltDenied\"){access{security{criterion(name=\"Group\"){value(value=\"aeltNobody\")}}} "
            + "sql(foreach=\"false\",url=\"$(SERVER)/_tb37b/ael/Tool/Controller\"){structure{text(data=\"update alerts.status set Acknowledged = 1\")}}}"
    };

    @Test
    public void toolsRunOnSelectedEvents() throws Exception
    {
        WebApp.start();
        ToolTestSupport.init();
        String base = WebApp.base();
        // Both events share one owner UID. Their Nodes, aeltnode1 and aeltnode2, later pick them
        // out of the Status rows and fix their order.
        String serial1 = ToolTestSupport.event("aelt-1", "aeltnode1", 2);
        String serial2 = ToolTestSupport.event("aelt-2", "aeltnode2", 2);
        // Only the first event has Class 100, so aeltClass is enabled on row 0 and not on row 1.
        ToolTestSupport.update("update alerts.status set Class = 100 where Serial = " + serial1 + ";");
        ToolTestSupport.update("update alerts.status set Class = 200 where Serial = " + serial2 + ";");
        File out = new File(_tmp.getRoot(), "cmd.out");
        Nova menu = ToolTestSupport.nova("menu", "name", "tools", "label", "Tools");
        for (String tool : TOOLS)
        {
            Nova definition = new WAVEDataParser().parseString(tool.replace("OUT", out.getPath()));
            ServerToolStoreManager.getInstance().addTool(new NCWTool(definition));
            // Menu items follow TOOLS order, so the sub menu added afterwards is the item at index
            // TOOLS.length.
            menu.addNova(ToolTestSupport.nova("tool", "name", (String) definition.getProperty("name", null)));
        }
        ServerMenuStoreManager.getInstance().addMenu(menu);
        // a sub menu made in the admin menu editor, which stores its label URL-encoded
        new WebApp.Browser("admin", "admin").post("/Admin/menus/AddMenu/", "application/x-www-form-urlencoded",
            "Op=OK&menuname=aeltVerify&label=Verify+A&content=&callbackmenuname=tools");

        // the browser's plug-in: the log-in, and the session cookie on each request
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // The authenticator and cookie manager are JVM-wide and stay set after the test. Every URL
        // connection in this JVM then logs in as desktop and carries the session cookie.
        Authenticator.setDefault(new Authenticator()
        {
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication("desktop", "desktop".toCharArray());
            }
        });
        // The log-in and Hello requests open the server session, whose cookie the applet's later
        // requests reuse.
        new URL(base + "/Login/").openStream().close();
        new URL(base + "/_tb37b/ael/Hello/").openStream().close();

        List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        // One proxy serves as both stub and context, since getAppletContext answers the proxy
        // itself. Each showDocument is recorded as the URL, plus " in " and the target when one is
        // given.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getCodeBase": return new URL(base + "/classes/");
                    case "getDocumentBase": return new URL(base + "/AELView/Critical");
                    // Only the datasource parameter has a value; every other parameter answers
                    // null.
                    case "getParameter": return "datasource".equals(args[0]) ? ToolTestSupport.DS : null;
                    case "getAppletContext": return proxy;
                    case "isActive": return true;
                    case "showDocument": shown.add(args[0] + (args.length > 1 ? " in " + args[1] : "")); return null;
                    default: return null;
                }
            });
        // allocateInstance is reached by reflection and creates the AEL with no constructor run,
        // so its fields stay at their defaults until set below.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        AEL applet = (AEL) unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), AEL.class);
        applet.setStub((AppletStub) host);
        CommunicationManager.getInstance().setApplet(applet);

        Field dataSource = AEL.class.getDeclaredField("_dataSource");
        dataSource.setAccessible(true);
        // The private field is set by reflection because it is still null on an instance made this
        // way.
        dataSource.set(applet, ToolTestSupport.DS);
        applet.loadStores();

        // the event list (AEL.refresh: the entity's rows from the Status servlet) and the Tools menu (AEL.buildMenus)
        Method get = AEL.class.getDeclaredMethod("get", String.class);
        get.setAccessible(true);
        // Calls the applet's private get with a path on the server; the first child of the answer
        // holds the row elements.
        Nova status = ((Nova) get.invoke(applet, "/_tb37b/ael/Status/?entities=Critical&datasources=NCOMS&statechanges=0")).getNovaAt(0);
        List<String> columns = Arrays.asList("Serial", "Node", "Class");
        List<Nova> rows = new ArrayList<Nova>();
        // Only row children whose Node starts with aeltnode are kept, so other events in the
        // Critical entity and non-row children are ignored.
        for (int i = 0; i < status.getNovaCount(); i++)
            if ("row".equals(status.getNovaAt(i).getType()) && String.valueOf(status.getNovaAt(i).getProperty("Node", null)).startsWith("aeltnode"))
                rows.add(status.getNovaAt(i));
        // Sorting by Node puts aeltnode1 at row 0 and aeltnode2 at row 1. The selection checks and
        // the expected outputs below rely on this.
        rows.sort(Comparator.comparing(row -> String.valueOf(row.getProperty("Node", null))));
        for (String column : columns)
            ViewManager.getInstance().learnColumnType(ToolTestSupport.DS, column, rows.get(0).getProperty(column, null));
        NovaJCDataSource events = new NovaJCDataSource();
        events.setData(columns, rows);
        JCTable table = new JCTable(events);
        TableModelImpl tableModel = new TableModelImpl();
        tableModel.setTable(table);
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
        // Every tool outcome is queued as its action command, and the clicks below wait on that
        // queue.
        ActionListener outcome = e -> outcomes.add(e.getActionCommand());
        ToolManager toolMgr = new ToolManager(applet, table, tableModel, ToolTestSupport.DS,
                                              new ArrayList(Arrays.asList(outcome)), new ArrayList());
        // Each menu item carries its tool name as action command, which item() matches.
        JMenu tools = new NCWMenuManager(ToolTestSupport.DS).getMenu(NCWMenuManager.TOOLS_MENU, toolMgr, outcome, true, true);

        // a tool limited to Class 100 is enabled on events of that Class only
        table.setRowSelectionInterval(0, 0);
        assertTrue(item(tools, "aeltClass").isEnabled());
        table.setRowSelectionInterval(1, 1);
        assertFalse(item(tools, "aeltClass").isEnabled());
        table.selectAll();
        assertFalse(item(tools, "aeltClass").isEnabled());

        // the sub menu shows its label as typed in the editor
        assertEquals("Verify A", tools.getItem(TOOLS.length).getText());

        // a tool the user's groups may not run is disabled; one they may run (operators) is not
        assertFalse(item(tools, "aeltDenied").isEnabled());
        // desktop may run tools limited to operators but not those limited to aeltNobody.
        assertTrue(item(tools, "aeltSql").isEnabled());

        // SQL and journal tools change the events on the server
        item(tools, "aeltSql").doClick(0);
        // poll waits at most 20 seconds and answers null on timeout, which then fails the
        // equality.
        assertEquals(ToolConstants.SQL_TOOL_EXECUTED, outcomes.poll(20, TimeUnit.SECONDS));
        // With foreach false, one statement lists both selected serials, so both rows change.
        assertEquals(2, ToolTestSupport.query("select Serial from alerts.status where Summary = 'aelt done' and Serial in ("
            + serial1 + ", " + serial2 + ");").size());
        item(tools, "aeltJournal").doClick(0);
        assertEquals(ToolConstants.SQL_TOOL_EXECUTED, outcomes.poll(20, TimeUnit.SECONDS));
        // The journal tool runs once per event. Only serial2's entry is checked, whose Text1
        // starts with the fixed text followed by that event's Node.
        assertEquals(1, ToolTestSupport.query("select Serial from alerts.journal where Serial = " + serial2
            + " and Text1 like 'aelt journal on aeltnode2%';").size());

        // a CGI GET tool shows its URL; a CGI POST tool writes the CGI's output into cgi_post_exec.jsp
        item(tools, "aeltGet").doClick(0);
        item(tools, "aeltPost").doClick(0);
        // a command-line tool runs a local command per event; a script tool hands its script to the window
        item(tools, "aeltCmd").doClick(0);
        item(tools, "aeltScript").doClick(0);
        // All rows are still selected from selectAll, so aeltCmd writes one line per event. The
        // tools with foreach false use the first event's Node, aeltnode1.
        String expectedShown = base + "/cgi-bin/hello?node=aeltnode1";
        // These are the calls expected on the page's window: the script's eval, the opening of the
        // POST target window, and the CGI output written into it.
        List<String> expectedPage = Arrays.asList("eval window: alert('aeltnode1')",
            "eval window: self.open('" + base + "/public/cgi_post_exec.jsp','aeltwin',",
            "call popup.document.writeln(Hello desktop)");
        String page = "";
        // The tools finish asynchronously, so this polls every 100 ms for at most 100 rounds,
        // about 10 seconds. It stops once the document shown, every page call and both command
        // lines are present. The asserts run either way and report whatever is missing.
        for (int i = 0; i < 100 && !(shown.toString().contains(expectedShown) && expectedPage.stream().allMatch(page::contains)
            && out.exists() && Files.readAllLines(out.toPath()).size() == 2); i++)
        {
            Thread.sleep(100);
            // The window's record is re-read each round and joined by newlines for the substring
            // checks.
            page = String.join("\n", JSObject.getWindow(applet).getRecord());
        }
        // The GET URL is expected to gain the data source as an extra parameter and to open in the
        // _blank target.
        assertTrue(shown.toString(), shown.toString().contains(expectedShown + "&datasource=NCOMS in _blank"));
        for (String call : expectedPage)
            assertTrue(page, page.contains(call));
        // The command lines appear in row order, one per selected event.
        assertEquals(Arrays.asList("aeltnode1", "aeltnode2"), Files.readAllLines(out.toPath()));
    }

    /**
     * Matches items by action command and skips null entries, which JMenu.getItem answers for
     * separators. It throws AssertionError when no item has that command.
     */
    private static JMenuItem item(JMenu menu, String tool)
    {
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) != null && tool.equals(menu.getItem(i).getActionCommand()))
                return menu.getItem(i);
        throw new AssertionError("no item for " + tool);
    }
}
