/*
 * Starts the web application once, replaces the Router events in alerts.status with three known
 * rows, and requests the event list page through a Browser created with desktop, desktop. The rows
 * are lw1 (node rb, severity 5), lw2 (rc, severity 3) and lw3 (ra, severity 3, acknowledged).
 * Sorting by Node ascending therefore gives ra, rb, rc, and pagesize=2 splits them into two pages.
 * nodes() pulls the Node cell out of each event row. Each test opens a fresh Browser and visits
 * /Timedout before asking for the page.
 */
package com.velvedex.ncw.beans.lwsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.wave.servlets.WebApp;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The light-weight event list page (/lwsel/lwsel.jsp) over HTTP: paging, sorting, the quick
 * filter, the row colours and the severity summary over the events of the entity Routers
 * (AlertGroup = 'Router').
 */
public class LwselPageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebApp.start();
        // Deleting before inserting removes Router events left over from an earlier run, so the
        // counts below are exactly 3.
        update("delete from alerts.status where AlertGroup = 'Router';");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity, Summary) values ('lw1', 'Router', 'rb', 5, 'down');");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity, Summary) values ('lw2', 'Router', 'rc', 3, 'slow');");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity, Acknowledged, Summary) values ('lw3', 'Router', 'ra', 3, 1, 'up');");
    }

    @AfterClass
    public static void clean() throws Exception
    {
        update("delete from alerts.status where AlertGroup = 'Router';");
    }

    private static void update(String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        assertEquals(sql, 0, NCWDataSourceFactory.getInstance().getDataSource("NCOMS").doUpdate(request).getStatus());
    }

    /** The Node column of the page's event rows, in order. */
    private static List<String> nodes(String body)
    {
        List<String> nodes = new ArrayList<String>();
        // The row class must be sev, a digit, then a or u, which matches only event rows. The
        // first cell must be digits, and group 1 captures the second cell up to the next tag.
        Matcher m = Pattern.compile("<tr class=\"sev\\d[au]\">\\s*<td>\\d+</td><td>([^<]*)</td>").matcher(body);
        while (m.find())
            nodes.add(m.group(1));
        return nodes;
    }

    @Test
    public void pagingSortingAndQuickFilter() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop");
        desktop.get("/Timedout");
        String page = "/lwsel/lwsel.jsp?entityname=Routers&pagesize=2";

        String body = desktop.get(page + "&sortcolumnfield=Node&sortcolumndir=asc").body;
        assertTrue(body, body.contains("Events 1 to 2 of 3"));
        // start=3 is the 1-based position of the first event on the next page: with 2 per page,
        // page two begins at event 3. The link keeps the sort parameters and writes & as &amp;.
        assertTrue(body, body.contains("id=\"next\" href=\"/lwsel/lwsel.jsp?entityname=Routers&amp;pagesize=2&amp;sortcolumnfield=Node&amp;sortcolumndir=asc&amp;start=3\""));
        assertFalse(body, body.contains("id=\"previous\""));
        // the whole entity's events sorted, then paged
        assertEquals(List.of("ra", "rb"), nodes(body));
        assertEquals(List.of("rc"), nodes(desktop.get(page + "&sortcolumnfield=Node&sortcolumndir=asc&start=3").body));
        assertEquals(List.of("rc", "rb"), nodes(desktop.get(page + "&sortcolumnfield=Node&sortcolumndir=desc").body));

        // Without sorting, page two still holds a single event, and a previous link appears once
        // start is past the first page.
        body = desktop.get(page + "&start=3").body;
        assertTrue(body, body.contains("Events 3 to 3 of 3"));
        assertTrue(body, body.contains("id=\"previous\""));
        assertEquals(List.of("ra"), nodes(body));

        // the quick filter keeps the page's matching events
        body = desktop.get("/lwsel/lwsel.jsp?entityname=Routers&quickfilterfield=Node&quickfilterop=%21%3D&quickfiltervalue=rc").body;
        assertEquals(List.of("rb", "ra"), nodes(body));
    }

    @Test
    public void rowColoursAndSeveritySummary() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop");
        desktop.get("/Timedout");
        String body = desktop.get("/lwsel/lwsel.jsp?entityname=Routers&sortcolumnfield=Node&sortcolumndir=asc").body;
        // each row in the colour of its severity, acknowledged (a) or not (u)
        assertTrue(body, body.matches("(?s).*<tr class=\"sev3a\">\\s*<td>\\d+</td><td>ra</td>.*"
            + "<tr class=\"sev5u\">\\s*<td>\\d+</td><td>rb</td>.*<tr class=\"sev3u\">\\s*<td>\\d+</td><td>rc</td>.*"));
        // the events on the page / of the entity per severity
        assertTrue(body, body.contains("id=\"severity5\">1/1<") && body.contains("id=\"severity3\">2/2<")
            && body.contains("id=\"severity0\">0/0<"));
    }

    @Test
    public void unknownEntityShowsNoRows() throws Exception
    {
        Browser desktop = new Browser("desktop", "desktop");
        desktop.get("/Timedout");
        desktop.get("/lwsel/lwsel.jsp?entityname=NoSuchEntity");
        // An unknown entity still gets status 200 and an empty list, not an error page.
        assertEquals(desktop.body, 200, desktop.status);
        assertTrue(desktop.body, desktop.body.contains("Events 0 to 0 of 0") && !desktop.body.contains("<tr class=\"sev"));
    }
}
