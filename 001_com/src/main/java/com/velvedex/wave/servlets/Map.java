package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.utility.BrowserProperties;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All files requested under the Map virtual directory (eg. ncobase/Map/filepath)
 * are passed though this servlet. It expects to be given a map definition file
 * name. The map definition is then parsed and returned.
 * <p>
 * If no map is specified or the user may not access the map then the browser is
 * redirected to an applicable error page.
 *
 * See CachedMapPage for information on cacheing. See class MapParseDataSource for
 * information on each of the ParseElement values that can be specified in map
 * definitions.
 *
 * @see CachedMapPage
 * @see MapParseDataSource
 */
public class Map extends NCOServlet
{
    /**
     * Taken once per servlet instance; both are singletons.
     */
    MapBox mapbox = MapBox.getInstance();
    BrowserProperties bp = BrowserProperties.getInstance();
    // single mutex for writing to and reading from the cache file(s)
    protected static Object _cacheFileMutex = null;
    protected static CachedMapPage _cachedMapPage = null;
    static
    {
	// The cache and its mutex are created together at class load, so every Map servlet instance
	// shares one cache guarded by one lock.
	_cacheFileMutex = new Object();
	_cachedMapPage = new CachedMapPage(_cacheFileMutex);
    }

    /**
     * called when the servlet config is initialised
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    /**
     * If the session is valid then the map specified in the url is parsed and
     * returned to the client.
     *
     * @param req specifies the request or URL coming from the client browser
     * @param res specifies the response to be sent back to the client browser
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	if( validateSession(req, res) == false )
		return;

	setNoCache(res);

	// use the default locale if none have been set by the user yet
	Locale locale = I18NLocale.getLocale(req);
	// Error pages are resolved from the "demo2" folder under file.base, translated for the request
	// locale.
	String demo_dir = WebtopProps.getInstance().getFileProperty("file.base") + "demo2/";
	NCWFileTranslator fileTranslator = NCWTranslatorFactory.getInstance().getFileTranslator(locale, demo_dir);
	String mapname = null;
	String uri = req.getRequestURI();
	String servname = req.getServletPath();
	// Strips the context path, the servlet path and the following slash. For "/ctx/Map/net.html"
	// with servlet path "/Map" this gives "net.html".
	mapname = uri.substring((req.getContextPath() + servname).length() +1);
	// Decoding happens after the split, so an encoded slash in the name is not treated as a path
	// separator.
	mapname = URLDecoder.decode(mapname, "UTF-8");
	
	// Public maps skip the user-name and access checks entirely.
	if(!mapbox.publicmap(mapname))
	{
		// Validates the user's session
		String username = getUserName(req, res);
		// getUserName handles the response for an invalid session, so this method only returns.
		if( username == null )  // invalid session, return
			return;

		if( mapname == null || mapname.length() < 1 )
		{
		    doRedirect(req, res, fileTranslator.getPathName("MapNotSpecified.html"));
		    return;
		}

		if( mapbox.accessible(username, mapname) != true )
		{
		    doRedirect(req, res, fileTranslator.getPathName("InaccessibleMap.html"));
		    return;
		}
	}

	// The content type is set only after every redirect branch, so a redirect never carries an
	// HTML body type.
	res.setContentType("text/html; charset=utf-8");


	try
	{
	    ParsedMapPage map = mapbox.getParsedMapPage(mapname);
	    PrintWriter out = res.getWriter();

	    // Parse map definition to return to the client
	    MapParseDataSource mapParseDataSource = new MapParseDataSource(req, map, mapname);
            // Output comes from the shared cache keyed by the parse data source and locale rather
            // than being parsed on every request.
            String pageContent = _cachedMapPage.getParsedOutput(mapParseDataSource, locale);
	    out.println (pageContent);
            out.close();
	}
	catch(NoSuchMapException nsme)
	{
	    // A missing map is logged and the client receives a not-found status.
	    Utility.debug(6, "No Such Map: " + nsme);
	    LogFile.println ("No Such Map");
	    if( !res.isCommitted() )
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
	catch (Exception e)
	{
	    Utility.debug(3, "Map Servlet error: " + e);
	    if( !res.isCommitted() )
		res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
    }

    /**
     * returns a short string indicating that this is the Map Servlet
     * @return String set to "Map Servlet"
     */
    public String getServletInfo()
    {
	return "Map Servlet";
    }
}
