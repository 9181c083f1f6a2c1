package com.velvedex.wave.servlets;

import com.velvedex.ncw.applet.utility.Embed;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Builds the markup that embeds the maplet (the map applet) in a page, as AELUtils does for the
 * event list. The maplet reads its map from MapPage and polls MapState; both are named by URL in
 * its parameters.
 */
public class MapViewHandler
{
    protected static final String _MAPLET_CLASS = "com.velvedex.wave.applets.maplet.Maplet.class";
    protected static final String _MAP_MISSING = "The map parameter is missing from the SmartPage command.";
    protected static final String _MAP_INACCESSIBLE = "The map {0} does not exist or you may not view it.";

    /**
     * Functions the maplet calls through LiveConnect: open a URL (an event list, a page) in a window.
     */
    protected static final String _EMBED_SCRIPT =
        "\n<script language=\"JavaScript\" type=\"text/javascript\">"
        + "\nfunction openURL(url, target) { window.open(url, target ? target : \"_blank\"); }"
        + "\n</script>\n";

    /**
     * Functions of a page that holds a maplet: the maplet reports its status line here.
     */
    protected static final String _MAPLET_SCRIPT =
        "\n<script language=\"JavaScript\" type=\"text/javascript\">"
        + "\nfunction mapletStatus(text) { window.status = text; }"
        + "\nfunction openURL(url, target) { window.open(url, target ? target : \"_blank\"); }"
        + "\n</script>\n";

    /**
     * The maplet for the map named in commandData (map=..., and optionally width, height,
     * soundurl, refreshrate and further applet parameters); type says who embeds it (maplet,
     * map, filterpage). Gives a message instead if the map is missing or not the user's to see.
     */
    public static String getMapView(String commandData, String username, HttpServletRequest req, String type)
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(req),
            "mapviewhandler");
        Hashtable params;
        try
        {
            // The command data is wrapped in parentheses to form one element. Data that cannot be
            // parsed leaves an empty table, which leads to the missing-map message.
            params = new ParsedElement("(" + commandData + ")").getAttribs();
        }
        catch (Exception e)
        {
            params = new Hashtable();
        }
        // Each known key is removed here, so only unknown keys are left to be copied as extra
        // applet parameters at the end.
        String mapName = (String) params.remove("map");
        if (mapName == null || mapName.length() == 0)
            return "<p>" + translator.str("mapview.map.missing", _MAP_MISSING) + "</p>";

        MapBox mapBox = MapBox.getInstance();
        HttpSession session = req.getSession(false);
        // A user map is visible only to a session holding an attribute of the map's name. Any
        // other map needs a user with access to it. No session, or no user, means the map is not
        // visible.
        boolean visible = mapBox.isUserMap(mapName)
            ? session != null && session.getAttribute(mapName) != null
            : username != null && mapBox.accessible(username, mapName);
        if (!visible)
            return "<p>" + translator.format("mapview.map.inaccessible", _MAP_INACCESSIBLE,
                new Object[] { escapeHtml(mapName) }) + "</p>";

        Map embed = getEmbedParameters(req, mapName, (String) params.remove("soundurl"),
            (String) params.remove("refreshrate"));
        String width = (String) params.remove("width");
        String height = (String) params.remove("height");
        // Sizes given in the command replace the 100% defaults set by getEmbedParameters.
        if (width != null)
            embed.put("width", width);
        if (height != null)
            embed.put("height", height);
        embed.put("Type", type);
        // Extra keys are added last, so any key sharing a name with a standard parameter, such as
        // code, overwrites it.
        for (Iterator i = params.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            embed.put(key, params.get(key));
        }
        return Embed.getEmbedStr(embed);
    }

    public static String getMapletJavaScript()
    {
        return _MAPLET_SCRIPT;
    }

    public static String getEmbedJavaScript()
    {
        return _EMBED_SCRIPT;
    }

    /**
     * The embed parameters of the map portlet's maplet; parameters holds mapName, soundUrl and
     * refreshRate.
     */
    public static Map getEmbedParametersForMapPortlet(HttpServletRequest req, Map parameters)
        throws NoSuchMapException
    {
        // The name is checked before any parameters are built; an unknown name throws with the
        // name itself as the message.
        if (!MapBox.getInstance().validMapName((String) parameters.get("mapName")))
            throw new NoSuchMapException((String) parameters.get("mapName"));
        Map embed = getEmbedParameters(req, (String) parameters.get("mapName"),
            (String) parameters.get("soundUrl"), (String) parameters.get("refreshRate"));
        embed.put("width", "100%");
        embed.put("height", "100%");
        embed.put("isPortlet", "true");
        embed.put("Type", "portlet");
        return embed;
    }

    /**
     * These are the parameters common to every maplet. width and height default to 100%, and
     * callers may override them afterwards.
     */
    protected static Map getEmbedParameters(HttpServletRequest req, String mapName, String soundUrl,
        String refreshRate)
    {
        String contextPath = req.getContextPath();
        Map embed = Embed.getStandardParams();
        embed.put("code", _MAPLET_CLASS);
        // The four jars are comma-separated, each under the context path; for example, the context
        // /app gives /app/classes/maplet.jar first.
        embed.put("archive", contextPath + "/classes/maplet.jar," + contextPath + "/classes/nova.jar,"
            + contextPath + "/classes/icu4j-3_6.jar," + contextPath + "/classes/version.jar");
        embed.put("codebase", contextPath + "/classes/");
        embed.put("java_codebase", contextPath + "/classes/");
        embed.put("context", contextPath);
        embed.put("name", "maplet");
        embed.put("mayscript", "true");
        embed.put("width", "100%");
        embed.put("height", "100%");
        embed.put("MapName", mapName);
        // The name is encoded once and used in both URLs, since in each it becomes a path segment.
        String encoded = encode(mapName);
        embed.put("MapPage", contextPath + "/MapPage/" + encoded);
        embed.put("MapState", contextPath + "/MapState/" + encoded);
        // Empty strings count as absent, so no SoundURL or RefreshRate parameter is sent for them.
        if (soundUrl != null && soundUrl.length() > 0)
            embed.put("SoundURL", soundUrl);
        if (refreshRate != null && refreshRate.length() > 0)
            embed.put("RefreshRate", refreshRate);
        Locale locale = I18NLocale.getLocale(req);
        // The locale is sent as three separate parts; no locale parameters are sent when there is
        // none.
        if (locale != null)
        {
            embed.put("Locale-language", locale.getLanguage());
            embed.put("Locale-country", locale.getCountry());
            embed.put("Locale-variant", locale.getVariant());
        }
        return embed;
    }

    private static String encode(String s)
    {
        try
        {
            // URLEncoder turns spaces into +, which stays a literal plus in a path, so each +
            // becomes %20. For example, "North Site" gives "North%20Site".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            Utility.printStackTrace(e);
            // Every Java platform supports UTF-8, so this path is not expected; if reached, the
            // raw name is used.
            return s;
        }
    }

    static String escapeHtml(String s)
    {
        return s == null ? "" : Utility.convertToEntities(s);
    }
}
