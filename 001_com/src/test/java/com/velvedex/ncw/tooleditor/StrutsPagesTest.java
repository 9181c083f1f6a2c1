package com.velvedex.ncw.tooleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.servlets.WebApp;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Struts pages as web.xml reaches them in the running web app: the admin menu's tools link,
 * the filter builder and the view builder.
 */
public class StrutsPagesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Started once for the class; both tests use the same running app.
        WebApp.start();
    }

    /** The admin menu's ./tools/ link renders the tool list, for admins only */
    @Test
    public void toolListFromAdminMenu() throws Exception
    {
        Browser admin = new Browser("admin", "admin").get("/Admin/");
        assertTrue(admin.body, admin.body.contains("<A HREF=\"./tools/\">"));
        // The link is relative and is resolved the way a browser would, so the trailing slash on
        // /Admin/ matters: it gives /Admin/tools/, and without the slash it would give /tools/.
        String tools = URI.create(WebApp.base() + "/Admin/").resolve("./tools/").toString();
        admin.get(tools);
        assertEquals(200, admin.status);
        assertTrue(admin.body, admin.body.contains("<h2>Tools</h2>")
            && admin.body.contains("/tooleditor/editTool.do?toolName=Acknowledge"));

        // A non-admin user gets 403 from both the tool list and the editor's actions.
        assertEquals(403, new Browser("desktop", "desktop").get(tools).status);
        assertEquals(403, new Browser("desktop", "desktop").get("/tooleditor/newTool.do").status);
    }

    /** The builders' start pages render for a user */
    @Test
    public void builderStartPages() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop").get("/fvbuilder/startFB.do");
        assertEquals(200, desktop.status);
        assertTrue(desktop.body, desktop.body.contains("<h2>Filter builder</h2>") && desktop.body.contains("My Filters"));
        // The same Browser, and so the same user, loads the view builder next.
        desktop.get("/fvbuilder/startVB.do");
        assertEquals(200, desktop.status);
        assertTrue(desktop.body, desktop.body.contains("<h2>View builder</h2>") && desktop.body.contains("My Views"));
    }
}
