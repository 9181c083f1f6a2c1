/*
 * Serves a page of monitor boxes, one for each of a user's filters. doGet checks the session,
 * gathers the non-empty request parameters under lower-case keys, and passes them to
 * getUserFilterMap, which checks the user's role and loads the user's filters. It then goes to
 * writeAllUserFilters or writeFilters, depending on whether a filter list was given. writeFilters
 * registers one transient entity per filter name and calls createMap. createMap lays the entities
 * out in a grid, taking each option from the user's stored properties unless a request parameter
 * overrides it. The resulting map page is stored in the HTTP session under a name built from the
 * user, the session id and the parameters, and the page markup refers to it by that name.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.entity.EntityFiltered;
import com.velvedex.wave.entity.TransientEntityFactory;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Generates a maplet containing the user's filters as monitor boxes.
 *
 * Request parameters (all optional):
 * filters   - comma separated filter names; all of the user's filters when absent.
 * datasource - name of the datasource the filters belong to.
 * numcols, size, font, type, monitorwidth, monitorheight, bgcolor, bgimage,
 * action, target, url, soundurl, show total, show highest, show lowest,
 * show metric, show lowest color, show highest severity as border.
 */
public class FilterPage
    extends NCOServlet
{
  /**
   * Servlet information text, set on each request.
   */
  private String FilterPageInfo    = "";

  /**
   * Handles HTTP GET requests.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    // Stops without writing any output of its own when validateSession rejects the request.
    if(!validateSession(req, resp)) return;
    NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "filterpage");
    // FilterPageInfo is an instance field shared by every request this servlet instance serves, so
    // each request overwrites it with text in its own locale, and getServletInfo reports the
    // locale of the latest request.
    FilterPageInfo = translator.str("doget.filterpageinfo", "Filter Page servlet - Generates a Maplet containing user filters as Monitor boxes..");
    // The Servlet API applies the request encoding only if it is set before any parameter is read,
    // so it must stay ahead of the parameter loop below.
    req.setCharacterEncoding("UTF-8");
    setNoCache(resp);
    String userName = getUserName(req, resp);
    Hashtable params = new Hashtable();
    // Keys are lower-cased, so "NumCols" and "numcols" share one entry and the one enumerated
    // later wins. Only the first value of a repeated parameter is kept, and empty values are
    // dropped, so an empty parameter behaves like a missing one and createMap falls back to its
    // defaults.
    for(Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
      String param = (String)e.nextElement();
      String val = req.getParameter(param);
      if(val != null && !"".equals(val)) {
        params.put(param.toLowerCase(), val);
      }
    }
    resp.setContentType("text/html; charset=utf-8");
    PrintWriter out = resp.getWriter();
    // Any exception from building the map, such as a failure to load the user's filters, replaces
    // the whole page with the translated "no filter map" text; the stack trace is printed only in
    // debug mode.
    try {
      String response = getUserFilterMap(req, userName, params);
      out.println(response);
    } catch(Exception e) {
      if(Utility.debug()) Utility.printStackTrace(e);
      out.println(translator.str("doget.nofiltermap", "No Filter Map available."));
    }
    out.close();
  }

  /**
   * Builds the filter map page for the user, using the filters named in
   * params or, when none are given, all of the user's filters.
   */
  public static String getUserFilterMap(HttpServletRequest req, String userName, Hashtable params)
      throws Exception
  {
    NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(req), "filterpage");
    // A user without the role gets back a translated message, formatted with the context path, as
    // the page body instead of an exception.
    if(!validateUser(req)) return translator.format("applet.message.unauthorised", InserterConstants._APPLET_UNAUTHORISED_STRING, new String[]{req.getContextPath()});
    HttpSession session = req.getSession();
    FilterBox filterBox = null;
    try {
      filterBox = getFilterBox(userName);
    } catch(Exception e) {
      // The original cause is dropped; only a translated message naming the user is thrown, which
      // doGet turns into its fallback text.
      throw new Exception(translator.format("doget.unabletoloadfilters", "Unable to load filters for {0}", new Object[]{userName}));
    }
    String filters = null;
    if(params != null) {
      filters = (String)params.get("filters");
    }
    // An absent or empty "filters" value selects all of the user's filters. doGet already removes
    // empty values, but other callers may still pass "".
    if(filters == null || "".equals(filters)) {
      return writeAllUserFilters(req, session, filterBox, userName, params);
    } else {
      return writeFilters(req, session, filterBox, filters, userName, params);
    }
  }

  /**
   * Generates list of all filters matching supplied user name.
   */
  protected static String writeAllUserFilters(HttpServletRequest req, HttpSession session,
      FilterBox filterBox, String userName, Hashtable params) throws IOException, ServletException
  {
    // Joins the filter names with a trailing comma, so filters A and B give "A,B,". The tokenizer
    // in writeFilters yields no empty token for the trailing comma. The locale is set before
    // getFilters is called.
    String userFilters = "";
    filterBox.setLocale(I18NLocale.getLocale(req));
    Filter[] filters = filterBox.getFilters();
    for(int i = 0; i < filters.length; i++) {
      userFilters += filters[i].getFiltername() + ",";
    }
    return writeFilters(req, session, filterBox, userFilters, userName, params);
  }

  /**
   * Gets the default view for specified user, falling back to the global one.
   */
  protected static View getUserDefaultView(String userName)
  {
    // The user's own default view is tried first, then the view of the user "global", and null is
    // returned only when both lookups throw. A null returned by the first lookup without an
    // exception is returned as it is, with no fallback.
    try {
      View view = TransientEntityFactory.getUserDefaultView(userName);
      return view;
    } catch(Exception ex) {
    }
    try {
      View view = TransientEntityFactory.getUserDefaultView("global");
      return view;
    } catch(Exception ex) {
      return (null);
    }
  }

  /**
   * Generate a maplet of all transient entities listed in String filters.
   */
  protected static String writeFilters(HttpServletRequest req, HttpSession session,
      FilterBox filterBox, String filters, String userName, Hashtable params)
      throws IOException, ServletException
  {
    NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(I18NLocale.getLocale(req),"filterpage");
    StringBuffer outputBuffer = new StringBuffer();
    // StringTokenizer treats runs of commas as a single delimiter, so "A,,B" yields only A and B.
    StringTokenizer st = new StringTokenizer(filters, ",");
    String viewName = "";
    try {
      View view = getUserDefaultView(userName);
      // With no default view, viewName stays "" and every entity is registered with an empty view
      // name.
      if (null != view) viewName = view.getViewName();
    } catch (Exception e){
      throw new ServletException("FilterPage.writeFilters() unable to load default view for " + userName);
    }
    Vector entities = new Vector();
    // dataSource is null when the request gave none, and it is passed to the registration as null.
    String dataSource = (String) params.get("datasource");
    while(st.hasMoreTokens()) {
      String filterName = st.nextToken();
      if(filterName == null || "".equals(filterName)) continue;
      try {
        // A filter that fails to register is skipped, so the map holds only the filters that
        // succeeded. The order of the vector follows the filter list and decides each box's grid
        // position.
        entities.add(TransientEntityFactory.registerUserTransientEntity(filterName, viewName, session, dataSource));
      } catch(Exception e) {
        if(Utility.debug()) Utility.printStackTrace(e);
      }
    }
    try {
      // Example: user "bob", session "S1" and params {numcols=3} give
      // "__USER_FILTER_MAP_bob_S1-numcols=3" before URL encoding. Because the parameters are part
      // of the name, maps requested with different options are stored under separate session
      // attributes in the same session.
      String mapName = "__USER_FILTER_MAP_" + userName + "_" + session.getId();
      if (params != null) {
        for(Enumeration e = params.keys(); e.hasMoreElements(); ) {
          String key = (String)e.nextElement();
          mapName += "-";
          mapName += key;
          mapName += "=";
          mapName += params.get(key);
        }
      }
      mapName = URLEncoder.encode(mapName, "UTF-8");
      ParsedMapPage mapPage = createMap(params, mapName, userName, entities, translator);
      // The session attribute key is the encoded map name, and commandData below names the same
      // key.
      session.setAttribute(mapName, mapPage);
      // Produces, for example, map="NAME" or map="NAME",soundurl=VALUE; the sound URL is appended
      // without quotes.
      String commandData = "map=\"" +  mapName + "\"";
      if(params != null) {
        String soundURL = (String)params.get("soundurl");
        if (null != soundURL) commandData += "," + "soundurl=" + soundURL;
      }
      outputBuffer.append(MapViewHandler.getEmbedJavaScript());
      outputBuffer.append(MapViewHandler.getMapView(commandData, userName,
          req, "filterpage"));
    } catch(Exception e) {
      // On failure the stack trace is always printed, and the method returns whatever the buffer
      // holds, which may be an empty string.
      Utility.printStackTrace(e);
    }
    return outputBuffer.toString();
  }

  /**
   * Create a maplet from specified parameters and Vector of transient entities.
   */
  public static ParsedMapPage createMap(java.util.Map params, String mapName,
      String userName, Vector entities, NCWTranslator translator)
      throws Exception
  {
    UserBox userBox = UserBox.getInstance();
    // The default box is 130 by 40 before the optional text lines and the histogram add height.
    int x = 0, y = 0, elementWidth = 130, elementHeight = 40;
    String action = "Active Event List (AEL)";
    String url = "";
    String target = "_blank";
    String bgImage = "";
    String bgColor = translator.str("white", "white");

    // defaults
    int numCols = FilterPage.getIntegerProperty(userName, "ael_user_properties_monitor_num_cols", 5);
    // Each option below starts from the user's stored property and is replaced only when the
    // parameter is present. A value that fails to parse is ignored, and the stored property is
    // kept.
    if(params.get("numcols") != null) {
      try {
        numCols = Integer.parseInt((String)params.get("numcols"));
      } catch(Exception e) {
      }
    }

    int monitor_font_size = FilterPage.getIntegerProperty(userName, "ael_user_properties_monitor_font_size", 12);
    if(params.get("size") != null) {
      try {
        monitor_font_size = Integer.parseInt((String)params.get("size"));
      } catch(Exception e) {
      }
    }
    String monitor_font_name = FilterPage.getStringProperty(userName, "ael_user_properties_monitor_font_name", "Dialog");
    if(params.get("font") != null) {
      try {
        monitor_font_name = (params.get("font")).toString();
      } catch(Exception e) {
      }
    }
    boolean monitor_show_number = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_number");
    // Boolean.valueOf gives true only for "true" in any case; any other text, such as "yes", gives
    // false rather than the stored property.
    if(params.get("show total") != null) {
      try {
        monitor_show_number = Boolean.valueOf((String)params.get("show total")
            ).booleanValue();
      } catch(Exception e) {
      }
    }
    boolean monitor_show_highest = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_highest");
     if(params.get("show highest") != null) {
       try {
        monitor_show_highest = Boolean.valueOf((String)params.get("show highest")
            ).booleanValue();
      } catch(Exception e) {
      }
    }
    boolean monitor_show_lowest = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_lowest");
    if(params.get("show lowest") != null) {
      try {
        monitor_show_lowest = Boolean.valueOf((String)params.get("show lowest")
            ).booleanValue();
      } catch(Exception e) {
      }
    }
    boolean monitor_show_metric = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_metric");
     if(params.get("show metric") != null) {
       try {
        monitor_show_metric = Boolean.valueOf((String)params.get("show metric")
            ).booleanValue();
      } catch(Exception e) {
      }
    }

    boolean monitor_show_highest_as_border = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_highest_color");
    if(params.get("show highest severity as border") != null) {
      try {
        monitor_show_highest_as_border = Boolean.valueOf((String)params.get("show highest severity as border")).booleanValue();
      } catch(Exception e) {
      }
    }
    boolean monitor_show_lowest_color = FilterPage.getBooleanProperty(userName, "ael_user_properties_monitor_show_lowest_color");
    if(params.get("show lowest color") != null) {
      try {
        monitor_show_lowest_color = Boolean.valueOf((String)params.get("show lowest color")
            ).booleanValue();
      } catch(Exception e) {
      }
    }
    String monitor_distribution_meter = userBox.getUserProperty(userName, "ael_user_properties_monitor_distribution_meter");
    if(params.get("type") != null) {
      try {
        monitor_distribution_meter = (String)params.get("type");
      } catch(Exception e) {
        // Un-important
      }
    }
    // A monitorwidth or monitorheight that is missing, unparsable or 0 falls back to 130 or 40. A
    // missing value makes parseInt throw, which is caught. Negative values are kept as given.
    if(params != null) {
      try {
        elementWidth = Integer.parseInt((String)params.get("monitorwidth"));
      } catch(Exception e) {
        elementWidth = 130;
      }
      if(elementWidth == 0) elementWidth = 130;
      try {
        elementHeight = Integer.parseInt((String)params.get("monitorheight"));
      } catch(Exception e) {
        elementHeight = 40;
      }
      if(elementHeight == 0) elementHeight = 40;
      // The background colour is passed through the translator with itself as the default, so a
      // name with no translation stays as given.
      bgColor = (String)params.get("bgcolor");
      if(bgColor == null) {
        bgColor = translator.str("white", "white");
      } else {
        bgColor = translator.str(bgColor, bgColor);
      }
      bgImage = (String)params.get("bgimage");
      if(bgImage == null) bgImage = "";
      action = (String)params.get("action");
      if(action == null || "".equals(action)) action = "Active Event List (AEL)";
      target = (String)params.get("target");
      if(target == null || "".equals(target)) target = "_blank";
      url = (String)params.get("url");
    }
    // Each enabled text line adds twice the font size. Example: base 40, font 12, total and
    // highest shown gives 40+24+24=88, and a histogram meter adds 40 more for 128.
    if(monitor_show_number) elementHeight += (2 * monitor_font_size);
    if(monitor_show_highest) elementHeight += (2 * monitor_font_size);
    if(monitor_show_lowest) elementHeight += (2 * monitor_font_size);
    if(monitor_show_metric) elementHeight += (2 * monitor_font_size);
    if("histogram".equals(monitor_distribution_meter)) elementHeight += 40;
    // Columns are clamped to the number of entities. With 3 columns of 130 and 10-pixel gaps, the
    // width is 3*130+2*10=410. A numcols of 0 with any entities makes the division below throw
    // ArithmeticException, which writeFilters catches.
    if(entities.size() < numCols) numCols = entities.size();
    int width = (numCols * elementWidth) + (10 * (numCols - 1));
    int height = elementHeight;
    // The row count is the entity count divided by the columns, rounded up, with 10 pixels between
    // rows. Example: 7 entities, 3 columns, box height 88 gives 3 rows and 264+20=284. When every
    // entity fits in one row, the height stays one box high.
    if(entities.size() > numCols) {
      int q = entities.size() / numCols;
      int r = entities.size() % numCols;
      int numRows = q;
      numRows = (r == 0) ? numRows : (numRows + 1);
      height = elementHeight * numRows;
      if(numRows > 1) height += (numRows - 1) * 10;
    }
    ParsedMapPage mapPage = new ParsedMapPage(mapName, numCols, bgImage, bgColor, width, height, "*");
    mapPage.setTransient(true);
    StringBuffer mapText = new StringBuffer(255);
    for (int i = 0, count = 0; i < entities.size(); i++) {
      EntityFiltered entityFiltered = (EntityFiltered)entities.get(i);
      String entityName = entityFiltered.getName();
      String view = entityFiltered.getView();
      String filter = entityFiltered.getFilterName();
      String entityDataSource = entityFiltered.getDefaultDataSource();
      String actualAction = action;
      // The AEL action is turned into "Open URL" pointing at the AEL view for this entity's
      // filter, view and datasource. url is rebuilt on every iteration because the test depends
      // only on action.
      if("Active Event List (AEL)".equals(action) || "ael".equals(action)) {
        actualAction = "Open URL";
        url = "$(SERVER)/AELView/?filtername=" + URLEncoder.encode(filter, "UTF-8") + "&viewname=" + 
            URLEncoder.encode(view, "UTF-8") + "&datasource=" + URLEncoder.encode(entityDataSource, "UTF-8");
      }
      String actualURL = url;
      // A URL given by the caller may contain @FILTERNAME, @VIEWNAME and @DATASOURCE, which are
      // replaced with this entity's URL-encoded values. The AEL URL built above holds no
      // placeholders.
      if(actualURL != null) {
        actualURL = Utility.replaceString(url, "@FILTERNAME", URLEncoder.encode(filter, "UTF-8"));
        actualURL = Utility.replaceString(actualURL, "@VIEWNAME", URLEncoder.encode(view, "UTF-8"));
        actualURL = Utility.replaceString(actualURL, "@DATASOURCE", URLEncoder.encode(entityDataSource, "UTF-8"));
      }
      // Each entity becomes one monitor(...) line, with its flags written as "true" or "false";
      // the lines are separated by newlines.
      mapText.append("monitor(name=\"")
          .append(filter)
          .append("\",label=\"")
          .append(entityFiltered.getDisplayName(entityDataSource))
          .append("\"")
          .append(",datasource=\"")
          .append(entityDataSource)
          .append("\",x=")
          .append(x)
          .append(",y=")
          .append(y)
          .append(",w=")
          .append(elementWidth)
          .append(",h=")
          .append(elementHeight)
          .append(",entity=\"")
          .append(entityName)
          .append("\",action=\"")
          .append(actualAction)
          .append("\",target=\"")
          .append(target)
          .append("\",legend=\"Label\",show entity name=\"true\",show total=\"")
          .append(monitor_show_number)
          .append("\",show metric=\"")
          .append(monitor_show_metric)
          .append("\"")
          .append(",show lowest=\"")
          .append(monitor_show_lowest)
          .append("\"")
          .append(",size=\"")
          .append(monitor_font_size)
          .append("\",font=\"")
          .append(monitor_font_name)
          .append("\",show highest=\"")
          .append(monitor_show_highest)
          .append("\",url=\"")
          .append(actualURL)
          .append("\"")
          .append(",show lowest color=\"")
          .append(monitor_show_lowest_color)
          .append("\"")
          .append(",type=\"")
          .append(monitor_distribution_meter)
          .append("\",show highest severity as border=\"")
          .append(monitor_show_highest_as_border)
          .append("\")");
      mapText.append("\n");
      // Boxes fill a row left to right, 10 pixels apart, and wrap when count reaches numCols.
      // Example: 3 columns of width 130 place x at 0, 140 and 280, and the fourth box starts at x
      // 0 on the next row, elementHeight+10 lower.
      if(++count == numCols) {
        x = 0;
        y += elementHeight + 10;
        count = 0;
      } else {
        x += elementWidth + 10;
      }
    }
    mapPage.setMapData(mapText.toString());
    return mapPage;
  }

  protected static boolean getBooleanProperty(String userName, String property)
  {
    UserBox userBox = UserBox.getInstance();
    // true is returned only when reading the property throws. A property that comes back null
    // parses as false through Boolean.valueOf.
    boolean value = true;
    try {
      String str = userBox.getUserProperty(userName, property);
      value = Boolean.valueOf(str).booleanValue();
    } catch(Exception e) {
      if(Utility.debug()) {
        Utility.printStackTrace(e);
        Utility.debug(1, MessageFormat.format("FilterPage.getBooleanProperty() caugbt exception getting property {0} for user {1}", new Object[]{property, userName}));
      }
    }
    return value;
  }

  /**
   * A null or non-numeric property makes parseInt throw, so defaultVal is returned.
   */
  protected static int getIntegerProperty(String userName, String property, int defaultVal)
  {
    UserBox userBox = UserBox.getInstance();
    int value = defaultVal;
    try {
      String str = userBox.getUserProperty(userName, property);
      value = Integer.parseInt(str);
    } catch(Exception e) {
      if(Utility.debug()) {
        Utility.printStackTrace(e);
        Utility.debug(1, MessageFormat.format("FilterPage.getIntegerProperty() caugbt exception getting property {0} for user {1}", new Object[]{property, userName}));
      }
    }
    return value;
  }

  /**
   * Whatever getUserProperty returns, null included, is used; defaultVal applies only when the
   * lookup throws.
   */
  protected static String getStringProperty(String userName, String property, String defaultVal)
  {
    UserBox userBox = UserBox.getInstance();
    String value = defaultVal;
    try {
      String str = userBox.getUserProperty(userName, property);
      value = str;
    } catch(Exception e) {
      if(Utility.debug()) {
        Utility.printStackTrace(e);
        Utility.debug(1, MessageFormat.format("FilterPage.getStringProperty() caught exception getting property {0} for user {1}", new Object[]{property, userName}));
      }
    }
    return value;
  }

  /**
   * Returns servlet related information.
   */
  public String getServletInfo()
  {
    // Returns the text set by the most recent doGet, or "" before any request has arrived.
    return FilterPageInfo;
  }

  /**
   * Checks that the request's user has the NCW user role.
   */
  protected static boolean validateUser(HttpServletRequest req)
  {
    // The role check is the only test here; the user name is not compared with anything.
    return req.isUserInRole(UserBox.NCW_USER);
  }

}
