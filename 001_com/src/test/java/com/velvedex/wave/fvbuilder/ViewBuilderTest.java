/*
 * Drives the view builder's Struts actions end to end through StrutsRun, which runs an action path
 * against a request tied to a session and returns the name of the forward it chose. After each
 * step the assertions read two things: the ViewBox the actions keep in the session attribute
 * "viewbox", and the view.xml written under the data.file folder. Each test opens its own named
 * session and calls startVB before any other action, because later actions work on the box that
 * call put in the session. saveView takes the edited view as WAVE-format text built by data(). Its
 * "action" parameter picks Copy, Edit or Delete.
 */
package com.velvedex.wave.fvbuilder;

import static com.velvedex.wave.fvbuilder.StrutsRun.request;
import static com.velvedex.wave.fvbuilder.StrutsRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.wave.fvbuilder.dao.XMLDAO;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view builder through its Struts actions (struts-config.xml): the columns and sort columns
 * come as the WAVE view Nova the page posts in "data"; for a user's own box, the global box and,
 * as an admin, another user's box.
 */
public class ViewBuilderTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    private static String file(String box) throws Exception
    {
        // The folder comes from the data.file property and is joined to the rest of the path by
        // plain string concatenation. The property value must therefore end with a separator for
        // the path to resolve.
        String dir = WebtopProps.getInstance().getFileProperty("data.file");
        // "global" maps to global/view.xml, and any other box name to that user's folder. For
        // example, "desktop" gives <data.file>users/desktop/view.xml.
        File file = "global".equals(box) ? new File(dir + "global/view.xml") : new File(dir + "users/" + box + "/view.xml");
        // Files.readAllBytes throws if no save has written the file yet. A missing file therefore
        // fails the test rather than reading as empty text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static ViewBox box(HttpSession session)
    {
        // getAttribute gives null in a session where startVB has not run. The cast keeps that
        // null, and the callers would then fail with a NullPointerException.
        return (ViewBox) session.getAttribute("viewbox");
    }

    /** The data the view editor posts: columns field:title:width and the sort column. */
    private static String data(String name, String sortField, String... columns)
    {
        // Each column is passed as "field:title:width". For "Node:Host:30" and "Summary:Text:50"
        // the text holds a Node entry titled Host, width 30, sequenceNumber 0, then a Summary
        // entry with sequenceNumber 1.
        StringBuilder data = new StringBuilder("view(viewName=\"" + name + "\",os=\"NCOMS\")\n{\ncolumns\n{\n");
        for (int i = 0; i < columns.length; i++)
        {
            // A column spec with fewer than two colons makes c[1] or c[2] throw
            // ArrayIndexOutOfBoundsException. Titles are inserted as given, with no quoting.
            String[] c = columns[i].split(":");
            data.append("visualEntry(fieldName=\"" + c[0] + "\",fieldTitle=\"" + c[1] + "\",dataJustify=\"left\","
                    + "titleJustify=\"centre\",columnWidth=" + c[2] + ",sequenceNumber=" + i + ")\n");
        }
        // Closes the columns block and adds exactly one ascending sort column with sequenceNumber
        // 0. It then closes the view.
        return data.append("}\nsorting\n{\nsortColumn(fieldName=\"" + sortField + "\",order=\"asc\",sequenceNumber=0)\n}\n}\n").toString();
    }

    @Test
    public void ownBoxCreateEditCopyDelete() throws Exception
    {
        // A session of its own, so the box this test builds is not seen by the other tests'
        // sessions.
        HttpSession s = StrutsRun.session("vb-desktop");
        // startVB loads the calling user's own box into the session, so the box name equals the
        // user passed to request().
        assertEquals("success", run("/fvbuilder/startVB", request("desktop", s)));
        assertEquals("desktop", box(s).getBoxname());

        // create: the page starts from the default columns
        HttpServletRequest create = request("desktop", s);
        // createView puts a ViewForm on the request under "viewForm". Its JavaScript lists the
        // default columns (Summary) and the default sort (Severity).
        assertEquals("success", run("/fvbuilder/createView", create));
        ViewForm form = (ViewForm) create.getAttribute("viewForm");
        // A new view is saved through the Copy path, which is why the save below sends action
        // "Copy" with a target user list.
        assertEquals("Copy", form.getAction());
        assertTrue(form.getElJS().contains("new NCOWebtopViewDataItem( \"Summary\""));
        assertTrue(form.getSbJS().contains("new NCOWebtopSortDataItem( \"Severity\",1,0 )"));
        assertTrue(form.getSwapJS().contains("getElementById( \"selectSortField\" )"));
        // copytouser uses the bracketed list form "[desktop]", the same form copyView and
        // createView put in the form. The save updates the session box and also rewrites desktop's
        // view.xml.
        assertEquals("success", run("/fvbuilder/saveView", request("desktop", s, "action", "Copy", "copytouser", "[desktop]",
                "username", "desktop", "viewName", "Mine", "os", "NCOMS", "data", data("Mine", "Node", "Node:Host:30", "Summary:Text:50"))));
        View view = box(s).getView("Mine");
        assertEquals("Host", view.getVisualEntry("Node").getFieldTitle());
        assertEquals("Node", view.getSortColumns()[0].getFieldName());
        // Checks the file as well as the in-memory box, so the save is proved to reach disk.
        assertTrue(file("desktop").contains("fieldTitle=\"Host\""));

        // edit: the page gets the view's columns back, and the new ones are saved
        HttpServletRequest edit = request("desktop", s, "selectedview", "Mine", "type", "My Views");
        assertEquals("success", run("/fvbuilder/editView", edit));
        form = (ViewForm) edit.getAttribute("viewForm");
        assertEquals("Edit", form.getAction());
        assertTrue(form.getElJS().contains("\"Host\""));
        // Edit replaces the columns as a whole: the three columns sent here become the view's full
        // set, as the count below checks.
        assertEquals("success", run("/fvbuilder/saveView", request("desktop", s, "action", "Edit", "username", "desktop",
                "viewName", "Mine", "os", "NCOMS", "data", data("Mine", "Serial", "Serial:No:8", "Node:Host:30", "Summary:Text:50"))));
        assertEquals(3, box(s).getView("Mine").getVisualEntrys().length);
        assertTrue(file("desktop").contains("fieldTitle=\"No\""));

        // copy
        HttpServletRequest copy = request("desktop", s, "selectedview", "Mine");
        // copyView proposes "Copyof" followed by the selected name, "CopyofMine" here, and fills
        // in the target users.
        assertEquals("success", run("/fvbuilder/copyView", copy));
        form = (ViewForm) copy.getAttribute("viewForm");
        assertEquals("CopyofMine", form.getViewName());
        // Passes form.getCopytouser() unchanged, so the copy goes to the users the action
        // proposed.
        assertEquals("success", run("/fvbuilder/saveView", request("desktop", s, "action", "Copy", "copytouser", form.getCopytouser(),
                "username", "desktop", "viewName", "CopyofMine", "os", "NCOMS", "data", data("CopyofMine", "Node", "Node:Host:30"))));
        assertNotNull(box(s).getView("CopyofMine"));
        // An empty viewName forwards "input", and no data parameter is needed to reach that
        // forward.
        assertEquals("input", run("/fvbuilder/saveView", request("desktop", s, "action", "Copy", "username", "desktop", "viewName", "")));

        // delete (the view being edited)
        assertEquals("success", run("/fvbuilder/editView", request("desktop", s, "selectedview", "Mine")));
        // A delete forwards "success.delete", not "success".
        assertEquals("success.delete", run("/fvbuilder/saveView", request("desktop", s, "action", "Delete", "username", "desktop",
                "viewName", "Mine")));
        assertNull(box(s).getView("Mine"));
        // The view's entry is gone from the file as well as from the session box.
        assertFalse(file("desktop").contains("viewName=\"Mine\""));
    }

    @Test
    public void adminEditsTheGlobalBoxAndCreatesInAnotherUsersBox() throws Exception
    {
        HttpSession s = StrutsRun.session("vb-admin");
        assertEquals("success", run("/fvbuilder/startVB", request("admin", s)));
        // changeViewType with "Global Views" swaps the session's box for the global one, as
        // getBoxname() then shows.
        assertEquals("success", run("/fvbuilder/changeViewType", request("admin", s, "type", "Global Views", "username", "admin")));
        assertEquals("global", box(s).getBoxname());
        assertEquals("success", run("/fvbuilder/editView", request("admin", s, "selectedview", "Default", "type", "Global Views")));
        assertEquals("success", run("/fvbuilder/saveView", request("admin", s, "action", "Edit", "username", "admin",
                "viewName", "Default", "os", "NCOMS", "data", data("Default", "Severity", "Node:Where:25"))));
        assertTrue(file("global").contains("fieldTitle=\"Where\""));

        // Without an action parameter, createView as admin forwards "success.users": the step
        // where target users are picked.
        assertEquals("success.users", run("/fvbuilder/createView", request("admin", s)));
        // The second call carries action "create", the picked users as a String array and the
        // global flag. The form then comes back with copytouser "[webuser]".
        HttpServletRequest create = request("admin", s, "action", "create", "selectedusers", new String[] { "webuser" },
                "selectedglobal", "global");
        assertEquals("success", run("/fvbuilder/createView", create));
        assertEquals("[webuser]", ((ViewForm) create.getAttribute("viewForm")).getCopytouser());
        // One save copies to both copytouser and copytoglobal. The asserts find the view in the
        // session's global box and in webuser's file.
        assertEquals("success", run("/fvbuilder/saveView", request("admin", s, "action", "Copy", "copytouser", "[webuser]",
                "copytoglobal", "global", "username", "admin", "viewName", "Both", "os", "NCOMS", "data", data("Both", "Node", "Node:Host:30"))));
        assertNotNull(box(s).getView("Both"));
        assertTrue(file("webuser").contains("viewName=\"Both\""));

        // A user name given as the type switches the admin's session to that user's box.
        assertEquals("success", run("/fvbuilder/changeViewType", request("admin", s, "type", "webuser", "username", "admin")));
        assertEquals("success", run("/fvbuilder/editView", request("admin", s, "selectedview", "Both", "type", "webuser")));
        assertEquals("success.delete", run("/fvbuilder/saveView", request("admin", s, "action", "Delete", "username", "admin",
                "viewName", "Both")));
        // Checks that the string "Both" is gone from anywhere in webuser's file, not just from a
        // viewName attribute.
        assertFalse(file("webuser").contains("Both"));
    }

    @Test
    public void adminCopyKeepsTheViewsOfAUserWhoseBoxIsNotLoaded() throws Exception
    {
        // Writes a box for "dave" straight to disk, holding one view, "Mine".
        File dir = new File(WebtopProps.getInstance().getFileProperty("data.file") + "users/dave");
        dir.mkdirs();
        Files.write(new File(dir, "view.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<viewbox name=\"dave\">"
                + "<view viewName=\"Mine\" os=\"NCOMS\"><columns><visualEntry fieldName=\"Node\" fieldTitle=\"Node\" columnWidth=\"20\""
                + " sequenceNumber=\"0\"/></columns><sorting></sorting></view></viewbox>").getBytes(StandardCharsets.UTF_8));
        // Confirms the DAO has not loaded dave's box, so the copy below has to start from the file
        // on disk.
        assertNull(XMLDAO.getInstance().getViewBox("dave"));

        HttpSession s = StrutsRun.session("vb-copy");
        assertEquals("success", run("/fvbuilder/startVB", request("admin", s)));
        assertEquals("success", run("/fvbuilder/changeViewType", request("admin", s, "type", "Global Views", "username", "admin")));
        // Copies the global Default view to dave, chosen through selectedusers.
        assertEquals("success", run("/fvbuilder/copyView", request("admin", s, "selectedview", "Default", "selectedusers", new String[] { "dave" })));
        assertEquals("success", run("/fvbuilder/saveView", request("admin", s, "action", "Copy", "copytouser", "[dave]",
                "username", "admin", "viewName", "CopyofDefault", "os", "NCOMS", "data", data("CopyofDefault", "Node", "Node:Host:30"))));

        // After the save, dave's box holds the older "Mine" and the new copy, both in memory and
        // in the file.
        ViewBox dave = XMLDAO.getInstance().getViewBox("dave");
        assertNotNull(dave.getView("Mine"));
        assertNotNull(dave.getView("CopyofDefault"));
        assertTrue(file("dave").contains("viewName=\"Mine\""));
        assertTrue(file("dave").contains("fieldTitle=\"Host\""));
    }

    @Test
    public void missingViewOnSaveForwardsToTheSystemError() throws Exception
    {
        HttpSession s = StrutsRun.session("vb-missing");
        assertEquals("success", run("/fvbuilder/startVB", request("desktop", s)));
        // Edit of a view the session box does not hold forwards "error.system".
        assertEquals("error.system", run("/fvbuilder/saveView", request("desktop", s, "action", "Edit", "username", "desktop",
                "viewName", "NoSuchView", "os", "NCOMS", "data", data("NoSuchView", "Node", "Node:Host:30"))));
        // a delete with no view held, e.g. a repeated delete
        assertEquals("error.system", run("/fvbuilder/saveView", request("desktop", s, "action", "Delete", "username", "desktop",
                "viewName", "NoSuchView")));
    }
}
