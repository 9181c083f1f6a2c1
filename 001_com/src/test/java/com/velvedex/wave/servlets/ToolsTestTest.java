package com.velvedex.wave.servlets;

import static com.velvedex.ncw.tools.ToolTestSupport.event;
import static com.velvedex.ncw.tools.ToolTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.wave.acl.TestProfile;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ToolsTest page past its session check: the form lists the data sources, and a submitted
 * statement runs on the given serials ({0}).
 */
public class ToolsTestTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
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

        servlet.printOutForm(output, null, null);
        servlet.doAck(new String[] {first, second}, output, TestProfile.session("toolstest"),
                "update alerts.status set Acknowledged=1 where Serial in ( {0} );", ToolTestSupport.DS);
        output.flush();

        assertTrue(page.toString(), page.toString().contains("value=\"NCOMS\""));
        assertTrue(page.toString(), page.toString().endsWith(first + "," + second + System.lineSeparator()));
        assertEquals(2, query("select Serial from alerts.status where Acknowledged = 1 and Serial in (" + first + ","
                + second + ");").size());
    }
}
