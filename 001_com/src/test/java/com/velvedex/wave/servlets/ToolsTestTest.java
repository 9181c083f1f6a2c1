/*
 * Tests the ToolsTest servlet in two ways: directly through a PrintWriter, and over HTTP for a
 * user who is not an admin. The class setup starts the web app once and initialises the event
 * store. Each test inserts its own events through event, which returns their serials, and
 * afterwards counts the acknowledged rows in alerts.status.
 */
package com.velvedex.wave.servlets;

import static com.velvedex.ncw.tools.ToolTestSupport.event;
import static com.velvedex.ncw.tools.ToolTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.servlets.WebApp.Browser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ToolsTest page past its session and admin checks: the form lists the data sources, and a
 * submitted statement runs on the given serials ({0}).
 */
public class ToolsTestTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        WebApp.start();
        ToolTestSupport.init();
    }

    @Test
    public void formAndUpdateOnSerials() throws Exception
    {
        String first = event("toolstest-1", "t1", 65534);
        String second = event("toolstest-2", "t2", 65534);
        StringWriter page = new StringWriter();
        PrintWriter output = new PrintWriter(page);
        ToolsTest servlet = new ToolsTest();

        // With null arguments the form still lists the data sources, and NCOMS must be among them.
        servlet.printOutForm(output, null, null);
        // The {0} placeholder receives the serials joined by commas; the statement then
        // acknowledges both events on the data source.
        servlet.doAck(new String[] {first, second}, output, TestProfile.session("toolstest"),
                "update alerts.status set Acknowledged=1 where Serial in ( {0} );", ToolTestSupport.DS);
        output.flush();

        assertTrue(page.toString(), page.toString().contains("value=\"NCOMS\""));
        // The output ends with the comma-joined serial list and the platform line separator.
        assertTrue(page.toString(), page.toString().endsWith(first + "," + second + System.lineSeparator()));
        assertEquals(2, query("select Serial from alerts.status where Acknowledged = 1 and Serial in (" + first + ","
                + second + ");").size());
    }

    /** A user who is not an admin gets no statement run, as on the SQL bench */
    @Test
    public void notAdminRunsNothing() throws Exception
    {
        String serial = event("toolstest-3", "t3", 65534);
        // The same statement is sent as a GET by desktop; the page text is not read, and only the
        // unchanged Acknowledged value is checked.
        new Browser("desktop", "desktop").get("/ToolsTest/?datasource=NCOMS&serial=" + serial + "&sql="
                + URLEncoder.encode("update alerts.status set Acknowledged=1 where Serial in ( {0} );", "UTF-8"));
        assertEquals(0, query("select Serial from alerts.status where Acknowledged = 1 and Serial = " + serial + ";").size());
    }
}
