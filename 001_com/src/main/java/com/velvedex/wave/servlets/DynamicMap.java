/*
 * Servlet that removes dynamic maps from the shared map box on request and reports how many were
 * removed. After the session check, the action parameter chooses between deleting the map named by
 * the mapname parameter, deleting all dynamic maps, or deleting nothing. The result is written as
 * one translated line of UTF-8 HTML.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.utility.BrowserProperties;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DynamicMap -  Servlet that enables administrative functions on the map pages,
 *    like removing dynamic maps from the mapbox
 */
public class DynamicMap extends com.velvedex.wave.servlets.NCOServlet
{
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  /* cached mapfile content */
  protected static Object      _cacheFileMutex    = null;
  protected static CachedMapPage _cachedMapPage     = null;

  MapBox mapbox = MapBox.getInstance();
  BrowserProperties bp      = BrowserProperties.getInstance();


  /**
   * The mutex is created first because the cached map page is constructed with it.
   */
  static
  {
    _cacheFileMutex = new Object();
    _cachedMapPage     = new CachedMapPage(_cacheFileMutex);
  }

  protected static String PARAMETERNAME_MAPNAME  = "mapname";
  protected static String PARAMETERNAME_ACTION   = "action";
  protected static String PARAMETERNAME_MAPBASEURL  = "mapbaseurl";


  protected static final String REMOVE_SUCESS  = "{0} map(s) removed.";
  protected static final String REMOVE_UNSUCESS  = "No map removed. Please check action parameter";

  /**
   * Initialize Servlet.
   */
  @Override
  public void init(ServletConfig conf) throws ServletException
  {
    super.init(conf);
  }

  /**
   * Process a GET request from the user's browser. Checks
   * user authentication with <code>validateSession</code>. 
   * @param   req  servlet request
   * @param   res  servlet response
   * @throws ServletException 
   * @throws IOException 
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    // When the session check fails the method stops here without writing anything itself.
    if(!validateSession(req, res))
    {
      return;
    }
    NCWTranslator t = _tranFactory.getTranslator(I18NLocale.getLocale(req), "dynamicmap");

    // The request encoding must be set before any parameter is read, or mapname would not be
    // decoded as UTF-8.
    req.setCharacterEncoding("UTF-8");
    // The content type is set before getWriter, so the writer encodes in its charset.
    res.setContentType("text/html; charset=utf-8");
    PrintWriter out = res.getWriter();

    setNoCache(res);

    String mapname;
    String action = "";
    
    // A missing mapname becomes an empty string, which is what deleteDynamicMap receives for a
    // remove without a name.
    if (req.getParameter(PARAMETERNAME_MAPNAME) != null)
    {
      mapname = req.getParameter(PARAMETERNAME_MAPNAME);
    }
    else
    {
      mapname = "";
    }

    if (req.getParameter(PARAMETERNAME_ACTION) != null)
    {
      action = req.getParameter(PARAMETERNAME_ACTION);
    }

    
    // The comparison ignores case, so REMOVE and Remove also delete; any other or missing action
    // falls through to the last branch.
    if (action.equalsIgnoreCase("remove"))
    {
      ParsedMapPage removedMap = mapbox.deleteDynamicMap(mapname);
      // A null result means no map with that name was removed, so the count reported is 0 instead
      // of 1.
      if (removedMap != null)
      {
      out.println(t.format("dynamicmap.mapremoved", REMOVE_SUCESS, new Object[] {"1"}));
      }
      else
      {
      out.println(t.format("dynamicmap.mapremoved", REMOVE_SUCESS, new Object[] {"0"}));
      }
      out.close();
    }
    else if (action.equalsIgnoreCase("removeall"))
    {
      ParsedMapPage [] removedMaps = mapbox.deleteAllDynamicMaps();
      // The count is the length of the returned array, passed as text; for three removed maps the
      // default text reads 3 map(s) removed.
      out.println(t.format("dynamicmap.mapremoved", REMOVE_SUCESS, new Object[] {
	"" + removedMaps.length + ""}));

      out.close();      
    }
    else
    {
      out.println(t.format("dynamicmap.nomapremoved", REMOVE_UNSUCESS, new Object[] {"0"}));
      out.close();
    }


  }

  

  /**
   * Return servlet information
   */
  public String getServletInfo()
  {
    return "DynamicMap Servlet";
  }
}
