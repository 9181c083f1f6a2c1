/*
 * Runs end-to-end checks against the web app, which is started once for the whole class. Each test
 * opens a browser session for a user through the user helper, requests portlet pages by URL and
 * asserts on the returned HTML. The portal.mode=edit parameter asks for a portlet's edit form, and
 * portal.action=1 with a form body submits it, after which the response shows the portlet's view
 * again. Saved preferences stay in the running app, so later requests by that user see them.
 */
package com.ibm.tivoli.ncw.portlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.servlets.WebApp;
import com.velvedex.wave.servlets.WebApp.Browser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portlets in the running web app, through the portal stand-in (/portal/<name>): each view,
 * the edit forms, and the event list portlet's save rules.
 */
public class PortletsTest
{
    /**
     * This is the content type of every form post below, so the body is read as URL-encoded
     * fields.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    @BeforeClass
    public static void start() throws Exception
    {
        WebApp.start();
    }

    private static Browser user(String name) throws Exception
    {
        Browser browser = new Browser(name, name);
        // the session filter prepares the session from the second request on (it needs the cookie)
        browser.get("/Timedout");
        return browser;
    }

    @Test
    public void aelView() throws Exception
    {
        String body = user("readonly").get("/portal/AEL").body;
        // the default entity's applet, named by the hidden div the applet reads
        assertTrue(body, body.contains("id=\"portlet_AEL_0\">" + PortletData.DEFAULT_ENTITY + "</div>"));
        assertTrue(body, body.contains("getAppletTags(params);"));
        assertTrue(body, body.contains("params[\"isPortlet\"] = \"true\";"));
    }

    @Test
    public void aelSaveRules() throws Exception
    {
        Browser admin = user("admin");
        String body = admin.get("/portal/AEL?portal.mode=edit").body;
        assertTrue(body, body.contains("<title>Edit Active Event List preferences</title>"));
        assertTrue(body, body.contains("<option value=\"Routers\">Routers</option>"));

        // Lowers the entity limit to one so that two selected entities trigger the limit error.
        // The finally block sets it to 5 whatever the outcome.
        System.setProperty("ael.editForm.entities.selection.maxlimit", "1");
        try
        {
            body = admin.post("/portal/AEL?portal.action=1", FORM,
                "title=Mine&entitiesSel=Critical&entitiesSel=Routers&height=300&saveButton=Save").body;
            assertTrue(body, body.contains("Too many entities are selected."));
            // An empty height is rejected on its own, even with a single entity.
            body = admin.post("/portal/AEL?portal.action=1", FORM, "title=Mine&entitiesSel=Routers&height=&saveButton=Save").body;
            assertTrue(body, body.contains("This field is required."));
            // neither was stored: the form is still there
            assertTrue(body, body.contains("name=\"saveButton\""));

            // This is a valid post, and its response is checked after the property has been reset.
            body = admin.post("/portal/AEL?portal.action=1", FORM, "title=Mine&entitiesSel=Routers&height=300&saveButton=Save").body;
        }
        finally
        {
            System.setProperty("ael.editForm.entities.selection.maxlimit", "5");
        }
        // stored, and back in the view with the chosen entity only
        assertTrue(body, body.contains("<title>Mine</title>"));
        assertTrue(body, body.contains("id=\"portlet_AEL_0\">Routers</div>"));
        // Only one applet div, index 0, is rendered for the one saved entity.
        assertFalse(body, body.contains("portlet_AEL_1"));
        // The edit form now preselects the saved entity.
        assertTrue(admin.get("/portal/AEL?portal.mode=edit").body.contains("<option selected value=\"Routers\">"));
    }

    @Test
    public void mapView() throws Exception
    {
        Browser desktop = user("desktop");
        // the default map is not one the user may see
        assertTrue(desktop.get("/portal/Map").body.contains("You may not view this map."));
        assertTrue(desktop.get("/portal/Map?portal.mode=edit").body.contains("<option value=\"Network\">Network</option>"));
        // Saving the Network map, which this user may see, switches the view to that map at the
        // chosen height.
        String body = desktop.post("/portal/Map?portal.action=1", FORM, "mapName=Network&height=400&saveButton=Save").body;
        assertTrue(body, body.contains("params[\"MapPage\"] = \"/MapPage/Network\";"));
        assertTrue(body, body.contains("<div style=\"height:400px\">"));
    }

    @Test
    public void chartView() throws Exception
    {
        Browser desktop = user("desktop");
        assertTrue(desktop.get("/portal/Chart?portal.mode=edit").body
            .contains("<option value=\"BAR_3Deventsbylocation\" selected>BAR_3Deventsbylocation</option>"));
        String body = desktop.post("/portal/Chart?portal.action=1", FORM,
            "chartTemplate=BAR_3Deventsbylocation&description=By+location&width=300&height=200&saveButton=Save").body;
        // The saved template and size become the chart URL, with each '&' written as &amp; inside
        // the attribute. The description, posted as By+location, becomes the alt text.
        assertTrue(body, body.contains("<img src=\"/BVSimpleChartServlet/?chartTemplate=BAR_3Deventsbylocation&amp;width=300&amp;height=200\""));
        assertTrue(body, body.contains("alt=\"By location\""));
    }

    @Test
    public void lelAndIFrameViews() throws Exception
    {
        Browser desktop = user("desktop");
        String body = desktop.get("/portal/LEL").body;
        assertTrue(body, body.contains("<iframe id=\"portlet_LEL_iframe\" src=\"/lwsel/lwsel.jsp?"));
        // Without saved preferences, the LEL portlet points its iframe at the default entity.
        assertTrue(body, body.contains("entityname=" + PortletData.DEFAULT_ENTITY));
        assertTrue(body, body.contains("isPortlet=true"));
        assertTrue(desktop.get("/portal/LEL?portal.mode=edit").body.contains("<select name=\"entity\">"));
        // NCWIFramePortlet: its url, under the web app's path
        assertTrue(desktop.get("/portal/IFrame").body.contains("src=\"/lwsel/lwsel.jsp?entityname=Routers\""));
    }

    @Test
    public void iframeOffersViewOnly() throws Exception
    {
        // NCWIFramePortlet has no edit mode: the portal keeps the window (and its action) in view
        Browser desktop = user("desktop");
        Browser edit = desktop.get("/portal/IFrame?portal.mode=edit");
        assertTrue(edit.body, edit.status == 200 && edit.body.contains("src=\"/lwsel/lwsel.jsp?entityname=Routers\""));
        // A post in edit mode is still answered with the view, and the posted url field leaves the
        // iframe source unchanged.
        Browser action = desktop.post("/portal/IFrame?portal.mode=edit&portal.action=1", FORM, "url=x");
        assertTrue(action.body, action.status == 200 && action.body.contains("src=\"/lwsel/lwsel.jsp?entityname=Routers\""));
    }
}
