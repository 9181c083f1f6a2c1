/*
 * Drives the filter builder end to end through StrutsRun. Each step runs an action path with a
 * fake request carrying a user and a session that is shared across the steps of a test. The test
 * then checks the forward name, the form the action left in the request, the FilterBox kept in the
 * session and the filter.xml written for that box. Every test that works on a box runs startFB
 * first, and changeFilterType switches which box later edit, save and delete calls use.
 */
package com.velvedex.wave.fvbuilder;

import static com.velvedex.wave.fvbuilder.StrutsRun.request;
import static com.velvedex.wave.fvbuilder.StrutsRun.run;
import static org.junit.Assert.assertEquals;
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
 * The filter builder through its Struts actions (struts-config.xml), for a user's own box, the
 * global box and, as an admin, another user's box; and the files the boxes are saved in.
 */
public class FilterBuilderTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    private static String file(String box) throws Exception
    {
        // data.file is joined to the rest of the path by plain concatenation, so the property must
        // end with a separator. The global box lives in global/filter.xml and every other box in
        // users/<box>/filter.xml.
        String dir = WebtopProps.getInstance().getFileProperty("data.file");
        File file = "global".equals(box) ? new File(dir + "global/filter.xml") : new File(dir + "users/" + box + "/filter.xml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static FilterBox box(HttpSession session)
    {
        // The actions keep the box currently worked on in the session under filterbox; startFB
        // sets it and changeFilterType replaces it.
        return (FilterBox) session.getAttribute("filterbox");
    }

    @Test
    public void ownBoxCreateBasicAndAdvancedEditCopyDelete() throws Exception
    {
        HttpSession s = StrutsRun.session("fb-desktop");
        assertEquals("success", run("/fvbuilder/startFB", request("desktop", s)));
        assertEquals("desktop", box(s).getBoxname());

        // create (basic): a user's new filter goes to the user's own box
        HttpServletRequest create = request("desktop", s);
        // For a plain user, createFilter needs no parameters and prepares the form to save into
        // the user's own box.
        assertEquals("success", run("/fvbuilder/createFilter", create));
        FilterForm form = (FilterForm) create.getAttribute("filterForm");
        assertEquals("Copy", form.getAction());
        assertEquals("[desktop]", form.getCopytouser());
        // Basic mode sends parallel field, comparator and value arrays, one entry per row. The
        // third row is empty and does not appear in the SQL checked below.
        assertEquals("success", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Copy", "copytouser", "[desktop]",
                "username", "desktop", "filtername", "NodeA", "description", "node a", "os", "NCOMS", "mode", "basic",
                "match", "all", "field", new String[] { "Node", "Severity", "" }, "comparator", new String[] { "=", ">", "=" },
                "value", new String[] { "a", "3", "" }, "metricshow", "Maximum", "metricof", "Severity")));
        Filter filter = box(s).getFilter("NodeA");
        // The rows are joined with and because match is all; the text value a comes out quoted and
        // the number 3 does not.
        assertEquals("Node = 'a' and Severity > 3", filter.getSql());
        assertEquals("Maximum", filter.getMetricshow());
        // The save also writes the user's filter.xml at once, so the file already names the new
        // filter.
        assertTrue(file("desktop").contains("name=\"NodeA\""));

        // create (advanced), and a condition the data source rejects
        assertEquals("success", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Copy", "copytouser", "[desktop]",
                "username", "desktop", "filtername", "Sev4", "description", "", "mode", "advanced", "sql", "Severity >= 4")));
        assertEquals("Severity >= 4", box(s).getFilter("Sev4").getSql());
        // A condition the data source cannot parse forwards to filter.error.sql instead of
        // success.
        assertEquals("filter.error.sql", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Copy",
                "copytouser", "[desktop]", "username", "desktop", "filtername", "Bad", "description", "", "mode", "advanced",
                "sql", "Severity >>= 4")));
        // A filter name containing a space is refused with filter.error.nameerror, even though its
        // SQL is valid.
        assertEquals("filter.error.nameerror", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Copy",
                "copytouser", "[desktop]", "username", "desktop", "filtername", "a b", "description", "", "mode", "advanced",
                "sql", "Severity = 1")));

        // edit: the form gets the filter back (basic rows from its SQL), and the change is saved
        HttpServletRequest edit = request("desktop", s, "selectedfilter", "NodeA", "type", "My Filters");
        // editFilter puts the chosen filter into a new form with action Edit. Because NodeA was
        // saved in basic mode, its rows are rebuilt from the SQL, giving match all and Severity as
        // the second field.
        assertEquals("success", run("/fvbuilder/editFilter", edit));
        form = (FilterForm) edit.getAttribute("filterForm");
        assertEquals("Edit", form.getAction());
        assertEquals("all", form.getMatch());
        assertEquals("Severity", form.getField()[1]);
        // Saving with action Edit under the same name replaces the filter, here switching it to
        // advanced mode with new SQL.
        assertEquals("success", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Edit", "username", "desktop",
                "filtername", "NodeA", "description", "changed", "mode", "advanced", "sql", "Severity = 5")));
        assertEquals("Severity = 5", box(s).getFilter("NodeA").getSql());
        assertTrue(file("desktop").contains("changed"));

        // copy
        HttpServletRequest copy = request("desktop", s, "selectedfilter", "Sev4");
        // copyFilter names the copy by prefixing Copyof and puts the copy targets and SQL into the
        // form; the save below sends those values back.
        assertEquals("success", run("/fvbuilder/copyFilter", copy));
        form = (FilterForm) copy.getAttribute("filterForm");
        assertEquals("CopyofSev4", form.getFiltername());
        assertEquals("success", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Copy", "copytouser",
                form.getCopytouser(), "username", "desktop", "filtername", "CopyofSev4", "description", "", "mode", "advanced",
                "sql", form.getSql())));
        assertEquals("Severity >= 4", box(s).getFilter("CopyofSev4").getSql());

        // delete (the filter being edited)
        assertEquals("success", run("/fvbuilder/editFilter", request("desktop", s, "selectedfilter", "NodeA")));
        // Delete works on the filter held by the last editFilter, which is why NodeA is opened
        // just above. Without it the save forwards to error.system, as
        // missingFilterOnSaveForwardsToTheSystemError shows.
        assertEquals("success.delete", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Delete",
                "username", "desktop", "filtername", "NodeA")));
        assertNull(box(s).getFilter("NodeA"));
        // The deletion is written to the user's file as well.
        assertTrue(!file("desktop").contains("NodeA"));
    }

    @Test
    public void adminEditsTheGlobalBoxAndCreatesInAnotherUsersBox() throws Exception
    {
        HttpSession s = StrutsRun.session("fb-admin");
        // changeFilterType with Global Filters moves the admin's session from the admin's own box
        // to the global box.
        assertEquals("success", run("/fvbuilder/startFB", request("admin", s)));
        assertEquals("success", run("/fvbuilder/changeFilterType", request("admin", s, "type", "Global Filters", "username", "admin")));
        assertEquals("global", box(s).getBoxname());

        assertEquals("success", run("/fvbuilder/editFilter", request("admin", s, "selectedfilter", "Critical", "type", "Global Filters")));
        // Basic mode with match any and one row gives Critical a new condition, and the changed
        // description reaches global/filter.xml.
        assertEquals("success", run("/fvbuilder/saveFilter", request("admin", s, "action", "Edit", "username", "admin",
                "filtername", "Critical", "description", "Critical ones", "mode", "basic", "match", "any",
                "field", new String[] { "Severity" }, "comparator", new String[] { "=" }, "value", new String[] { "5" })));
        assertTrue(file("global").contains("Critical ones"));

        // an admin's new filter goes to the users and the global box chosen
        assertEquals("success.users", run("/fvbuilder/createFilter", request("admin", s)));
        HttpServletRequest create = request("admin", s, "action", "create", "selectedusers", new String[] { "webuser" },
                "selectedglobal", "global");
        // With action create and the chosen users, the form's copytouser lists them in brackets,
        // here [webuser]; the global choice is sent again on save as copytoglobal.
        assertEquals("success", run("/fvbuilder/createFilter", create));
        FilterForm form = (FilterForm) create.getAttribute("filterForm");
        assertEquals("[webuser]", form.getCopytouser());
        assertEquals("success", run("/fvbuilder/saveFilter", request("admin", s, "action", "Copy", "copytouser", "[webuser]",
                "copytoglobal", "global", "username", "admin", "filtername", "Both", "description", "", "mode", "advanced",
                "sql", "Severity > 1")));
        // The session still holds the global box, so finding Both there shows the copy to global,
        // and the webuser file shows the copy to that user.
        assertNotNull(box(s).getFilter("Both"));
        assertTrue(file("webuser").contains("name=\"Both\""));

        // another user's box: edit and delete there
        assertEquals("success", run("/fvbuilder/changeFilterType", request("admin", s, "type", "webuser", "username", "admin")));
        // A type naming a user switches an admin's session to that user's box.
        assertEquals("webuser", box(s).getBoxname());
        assertEquals("success", run("/fvbuilder/editFilter", request("admin", s, "selectedfilter", "Both", "type", "webuser")));
        // This delete acts on Both as opened from webuser's box by the editFilter above, and the
        // change is written to that user's file.
        assertEquals("success.delete", run("/fvbuilder/saveFilter", request("admin", s, "action", "Delete",
                "username", "admin", "filtername", "Both")));
        assertTrue(!file("webuser").contains("Both"));
    }

    @Test
    public void adminCopyKeepsTheFiltersOfAUserWhoseBoxIsNotLoaded() throws Exception
    {
        // carol's filter.xml is written straight to disk, so she has a saved box that no action
        // has loaded yet.
        File dir = new File(WebtopProps.getInstance().getFileProperty("data.file") + "users/carol");
        dir.mkdirs();
        Files.write(new File(dir, "filter.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<filterbox name=\"carol\">"
                + "<filter name=\"Mine\" description=\"\" os=\"NCOMS\" mode=\"advanced\" metriclabel=\"Metric:\" metricshow=\"Average\""
                + " metricof=\"Severity\" sql=\"Severity = 2\"></filter></filterbox>").getBytes(StandardCharsets.UTF_8));
        // Null here shows that XMLDAO has not loaded carol's box, which is the case this test
        // covers.
        assertNull(XMLDAO.getInstance().getFilterBox("carol"));

        HttpSession s = StrutsRun.session("fb-copy");
        assertEquals("success", run("/fvbuilder/startFB", request("admin", s)));
        assertEquals("success", run("/fvbuilder/changeFilterType", request("admin", s, "type", "Global Filters", "username", "admin")));
        // Copying from the global box with carol chosen puts [carol] into the form's copy targets.
        HttpServletRequest copy = request("admin", s, "selectedfilter", "Critical", "selectedusers", new String[] { "carol" });
        assertEquals("success", run("/fvbuilder/copyFilter", copy));
        assertEquals("[carol]", ((FilterForm) copy.getAttribute("filterForm")).getCopytouser());
        assertEquals("success", run("/fvbuilder/saveFilter", request("admin", s, "action", "Copy", "copytouser", "[carol]",
                "username", "admin", "filtername", "CopyofCritical", "description", "", "mode", "advanced", "sql", "Severity = 5")));

        // After the save, carol's box holds both her filter from disk and the copy, and the file
        // still names Mine. The copy was therefore added to her saved box, not to a new empty one.
        FilterBox carol = XMLDAO.getInstance().getFilterBox("carol");
        assertNotNull(carol.getFilter("Mine"));
        assertNotNull(carol.getFilter("CopyofCritical"));
        assertTrue(file("carol").contains("name=\"Mine\""));
    }

    @Test
    public void missingFilterOnSaveForwardsToTheSystemError() throws Exception
    {
        HttpSession s = StrutsRun.session("fb-missing");
        assertEquals("success", run("/fvbuilder/startFB", request("desktop", s)));
        // An Edit of a filter the box does not hold forwards to error.system and does not create
        // it.
        assertEquals("error.system", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Edit", "username", "desktop",
                "filtername", "NoSuchFilter", "description", "", "mode", "advanced", "sql", "Severity = 1")));
        // a delete with no filter held, e.g. a repeated delete
        assertEquals("error.system", run("/fvbuilder/saveFilter", request("desktop", s, "action", "Delete", "username", "desktop",
                "filtername", "NoSuchFilter")));
    }

    @Test
    public void formsDefaultToTheUsersOwnBox() throws Exception
    {
        // No action runs here; the request only gives reset a user and a session.
        HttpServletRequest request = request("desktop", StrutsRun.session("fb-forms"));
        FilterForm filterForm = new FilterForm();
        filterForm.setType("Global Filters");
        filterForm.reset(null, request);
        // reset sets the type back to the user's own filters whatever it held before, and it
        // accepts a null mapping.
        assertEquals("My Filters", filterForm.getType());
        ViewForm viewForm = new ViewForm();
        // A new ViewForm starts at My Views, and reset returns it there after a change, as for
        // filters.
        assertEquals("My Views", viewForm.getType());
        viewForm.setType("Global Views");
        viewForm.reset(null, request);
        assertEquals("My Views", viewForm.getType());
    }
}
