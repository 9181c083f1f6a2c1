package com.velvedex.wave.servlets;

import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.acl.UserBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The static table: dates are shown in the user's time zone, and a table cut to maxrows says so.
 */
public class TableViewRendererTest
{
    @Test
    public void datesInUserTimeZoneAndReducedNotice() throws Exception
    {
        TestProfile.init();
        UserBox box = UserBox.getInstance();
        box.getUserNames();
        box.setUserProperty("desktop", "timezone", "Asia/Tokyo");

        List rows = new ArrayList();
        rows.add(new Object[] { Integer.valueOf(5), Integer.valueOf(0), "1000000000" });
        rows.add(new Object[] { Integer.valueOf(3), Integer.valueOf(1), "1000000060" });
        TableViewHandlerRequest request = new TableViewHandlerRequest("Network/Critical/maxrows=1", "desktop",
            "NCOMS", -1, -1, null);
        request.setViewFormat(new int[] { 12 }, new String[] { "center" }, new String[] { "center" });
        StringBuffer html = new StringBuffer();
        TableViewSummary summary = TableViewRenderer.renderTable(rows, new String[] { "Last Occurrence" },
            new String[] { "LastOccurrence" }, 1, true, html, request, "nosuch", Locale.UK);

        // 1000000000 s is 2001-09-09 01:46:40 UTC, 10:46:40 in Tokyo
        assertTrue(html.toString(), html.indexOf("09/09/01 10:46:40") != -1);
        assertTrue(html.toString(), html.indexOf("1000000060") == -1);
        assertTrue(html.toString(), html.indexOf("Showing 1 of the 2 events of Critical.") != -1);
        assertTrue(summary.getTotalRows() == 2 && summary.getEndPoint() == 0);
    }
}
