package com.velvedex.wave.utility;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells browsers apart by their User-Agent header, and whether they can host the applet.
 */
public class BrowserProperties
{
    public static final String JAVA_INCAPABLE = "JAVA_INCAPABLE";
    public static final String APPLET = "APPLET";

    /**
     * Stateless, so one shared instance serves all requests.
     */
    private static final BrowserProperties _instance = new BrowserProperties();

    // Basic types, tested in this order against the lower-cased User-Agent
    private static final String[][] BASIC_TYPES =
    {
        { "lynx", "TEXT" }, { "links", "TEXT" }, { "w3m", "TEXT" },
        { "msie", "IE" }, { "trident", "IE" },
        { "mozilla", "MOZILLA" }
    };

    // Detailed names, tested in this order; the version follows the token
    private static final String[] ADV_TOKENS =
    {
        "Edg/", "OPR/", "Opera/", "Chrome/", "Firefox/", "MSIE ", "Trident/", "Safari/", "Lynx/", "Java/"
    };

    private BrowserProperties()
    {
    }

    public static BrowserProperties getInstance()
    {
        return _instance;
    }

    public String getBasicBrowserType(HttpServletRequest req)
    {
        // A request without User-Agent gives "OTHER".
        String agent = req.getHeader("User-Agent");
        if (agent != null)
        {
            agent = agent.toLowerCase();
            // The first match wins. Text and IE tokens come before "mozilla" because most
            // User-Agent strings contain "Mozilla"; e.g. an IE 11 agent with "Trident/7.0" gives
            // IE.
            for (int i = 0; i < BASIC_TYPES.length; i++)
            {
                if (agent.indexOf(BASIC_TYPES[i][0]) != -1)
                {
                    return BASIC_TYPES[i][1];
                }
            }
        }
        return "OTHER";
    }

    /**
     * The browser name and version, e.g. "Firefox/115.0", for the log.
     */
    public String getAdvBrowserType(String userAgent)
    {
        if (userAgent == null)
        {
            return "unknown";
        }
        // The order matters: Edge and Opera agents also contain "Chrome/" and "Safari/", and
        // Chrome's contains "Safari/". E.g. "... Chrome/120.0 Safari/537.36 Edg/120.0" gives
        // "Edg/120.0".
        for (int i = 0; i < ADV_TOKENS.length; i++)
        {
            int at = userAgent.indexOf(ADV_TOKENS[i]);
            if (at != -1)
            {
                int end = at + ADV_TOKENS[i].length();
                // The version ends at a space, ';' or ')'. "MSIE 9.0;" gives "MSIE 9.0", and a
                // bare "MSIE ;" trims to "MSIE".
                while (end < userAgent.length() && " ;)".indexOf(userAgent.charAt(end)) == -1)
                {
                    end++;
                }
                return userAgent.substring(at, end).trim();
            }
        }
        // An agent matching no token is returned whole.
        return userAgent;
    }

    /**
     * JAVA_INCAPABLE for text-only browsers, APPLET for the rest.
     */
    public String getAppletType(String basicBrowserType)
    {
        // Everything not TEXT, "OTHER" included, counts as APPLET.
        return "TEXT".equals(basicBrowserType) ? JAVA_INCAPABLE : APPLET;
    }
}
