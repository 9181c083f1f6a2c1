package com.velvedex.wave.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.acl.WaveSession;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app started from its web.xml in embedded Jetty, driven over HTTP: start-up, the
 * filters, log-in and log-out, the status pages, the file and smart-page server and the WAAPI
 * servlet.
 */
public class WebAppTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // a user with a desktop role but no role of the console
        WebApp.start("rwonly: rwonly,netcool_rw");
    }

    /** The start servlet's init ran to its end: every singleton was created */
    @Test
    public void startUp() throws Exception
    {
        assertTrue(WebApp.context().getServletHandler().getServlet("WebtopStartServlet").isAvailable());
        assertEquals(WebApp.webapp().getCanonicalPath() + File.separator, System.getProperty("file.base"));
        String log = new String(Files.readAllBytes(new File(System.getProperty("LOG_FILE")).toPath()), StandardCharsets.UTF_8);
        // the application server's admin API is absent: start-up logs it and goes on
        assertTrue(log, log.contains("CommandNotFoundException: No admin command getKeyStoreInfo"));
        assertEquals("Hello World null", new Browser("admin", "admin").get("/WebtopStartServlet").body.trim());
    }

    @Test
    public void filters() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Timedout");
        desktop.get("/Timedout");
        HttpSession session = WebApp.session(desktop.sessionId());
        assertEquals(desktop.sessionId(), session.getAttribute("MASTERJSESSIONIDSSO").toString().replaceAll("\\..*", ""));
        assertEquals("desktop", session.getAttribute("login.name"));
        assertNotNull(session.getAttribute("datasource.connectionsessions"));

        System.setProperty("server.mode", "1");
        try
        {
            assertEquals(403, desktop.get("/Map/Network").status);
            assertEquals(200, desktop.get("/Timedout").status);
        }
        finally
        {
            System.setProperty("server.mode", "0");
        }
    }

    @Test
    public void logIn() throws Exception
    {
        // by the container
        Browser desktop = new Browser("desktop", "desktop");
        desktop.get("/Login");
        assertEquals(200, desktop.status);
        assertTrue(desktop.body, welcomes(desktop, "desktop"));
        assertEquals("desktop", WebApp.session(desktop.sessionId()).getAttribute("login.name"));

        // by URL
        Browser readonly = new Browser("readonly", "readonly");
        readonly.get("/Login?user=readonly&password=readonly&locale=fr_FR");
        assertTrue(readonly.body, welcomes(readonly, "readonly"));
        assertEquals(new Locale("fr", "FR"), I18NLocale.getLocale(WebApp.session(readonly.sessionId())));

        // by form
        Browser admin = new Browser("admin", "admin");
        admin.post("/Login/", "application/x-www-form-urlencoded", "name=admin&passwd=admin");
        assertTrue(admin.body, welcomes(admin, "admin"));
        assertEquals("admin", WebApp.session(admin.sessionId()).getAttribute("login.admin"));

        Browser webuser = new Browser("webuser", "webuser").get("/Login");
        assertTrue(webuser.body, webuser.body.contains("No licence is available"));
        assertEquals(401, new Browser("desktop", "wrong").get("/Login").status);
    }

    /** A user refused a licence gets no page but the unavailable page, after /Login or without it */
    @Test
    public void refusedLicence() throws Exception
    {
        for (Browser webuser : new Browser[] { new Browser("webuser", "webuser").get("/Login"), new Browser("webuser", "webuser") })
        {
            for (String page : new String[] { "/", "/TableView/Network/Routers" })
                assertTrue(webuser.get(page).body, webuser.body.contains("Service Unavailable"));
        }
    }

    @Test
    public void logOut() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        String id = desktop.sessionId();
        assertFalse(UserMonitor.getInstance().isNewSession(id));
        desktop.get("/Logout");
        assertTrue(desktop.body, desktop.body.contains("Logged Out"));
        assertTrue(UserMonitor.getInstance().isNewSession(id));
        assertNull(WebApp.session(id).getAttribute("user"));
    }

    @Test
    public void statusPages() throws Exception
    {
        Browser nobody = new Browser(null, null);
        assertTrue(nobody.get("/Cookie").body.contains("only available to browsers capable of handling Cookies"));
        assertTrue(nobody.get("/Unavailable?code=user").body.contains("not known to the console"));
        assertTrue(nobody.get("/Unavailable/?code=licence").body.contains("No licence is available"));
        assertTrue(nobody.get("/Unavailable?code=datasource").body.contains("No data source is available"));

        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        waveSession(desktop.sessionId()).setTimedOut(true);
        assertTrue(desktop.get("/index.html").body.contains("<a href=\"/index.html\">Continue here</a>"));
        Browser readonly = new Browser("readonly", "readonly").get("/Login");
        waveSession(readonly.sessionId()).setRemoved();
        readonly.get("/index.html");
        assertTrue(readonly.body, readonly.body.contains("<a href=\"/index.html\">"));
        assertTrue(readonly.body.contains("Session Removed"));
    }

    /** The home page (index.html) greets the user */
    private static boolean welcomes(Browser browser, String user)
    {
        return browser.body.replaceAll("\\s+", " ").contains("Welcome, " + user + " </H2>");
    }

    /** The user monitor's record of the session with the given id */
    private static WaveSession waveSession(String id)
    {
        for (Object session : UserMonitor.getInstance().getWaveSessionInterfaces())
            if (((WaveSession) session).getSessionId().equals(id))
                return (WaveSession) session;
        throw new AssertionError("no session " + id);
    }

    @Test
    public void inserter() throws Exception
    {
        Files.write(new File(WebApp.webapp(), "plain.txt").toPath(), "plain <!-- INSERT:USERNAME -->".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(WebApp.webapp(), "public/smart.html").toPath(),
            "<!-- ENABLE:SMARTPAGE -->\n<P>\n<!-- INSERT:USERNAME -->\n</P>\n".getBytes(StandardCharsets.UTF_8));
        Browser desktop = new Browser("desktop", "desktop").get("/Login");
        assertTrue(desktop.body, welcomes(desktop, "desktop"));
        assertTrue(desktop.body.contains("<SELECT NAME=\"timezone\">"));
        assertEquals("plain <!-- INSERT:USERNAME -->", desktop.get("/plain.txt").body.trim());
        assertEquals("<P> desktop </P>", desktop.get("/public/smart.html").body.replaceAll("\\s+", " ").trim());
        assertEquals(404, desktop.get("/nosuch.html").status);
    }

    /** USERSHOMEURL: the user's home page under the context path, without its trailing separator */
    @Test
    public void usersHomeUrl() throws Exception
    {
        Browser readonly = new Browser("readonly", "readonly").get("/Login");
        UserBox.getInstance().setUserProperty("readonly", "homepage", "/public/home/");
        try
        {
            assertTrue(readonly.get("/index.html").body.replaceAll("\\s+", " ").contains("Home page: /public/home </P>"));
        }
        finally
        {
            UserBox.getInstance().setUserProperty("readonly", "homepage", "");
        }
    }

    @Test
    public void xmlRpc() throws Exception
    {
        String call = "<?xml version=\"1.0\"?><methodCall><methodName>user.getList</methodName>"
            + "<params><param><value><array><data></data></array></value></param></params></methodCall>";
        String reply = new Browser("admin", "admin").post("/XMLRPCHandler", "text/xml", call).body;
        assertTrue(reply, reply.contains("desktop") && reply.contains("readonly"));
        reply = new Browser("desktop", "desktop").post("/XMLRPCHandler", "text/xml", call).body;
        assertTrue(reply, reply.contains("Permission denied. User desktop must be member of Webtop Administrator role"));
        // init must call super.init, or the servlet has no config or context
        assertNotNull(WebApp.context().getServletHandler().getServlet("XMLRPCHandler").getServlet().getServletConfig());
    }

    /**
     * An authenticated user with no role of the console is refused and shown the log-in page again
     * (Login once called doGet, which logged in again, without end).
     */
    @Test
    public void userWithoutConsoleRole() throws Exception
    {
        Browser rwonly = new Browser("rwonly", "rwonly").get("/Login");
        assertEquals(200, rwonly.status);
        assertTrue(rwonly.body, rwonly.body.contains("Username/Password error!"));
        // a custom retry page in Cyrillic comes out whole, not as question marks
        File custom = new File(System.getProperty("user.install.root"), "etc/webtop/system/loginagain.html");
        Files.write(custom.toPath(), "<p>\u0412\u0445\u043e\u0434</p>".getBytes(StandardCharsets.UTF_8));
        try
        {
            assertTrue(new Browser("rwonly", "rwonly").get("/Login").body.contains("\u0412\u0445\u043e\u0434"));
        }
        finally
        {
            custom.delete();
        }
    }

    /**
     * A log-in URL without the user counts as a failed log-in: with the next failure the user has
     * three and is denied (the count stored was once the old one).
     */
    @Test
    public void malformedURLLoginCounts() throws Exception
    {
        Browser rwonly = new Browser("rwonly", "rwonly").get("/Login?password=rwonly");
        assertTrue(rwonly.body, rwonly.body.contains("Username/Password error!"));
        assertTrue(rwonly.get("/Login").body.contains("Your access has been denied."));
    }

    /**
     * DynamicMap sends a timed out session to the Timedout page (init once skipped
     * super.init, so forwarding failed for want of the servlet context).
     */
    @Test
    public void dynamicMap() throws Exception
    {
        Browser admin = new Browser("admin", "admin").get("/Login");
        assertTrue(admin.get("/DynamicMap?action=removeall").body.contains("0 map(s) removed."));
        assertEquals("text/html;charset=utf-8", admin.contentType);
        waveSession(admin.sessionId()).setTimedOut(true);
        admin.get("/DynamicMap?action=removeall");
        assertEquals(200, admin.status);
        assertTrue(admin.body, admin.body.contains("Session Timed Out"));
    }
}
