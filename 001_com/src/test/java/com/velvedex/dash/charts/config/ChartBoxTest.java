/*
 * Checks that the chart configuration singleton tracks a definitions directory on disk. title()
 * builds a request for one chart name and reads the title property of its loaded definition.
 * write() replaces a one-chart XML file and sets its modification time. TestProfile.init() must
 * run first, because its result is the root that the definitions directory is resolved under.
 */
package com.velvedex.dash.charts.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.ncw.portlet.PortletData;
import com.velvedex.wave.acl.TestProfile;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Test;

/**
 * Chart definitions in the charts.definitions.directory of a copy of the shipped profile: loaded
 * and listed at start-up, then a definition file added, changed and deleted.
 */
public class ChartBoxTest
{
    private static String title(String chart)
    {
        ChartConfigRequest request = new ChartConfigRequest();
        request.setChartName(chart);
        return (String) ChartBox.getInstance().getChartConfig(request).getDefinitionContents().getProperty("title", null);
    }

    private static void write(File file, String title, long time) throws Exception
    {
        FileWriter out = new FileWriter(file);
        out.write("<ncchart name=\"reloadtest\" title=\"" + title + "\"><query sql=\"select 1, 1;\"/></ncchart>");
        out.close();
        // The time is set by hand, a minute in the past and then 10 seconds later, so the two
        // versions of the file always have different modification times, however quickly they are
        // written.
        file.setLastModified(time);
    }

    @Test
    public void definitionsLoadedListedAndReloaded() throws Exception
    {
        File dir = new File(TestProfile.init(), "etc/webtop/charts/definitions");
        assertEquals("Events by location", title("BAR_3Deventsbylocation"));
        assertTrue(PortletData.getPortletObject().getBindings("Charts", Locale.ENGLISH).contains("BAR_3Deventsbylocation"));

        File file = new File(dir, "reloadtest.xml");
        long time = System.currentTimeMillis() - 60000;
        write(file, "first", time);
        assertEquals("first", title("reloadtest"));
        write(file, "second", time + 10000);
        assertEquals("second", title("reloadtest"));
        // Deleting the file must also drop the chart: afterwards the name resolves to a
        // configuration with no definition contents, not to the last version loaded.
        file.delete();
        ChartConfigRequest request = new ChartConfigRequest();
        request.setChartName("reloadtest");
        assertNull(ChartBox.getInstance().getChartConfig(request).getDefinitionContents());
    }
}
