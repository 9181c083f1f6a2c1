/*
 * Tests the XML filter and view store returned by DAO.getDAO(DAO.XML), using the profile
 * TestProfile.init() lays out. The test reads and rewrites files under etc/webtop/data directly.
 * Boxes are reached through Utility helpers, which load the global box or create a user's box on
 * first use, and through the DAO's save, load and get calls. A save takes the kind ("filter" or
 * "view"), the folder ("users") and the user name. The reload goes through AutoAdminXMLRPCServer,
 * so it takes the same path an XML-RPC client's request would.
 */
package com.velvedex.wave.fvbuilder.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;
import com.velvedex.wave.fvbuilder.VisualEntry;
import com.velvedex.wave.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter and view store as start-up creates it (DAO.getDAO(1)): the shipped global box, a
 * user's own box made on first use, saves, and the reload the WAAPI "xmldao" handler runs.
 */
public class XMLDAOTest
{
    /**
     * Data folder inside the profile, set once before the tests run.
     */
    private static File _data;

    @BeforeClass
    public static void profile() throws Exception
    {
        _data = new File(TestProfile.init(), "etc/webtop/data");
    }

    private static String reloadThroughXmlRpc() throws Exception
    {
        // An XML-RPC call to xmldao.reloadFiltersAndViews with one empty-array parameter. The part
        // before the dot names the handler.
        String body = "<?xml version=\"1.0\"?><methodCall><methodName>xmldao.reloadFiltersAndViews</methodName>"
            + "<params><param><value><array><data></data></array></value></param></params></methodCall>";
        // execute returns the reply bytes, which are decoded as UTF-8 into the report text the
        // caller checks.
        return new String(AutoAdminXMLRPCServer.getInstance().execute(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))),
            StandardCharsets.UTF_8);
    }

    @Test
    public void userAndGlobalBoxesLoadSaveReload() throws Exception
    {
        DAO dao = DAO.getDAO(DAO.XML);

        // The shipped global box holds Critical: filter type 1 with the single condition Severity
        // = 5.
        FilterBox global = (FilterBox) Utility.loadDatabox("Global Filters", "fvuser", "filter");
        Filter critical = global.getFilter("Critical");
        assertEquals(1, critical.getFiltertype());
        assertArrayEquals(new String[] { "Severity", "=", "5" },
            new String[] { critical.getField()[0], critical.getComparator()[0], critical.getValue()[0] });
        View globalView = ((ViewBox) Utility.loadDatabox("Global Views", "fvuser", "view")).getView("Default");
        // Index 1, so the second column of the shipped Default view is Node, and its first sort
        // column is descending.
        assertEquals("Node", globalView.getVisualEntrys()[1].getFieldName());
        assertEquals("desc", globalView.getSortColumns()[0].getOrder());

        // a user without a folder gets an empty box, written to users/<name>/
        FilterBox mine = (FilterBox) Utility.getUserDataBox(dao, "fvuser", "filter");
        // A new user's box starts with no filters. The global Critical filter appears only through
        // getAllFilterNames.
        assertEquals(0, mine.getFilters().length);
        Filter node = mine.createFilter("Nodes");
        node.setOs("NCOMS");
        node.setDescription("Node \"a\"");
        // The arrays are parallel, so index i of each gives one condition: Node like 'a' and
        // Severity > 2, joined under "all". parseSql later gives "all" back as its first element.
        node.setSql(Utility.caculateSql("all", new String[] { "Node", "Severity" }, new String[] { "like", ">" }, new String[] { "'a'", "2" }));
        dao.save("filter", "users", "fvuser", "");

        ViewBox views = (ViewBox) Utility.getUserDataBox(dao, "fvuser", "view");
        View view = views.createView("Short");
        view.setOs("NCOMS");
        VisualEntry summary = view.createVisualEntry("Summary");
        // The ampersand has to survive the XML write and read. The reload asserts at the end check
        // it, along with the quotes in the description.
        summary.setFieldTitle("Text & more");
        view.createSortColumn("LastOccurrence").setOrder("asc");
        dao.save("view", "users", "fvuser", "");

        // The user's own names come first, then the global ones: "Nodes" before "Critical".
        assertEquals(Arrays.asList("Nodes", "Critical"), Arrays.asList(Utility.getAllFilterNames("fvuser")));
        assertEquals(Arrays.asList("Short", "Default"), Arrays.asList(Utility.getAllViewNames("fvuser")));

        // a change made outside the console is read on reload
        File filterFile = new File(_data, "users/fvuser/filter.xml");
        String text = new String(Files.readAllBytes(filterFile.toPath()), StandardCharsets.UTF_8);
        // Renames the filter in the file only. The box held in memory still calls it "Nodes" until
        // the reload.
        Files.write(filterFile.toPath(), text.replace("name=\"Nodes\"", "name=\"Hosts\"").getBytes(StandardCharsets.UTF_8));
        String report = reloadThroughXmlRpc();
        // The reload's report names each box it reread, here fvuser's filters.
        assertTrue(report, report.contains("updated 'fvuser' filters"));

        FilterBox reloaded = dao.getFilterBox("fvuser");
        // The reload builds a new box object, so a reference taken before the reload (mine) no
        // longer reflects the store.
        assertNotSame(mine, reloaded);
        // Only the user's own filter is in the user's box; the global Critical is not merged into
        // it.
        assertEquals(1, reloaded.getFilters().length);
        Filter hosts = reloaded.getFilter("Hosts");
        assertEquals("Node \"a\"", hosts.getDescription());
        assertEquals("all", Utility.parseSql(hosts.getSql()).get(0));
        assertArrayEquals(new String[] { "'a'", "2" }, hosts.getValue());
        View shortView = dao.getViewBox("fvuser").getView("Short");
        assertEquals("Text & more", shortView.getVisualEntrys()[0].getFieldTitle());
        assertEquals("asc", shortView.getSortColumns()[0].getOrder());
    }

    @Test
    public void filterWithoutDescriptionSaves() throws Exception
    {
        DAO dao = DAO.getDAO(DAO.XML);
        FilterBox box = (FilterBox) Utility.getUserDataBox(dao, "fvplain", "filter");
        Filter filter = box.createFilter("Plain");
        filter.setOs("NCOMS");
        filter.setMode("advanced");
        filter.setSql("Severity > 0");
        dao.save("filter", "users", "fvplain", "");

        // Removing the box from memory makes the load below read the saved file instead of
        // returning the cached box.
        dao.removeFilterBox(box);
        dao.load("filter", "users", "fvplain");
        Filter loaded = dao.getFilterBox("fvplain").getFilter("Plain");
        // A filter saved without a description loads with an empty string, not null.
        assertEquals("", loaded.getDescription());
        assertEquals("Severity > 0", loaded.getSql());
    }
}
