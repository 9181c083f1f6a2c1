/*
 * Tests the view store as it is read from the views folder of a test profile. The class setup
 * finds that folder once, and a helper writes view files into it. Each test then reads views
 * either through the shared ViewBox instance or through a new ViewTable. It checks the saved
 * results by reading the file again with a new View. Nothing here deletes the files the tests
 * write.
 */
package com.velvedex.wave.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system views as start-up creates them: the views folder read in its three file formats,
 * a view changed and saved, its SQL field list and order.
 */
public class ViewBoxTest
{
    /**
     * Set once in the class setup and static, so the write helper and every test use the same
     * folder.
     */
    private static File _viewsDir;

    @BeforeClass
    public static void profile() throws Exception
    {
        // The views folder is taken relative to the root that TestProfile.init returns.
        File root = TestProfile.init();
        _viewsDir = new File(root, "etc/webtop/views");
    }

    private static void write(String file, String text) throws Exception
    {
        // Files.write with no options creates the file or cuts it to zero length, so writing an
        // existing name replaces the view completely.
        Files.write(new File(_viewsDir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The shipped view (format 2) through ViewBox; formats 1 and 3 through its view table. */
    @Test
    public void loadThreeFormats() throws Exception
    {
        ViewBox box = ViewBox.getInstance();
        // Fields come back joined by commas with no spaces, in column order.
        assertEquals("Serial,Node,Tally,LastOccurrence,Summary", box.getFields("default"));
        // The leading space lets the ordering be added straight after a SELECT.
        assertEquals(" order by Severity desc,LastOccurrence desc", box.getOrdering("default"));

        // This is format 1: one function-style line each for view, column and order.
        write("classic.view", "view(name=\"classic\",acl=\"*\")\ncolumn(field=\"Node\",title=\"Host\")\n"
            + "column(field=\"Summary\",title=\"Text\")\norder(order=\"Node desc\")\n");
        // This is format 3: an XML document with columns and sorting elements.
        write("xmlview.view", "<?xml version=\"1.0\"?>\n<view viewName=\"xmlview\" acl=\"operators\"><columns>"
            + "<visualEntry fieldName=\"Serial\" fieldTitle=\"Serial\" dataJustify=\"left\" titleJustify=\"left\" columnWidth=\"10\" sequenceNumber=\"0\"/>"
            + "</columns><sorting><sortColumn fieldName=\"Serial\" sequenceNumber=\"0\" order=\"asc\"/></sorting></view>\n");
        ViewTable table = new ViewTable();
        assertEquals("classic", table.addView("classic.view", true));
        assertEquals("xmlview", table.addView("xmlview.view", true));
        assertEquals("Node,Summary", table.getView("classic").getFieldsSql());
        assertEquals(" order by Node desc", table.getView("classic").getOrderSql());
        assertEquals("operators", table.getView("xmlview").getAcl());
        assertEquals(" order by Serial asc", table.getView("xmlview").getOrderSql());
        // a view of the old format is written back in the current one
        List<String> rewritten = Files.readAllLines(new File(_viewsDir, "classic.view").toPath());
        // addView with this file rewrote it on disk, so its first line is now the current version
        // string.
        assertEquals(View.VERSION_STRING, rewritten.get(0));
        // A new View reading the rewritten file gets the same fields, so nothing was lost in the
        // rewrite.
        assertEquals("Node,Summary", new View("classic.view").getFieldsSql());
    }

    /** A title with a comma in a view of format 1 */
    @Test
    public void loadTitleWithComma() throws Exception
    {
        write("commas.view", "view(name=\"commas\",acl=\"*\")\ncolumn(field=\"Node\",title=\"Host, name\")\n"
            + "order(order=\"Node desc\")\n");
        ViewTable table = new ViewTable();
        assertEquals("commas", table.addView("commas.view", true));
        // The comma inside the quoted title does not split it into two titles.
        assertEquals("Host, name", table.getView("commas").getTitlesAsArray()[0]);
    }

    @Test
    public void modifyAndSave() throws Exception
    {
        ViewBox box = ViewBox.getInstance();
        // This is format 2: brace blocks holding function-style entries.
        box.createView("night", "view(viewName=\"night\",acl=\"*\"){columns{visualEntry(fieldName=\"Node\",fieldTitle=\"Node\","
            + "dataJustify=\"left\",titleJustify=\"left\",columnWidth=10,sequenceNumber=0)}"
            + "sorting{sortColumn(fieldName=\"Node\",sequenceNumber=0,order=\"asc\")}}");
        // Node now has sequenceNumber 1 and Summary has 0. The fields are therefore expected as
        // "Summary,Node", ordered by sequence number and not by the order written. The sort field
        // Severity is not one of the columns.
        box.modifyView("night", "view(viewName=\"night\",acl=\"operators\"){columns{visualEntry(fieldName=\"Node\",fieldTitle=\"Node\","
            + "dataJustify=\"left\",titleJustify=\"left\",columnWidth=10,sequenceNumber=1)visualEntry(fieldName=\"Summary\","
            + "fieldTitle=\"Text\",dataJustify=\"right\",titleJustify=\"left\",columnWidth=30,sequenceNumber=0)}"
            + "sorting{sortColumn(fieldName=\"Severity\",sequenceNumber=0,order=\"desc\")}}");
        assertEquals("Summary,Node", box.getFields("night"));
        assertEquals("operators", box.getACL("night"));

        // the saved file reads back the same
        View saved = new View("night.view");
        assertEquals("Summary,Node", saved.getFieldsSql());
        assertEquals(" order by Severity desc", saved.getOrderSql());
        // Titles follow the same sequence order, so index 0 is Summary's title "Text".
        assertEquals("Text", saved.getTitlesAsArray()[0]);
        // a title with a double quote reads back the same
        box.createView("quoted", "view(viewName=\"quoted\",acl=\"*\"){columns{visualEntry(fieldName=\"Node\",fieldTitle=\"Say \\\"hi\\\"\","
            + "dataJustify=\"left\",titleJustify=\"left\",columnWidth=10,sequenceNumber=0)}sorting{sortColumn(fieldName=\"Node\",sequenceNumber=0,order=\"asc\")}}");
        // The Java literal puts backslash-quote into the view text, and it reads back as a plain
        // double quote.
        assertEquals("Say \"hi\"", new View("quoted.view").getTitlesAsArray()[0]);

        // the order SQL follows a changed sort column
        box.setOrder("night", "Node", "asc");
        // setOrder replaces the sort, and getOrder returns only the field name, without the
        // direction.
        assertEquals(" order by Node asc", box.getOrdering("night"));
        assertEquals("Node", box.getOrder("night"));
    }
}
