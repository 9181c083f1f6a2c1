/*
 * Checks two AppletUtils features. The first is how parseURLString resolves the "$(SERVER)" marker
 * against an anonymous Applet, whose page and class URLs are fixed and which has no parameters.
 * The second is that CustomDateFormat.applyPattern falls back to the short date-time pattern when
 * it is given a pattern it cannot use.
 */
package com.velvedex.wave.applets.ael.common;

import static org.junit.Assert.assertEquals;

import java.applet.Applet;
import java.net.URL;
import java.util.Locale;
import org.junit.Test;

/**
 * The "$(SERVER)" marker of tool and page URLs resolved against the applet's page, and the
 * user's time format.
 */
public class AppletUtilsTest
{
    @Test
    public void serverMarkerResolvedWhereverItStands() throws Exception
    {
        // an Applet can be made without a display once AWT is told it is not headless
        System.setProperty("java.awt.headless", "false");
        // Fixed URLs make the result the same on any machine. A null from getParameter means no
        // applet parameter takes part in the resolution.
        Applet applet = new Applet()
        {
            public URL getDocumentBase()
            {
                try
                {
                    return new URL("http://host:8080/ctx/AELView/");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }

            public URL getCodeBase()
            {
                try
                {
                    return new URL("http://host:8080/ctx/classes/");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }

            public String getParameter(String name)
            {
                return null;
            }
        };
        assertEquals("http://host:8080/ctx/public/cgi_post_exec.jsp",
                     AppletUtils.parseURLString("$(SERVER)public/cgi_post_exec.jsp", applet));
        // The leading space is skipped and the marker is matched whatever its case.
        assertEquals("http://host:8080/ctx/cgi-bin/x.cgi",
                     AppletUtils.parseURLString(" $(server)cgi-bin/x.cgi", applet));
    }

    @Test
    public void invalidTimeFormatFallsBackToShortStyle()
    {
        CustomDateFormat shortStyle = new CustomDateFormat("dd/MM/yy H:mm:ss", Locale.UK);
        shortStyle.applyPattern(CustomDateFormat.SHORT_DATETIME_PATTERN);
        CustomDateFormat format = new CustomDateFormat("dd/MM/yy H:mm:ss", Locale.UK);
        // q is not a pattern letter of java.text.SimpleDateFormat, so this pattern is invalid. The
        // expected result is the pattern that a format given SHORT_DATETIME_PATTERN reports.
        format.applyPattern("dd/MM/yy q");
        assertEquals(shortStyle.toPattern(), format.toPattern());
    }
}
