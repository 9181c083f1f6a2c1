/*
 * Drives the event pages of the embedded web app over HTTP as logged-in browsers, and checks the
 * page text, status codes and serialized replies that each servlet returns for events inserted
 * once before the tests. The class setup starts the web app with an extra read-only user,
 * initialises the event store and inserts three events. It keeps the serial of the first event in
 * a static field, which later tests put into request parameters and look for in rendered cells.
 * Each test logs its own Browser in through /Login first, so its requests carry that session
 * cookie. The nova helper reuses that session id to read the Java-serialized replies of the
 * protocol servlets.
 */
package com.velvedex.wave.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event pages over HTTP in the embedded web app, with events in the event-server stand-in:
 * maps, the AEL embedding, table views, user properties, the applet's protocol servlets and CGIs.
 */
public class EventPagesTest
{
    /**
     * Serial that the event store gave to event ep-1, read back in start as a string so that tests
     * can splice it into URLs and compare it with table cells.
     */
    private static String _serial;

    @BeforeClass
    public static void start() throws Exception
    {
        // a read-only user in no group
        WebApp.start("outsider: outsider,ncw_user,netcool_ro");
        ToolTestSupport.init();
        // Two events with Severity 5 and one with Severity 3. The Critical views below must show
        // the Severity 5 events and leave out the Severity 3 one. The LastOccurrence values are
        // epoch seconds 60 apart.
        ToolTestSupport.update("insert into alerts.status (Identifier, Node, Severity, Summary, LastOccurrence) values "
            + "('ep-1', 'ephost1', 5, 'EP critical one', 1000000000), ('ep-2', 'ephost2', 5, 'EP critical two', 1000000060), "
            + "('ep-3', 'ephost3', 3, 'EP minor', 1000000120);");
        // query returns a raw List whose rows are Object arrays; column 0 holds the selected
        // Serial.
        List rows = ToolTestSupport.query("select Serial from alerts.status where Identifier = 'ep-1';");
        _serial = ((Object[]) rows.get(0))[0].toString();
    }

    @Test
    public void maps() throws Exception
    {
        // get returns the same Browser, so chaining /Login first gives this browser the session
        // cookie that its later requests send.
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        String page = desktop.get("/Map/Network").body;
        // The page passes the text form of the same map, /MapPage/Network, to the embedded applet
        // through the params map; that text form is fetched next.
        assertTrue(page, page.contains("<title>Map: Network</title>") && page.contains("params[\"MapPage\"] = \"/MapPage/Network\";"));
        assertTrue(page.contains("/scripts/applets/embed.js"));
        assertTrue(desktop.get("/scripts/applets/embed.js").body.contains("function getAppletTags(params)"));
        assertTrue(desktop.get("/Map/").body.contains("No Map Specified"));

        String text = desktop.get("/MapPage/Network").body;
        assertTrue(text, text.contains("#ENDCOLOURS") && text.contains("#ENDENTITYLABELS") && text.contains("#ENDUSERINFO"));
        assertTrue(text.contains("map(name=\"Network\""));
        String state = desktop.get("/MapState/Network").body;
        // Either form is accepted: with the NCOMS data source name before the colon or with
        // nothing there; both forms must start with a number.
        assertTrue(state, state.matches("(?s)\\d+.*\\|Critical\\W*NCOMS:5,.*") || state.matches("(?s)\\d+.*\\|Critical\\W*:5,.*"));

        // The saved map's acl names only operators; outsider was added in no group, so both its
        // map page and its state are refused, while desktop gets the page.
        assertTrue(MapBox.getInstance().saveMap("map(name=\"EPOps\",numCols=1,bgImage=\"\",bgColor=\"white\",w=200,h=100,acl=\"operators\")\n"
            + "monitor(name=\"Critical\",entity=\"Critical\",x=10,y=10,w=150,h=80,legend=\"Label\",show entity name=\"true\")\n"));
        Browser outsider = new Browser("outsider", "outsider").get("/Login");
        assertTrue(outsider.get("/Map/EPOps").body.contains("Inaccessible Map"));
        assertTrue(outsider.get("/MapState/EPOps").body.contains("Inaccessible Map"));
        assertTrue(desktop.get("/Map/EPOps").body.contains("params[\"MapName\"] = \"EPOps\";"));

        // a dynamic map, fetched from a map generator (here a public file of the web app), then removed
        Files.write(new File(WebApp.webapp(), "public/DYNAMIC_EP1").toPath(),
            "map(name=\"DYNAMIC_EP1\",numCols=1,bgImage=\"\",bgColor=\"white\",w=200,h=100,acl=\"*\")\n".getBytes(StandardCharsets.UTF_8));
        // The generator base is the web app's public folder, where the definition was just
        // written, so the remove request below finds one dynamic map.
        MapBox.getInstance().getParsedMapPage("DYNAMIC_EP1", WebApp.base() + "/public/");
        assertEquals("1 map(s) removed.", desktop.get("/DynamicMap?action=remove&mapname=DYNAMIC_EP1").body.trim());
        // Nothing is left to remove, because the only dynamic map was removed by the previous
        // request.
        assertEquals("0 map(s) removed.", desktop.get("/DynamicMap?action=removeall").body.trim());
        Locale locale = Locale.getDefault();
        // The reply to a request with no action follows the JVM default locale, so the locale is
        // switched to German and restored in finally; other tests then keep the original locale.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertTrue(desktop.get("/DynamicMap").body.startsWith("Keine Karte entfernt."));
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aelEmbedding() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        String page = desktop.get("/AELView/Critical").body;
        assertTrue(page, page.contains("<title>Event List Critical</title>"));
        // The applet class, the entity and the full width all come from the /AELView/Critical
        // path, with nothing in the query.
        assertTrue(page.contains("params[\"code\"] = \"com.velvedex.wave.applets.ael.AEL.class\";"));
        assertTrue(page.contains("params[\"EntityName\"] = \"Critical\";") && page.contains("params[\"width\"] = \"100%\";"));
        // the text after the AEL[...] marker is kept
        assertTrue(page, page.contains("-->\n</body>") || page.contains("</script>\n</body>"));

        // Given a filter name, a view name and a data source instead of a path entity, the
        // EntityName joins them as filter-view@datasource.
        page = desktop.get("/AELView/?filtername=Critical&viewname=default&datasource=NCOMS").body;
        assertTrue(page, page.contains("com.velvedex.wave.applets.ael.AEL.class") && page.contains("params[\"EntityName\"] = \"Critical-default@NCOMS\";"));
        // An ad hoc filter expression (Severity>1, URL-encoded) is refused for this user instead
        // of being shown.
        assertTrue(desktop.get("/AELView/?filter=Severity%3E1").body.contains("Authorisation Failed"));

        // the user's filter box exists once the event list has said hello
        nova(desktop, "desktop", "/_tb37b/ael/Hello/");
        // Only the map name's prefix and the user name are checked; the rest of the generated name
        // varies.
        page = desktop.get("/FilterPage/?filters=Critical&datasource=NCOMS").body;
        assertTrue(page, page.contains("params[\"MapName\"] = \"__USER_FILTER_MAP_desktop_") && page.contains("function openURL"));
    }

    @Test
    public void tableViews() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        // Asia/Tokyo is UTC+9, so ep-1's 01:46:40 UTC time has to appear as 10:46:40. The property
        // is set before the request so that the rendered page uses it.
        UserBox.getInstance().setUserProperty("desktop", "timezone", "Asia/Tokyo");
        String page = desktop.get("/TableView/Network/Critical").body;
        assertTrue(page, page.contains("<title>View default of entity Critical at datasource") && page.contains("DataSource: NCOMS"));
        assertTrue(page.contains("EP critical one") && !page.contains("EP minor"));
        // LastOccurrence 1000000000 is 2001-09-09 01:46:40 UTC, shown in the user's time zone
        assertTrue(page.contains("09/09/01 10:46:40"));

        // maxrows=1 cuts the table to one of the matching rows, and the page states how many it
        // shows out of the total.
        page = desktop.get("/TableView/?map=Network&entity=Critical&datasource=NCOMS&maxrows=1").body;
        assertTrue(page, page.contains("<p>Showing 1 of the "));
        // A third path segment is read as the data source name, and an unknown name gives an error
        // page.
        assertTrue(desktop.get("/TableView/Network/Critical/NOPE").body.contains("The data source NOPE is unknown."));
        // chosen columns 1 (Serial), 2 (Node) and 5 (Summary) show those fields under their titles
        page = desktop.get("/TableView/Network/Critical?operationtype=displaycolumns.Critical&Critical.displaycolumns=1,2,5").body;
        assertTrue(page, page.contains("NodeTitle") && page.contains(">" + _serial + "<") && page.contains(">ephost1<")
            && page.contains(">EP critical one<"));

        // With the ENABLE marker the server expands the INSERT markers; here the summary marker
        // comes before the table view and receives that table's row summary.
        Files.write(new File(WebApp.webapp(), "eptable.html").toPath(), ("<!-- ENABLE:SMARTPAGE -->\n"
            + "<!-- INSERT:TABLESUMMARY[entity=Critical] -->\n"
            + "<!-- INSERT:TABLEVIEW[map=Network,entity=Critical,maxrows=1] -->\n").getBytes(StandardCharsets.UTF_8));
        page = desktop.get("/eptable.html").body;
        // With maxrows=1 the summary reads rows 1 to 1, and it must come before the table markup.
        assertTrue(page, page.contains("<p>Critical: rows 1 to 1 of ") && page.indexOf("Critical: rows") < page.indexOf("<TABLE"));

        // text between two summaries: the table's summary goes to the second one
        Files.write(new File(WebApp.webapp(), "eptable2.html").toPath(), ("<!-- ENABLE:SMARTPAGE -->\n"
            + "<!-- INSERT:TABLESUMMARY[entity=Critical] -->\n<P>between</P>\n"
            + "<!-- INSERT:TABLESUMMARY[entity=Critical] -->\n"
            + "<!-- INSERT:TABLEVIEW[map=Network,entity=Critical,maxrows=1] -->\n").getBytes(StandardCharsets.UTF_8));
        page = desktop.get("/eptable2.html").body;
        // A page with two summary markers for one table is still served with status 200.
        assertEquals(page, 200, desktop.status);
        assertTrue(page, page.indexOf("between") < page.indexOf("<p>Critical: rows 1 to 1 of ") && page.contains("<TABLE"));

        // a table with no summary marker before it gets its summary in front of it
        Files.write(new File(WebApp.webapp(), "eptable3.html").toPath(), ("<!-- ENABLE:SMARTPAGE -->\n"
            + "<!-- INSERT:TABLEVIEW[map=Network,entity=Critical,maxrows=1] -->\n").getBytes(StandardCharsets.UTF_8));
        page = desktop.get("/eptable3.html").body;
        // The summary is inserted ahead of the TABLE markup even though no marker asked for it.
        assertTrue(page, page.contains("<p>Critical: rows 1 to 1 of ") && page.indexOf("Critical: rows") < page.indexOf("<TABLE"));
    }

    @Test
    public void tableViewErrorsNameTheMapAndEntity() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        // An unknown map and an unknown entity each give an error that quotes the bad name.
        String page = desktop.get("/TableView/NoSuchMap/X").body;
        assertTrue(page, page.contains("the map name 'NoSuchMap' associated with this table is invalid"));
        page = desktop.get("/TableView/Network/NoSuchEntity").body;
        assertTrue(page, page.contains("requires access to an inaccessible entity 'NoSuchEntity'."));
    }

    @Test
    public void userProperties() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        // The form post stores the value for the logged-in user, as the next line checks. The
        // serialized /UserProperties reply then carries it along with the user type.
        desktop.post("/UserProperties", "application/x-www-form-urlencoded", "ael_user_properties_refresh_time=90");
        assertEquals("90", UserBox.getInstance().getUserProperty("desktop", "ael_user_properties_refresh_time"));
        String reply = nova(desktop, "desktop", "/UserProperties").toString();
        assertTrue(reply, reply.contains("ael_user_type") && reply.contains("90"));
    }

    @Test
    public void protocolServlets() throws Exception
    {
        // Journal editing is turned on for desktop ahead of the AddJournal request further down.
        UserBox.getInstance().setUserProperty("desktop", "ael_user_properties_allow_journal_edit", "true");
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        String ael = "/_tb37b/ael/";
        // Hello puts an EntitySerialTracker into the session, which the next line checks, before
        // any status request is sent.
        assertTrue(nova(desktop, "desktop", ael + "Hello/").toString().contains("desktop"));
        assertTrue(WebApp.session(desktop.sessionId()).getAttribute("EntitySerialTracker") != null);
        // The Status reply lists the Critical events of NCOMS and leaves out the Severity 3 one.
        String status = nova(desktop, "desktop", ael + "Status/?entities=Critical&datasources=NCOMS&statechanges=0").toString();
        assertTrue(status, status.contains("EP critical one") && !status.contains("EP minor"));
        status = nova(desktop, "desktop", ael + "RawStatusProvider/?entities=Critical&datasources=NCOMS&statechanges=0").toString();
        // The raw provider answers the same query with a rawrefresh block that names the entity,
        // its data source and a status code.
        assertTrue(status, status.contains("rawrefresh") && status.contains("entity(name=\"Critical\",datasource=\"NCOMS\",statuscode=0"));
        assertTrue(nova(desktop, "desktop", ael + "Filters/").toString().contains("Critical"));
        assertTrue(nova(desktop, "desktop", ael + "Colours/").toString().contains("NCOMS"));
        assertTrue(nova(desktop, "desktop", ael + "Conversions/").toString().contains("Critical"));
        // Summary of ep-1 before it has any journal entry.
        String summary = nova(desktop, "desktop", ael + "AlertSummary/?serials=" + _serial + "&datasource=NCOMS").toString();
        assertTrue(summary, summary.contains("EP critical one"));
        // AddJournal writes EPnote to ep-1's journal and echoes the text back.
        String journal = nova(desktop, "desktop", ael + "AddJournal/?serials=" + _serial + "&datasource=NCOMS&journal=EPnote").toString();
        assertTrue(journal, journal.contains("EPnote"));
        // the journal's author by name, from the data source's OwnerUID conversions
        summary = nova(desktop, "desktop", ael + "AlertSummary/?serials=" + _serial + "&datasource=NCOMS").toString();
        assertTrue(summary, summary.contains("desktop : ") && summary.contains("EPnote"));
        // Asks only for Node and Summary of ep-1; Node must be ephost1.
        String fields = nova(desktop, "desktop", ael + "FieldRequestHandler/?serials=" + _serial + "&fields=Node,Summary&datasource=NCOMS").toString();
        assertTrue(fields, fields.contains("ephost1"));
        assertTrue(nova(desktop, "desktop", ael + "FieldsNameHandler/?datasource=NCOMS").toString().contains("LastOccurrence"));
        String registered = nova(desktop, "desktop", ael + "TransientEntityRegisterServlet/?filtername=Critical&viewname=default&datasource=NCOMS").toString();
        assertTrue(registered, registered.contains("transiententity"));
        // every command queued for the session reaches it on its next poll
        CommandQueue.getInstance().addCommand(new Command("resync all"));
        CommandQueue.getInstance().addCommand(new Command("update webtop menus"));
        // The same Status request as before, now carrying both queued commands.
        status = nova(desktop, "desktop", ael + "Status/?entities=Critical&datasources=NCOMS&statechanges=0").toString();
        assertTrue(status, status.contains("resync all") && status.contains("update webtop menus"));
    }

    @Test
    public void cgi() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        // hello answers with the name of the authenticated user.
        String reply = desktop.get("/cgi-bin/hello").body;
        assertEquals(reply, "Hello desktop", reply.trim());
        // outsider is refused with 403. The path with .sh is not a registered CGI name, so it
        // gives 404.
        assertEquals(403, new Browser("outsider", "outsider").get("/Login").get("/cgi-bin/hello").status);
        assertEquals(404, desktop.get("/cgi-bin/hello.sh").status);

        // a registered CGI that cannot run (not executable)
        File script = new File(System.getProperty("user.install.root"), "etc/webtop/cgi-bin/epbroken.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho broken\n".getBytes(StandardCharsets.UTF_8));
        // The file exists but cannot run, so registering it succeeds while a request gets an error
        // page that names the CGI path.
        script.setExecutable(false);
        CgiDescription broken = new CgiDescription();
        broken.setName("epbroken");
        broken.setFileName("epbroken.sh");
        broken.setAcls(new String[] { "*" });
        assertTrue(CGIManager.getInstance().changeCgi(new AddNewCgiRequest(broken)).getSuccessful());
        try
        {
            reply = desktop.get("/cgi-bin/epbroken").body;
            assertTrue(reply, reply.contains("Failed to execute CGI \"/cgi-bin/epbroken\""));
        }
        finally
        {
            // Removed in finally so that a failed assertion does not leave the CGI registered.
            CGIManager.getInstance().changeCgi(new DeleteCgiRequest(broken));
        }
    }

    /**
     * A CGI's output as CGI/1.1 writes it: headers ended by a bare newline, a Status with its
     * reason phrase, a cookie flag without a value; a POST reaches it as an encoded query string.
     */
    @Test
    public void cgiOutput() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        // eptext prints a Status header, a cookie with the HttpOnly flag, a text content type, a
        // blank line and then its QUERY_STRING; epbinary sends an octet-stream body.
        String[][] scripts = { { "eptext", "echo \"Status: 404 Not Found\"\necho \"Set-Cookie: ep=1; HttpOnly\"\n"
            + "echo \"Content-type: text/plain\"\necho \"\"\necho \"query $QUERY_STRING\"\n" },
            { "epbinary", "echo \"Content-type: application/octet-stream\"\necho \"\"\necho \"bytes\"\n" } };
        for (String[] script : scripts)
        {
            File file = new File(System.getProperty("user.install.root"), "etc/webtop/cgi-bin/" + script[0] + ".sh");
            Files.write(file.toPath(), ("#!/bin/sh\n" + script[1]).getBytes(StandardCharsets.UTF_8));
            // Marked executable, unlike epbroken, so both scripts run.
            file.setExecutable(true);
            CgiDescription cgi = new CgiDescription();
            cgi.setName(script[0]);
            cgi.setFileName(script[0] + ".sh");
            cgi.setAcls(new String[] { "*" });
            assertTrue(CGIManager.getInstance().changeCgi(new AddNewCgiRequest(cgi)).getSuccessful());
        }
        try
        {
            // The form body reaches the script as QUERY_STRING still percent-encoded, so the
            // encoded & and = stay inside one value.
            desktop.post("/cgi-bin/eptext", "application/x-www-form-urlencoded", "a=x%26y%3Dz%C3%A9");
            // The 404 comes from the script's Status header, and the body is still read from the
            // error stream.
            assertEquals(desktop.body, 404, desktop.status);
            assertEquals("query a=x%26y%3Dz%C3%A9", desktop.body.trim());
            assertEquals("bytes", desktop.get("/cgi-bin/epbinary").body.trim());
        }
        finally
        {
            // Each CGI is deleted with a description built from its name alone.
            for (String[] script : scripts)
                CGIManager.getInstance().changeCgi(new DeleteCgiRequest(new CgiDescription(script[0])));
        }
    }

    /**
     * The Nova a protocol servlet sends (Java serialization), in the browser's session.
     */
    private static Nova nova(Browser browser, String user, String path) throws Exception
    {
        // A separate connection sends the browser's session cookie and Basic credentials, with the
        // user name also used as the password, just as the tests log in.
        HttpURLConnection c = (HttpURLConnection) new URL(WebApp.base() + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Cookie", "JSESSIONID=" + browser.sessionId());
        // A non-200 reply fails with the path as the message instead of a stream error.
        assertEquals(path, 200, c.getResponseCode());
        try (ObjectInputStream in = new ObjectInputStream(c.getInputStream()))
        {
            // The reply body is read as one serialized Nova object.
            return (Nova) in.readObject();
        }
    }
}
