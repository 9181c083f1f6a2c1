/*
 * Turns parsed page elements into output text for a single request. The constructor captures the
 * request, its basic browser type, any existing session and the raw Cookie header, and all later
 * calls reuse them. translateDataElement chooses a result by element type code: literal text, the
 * entity name, or embedded applet markup. For embedded markup, a parameter string is parsed into a
 * table of attributes. That table then goes either to AELUtils with the entity name or into a
 * comma-separated key=value list merged with the query parameters.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.utility.BrowserProperties;
import com.velvedex.wave.utility.ParsedElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AELParseDataSource implements ParseDataSource,
                                           AELViewParseTokenTypes {

  protected String _entityName = null;
  protected String _browserType = null;
  protected String _cookie = null;
  protected HttpSession _session = null;
  protected EntityEngine _entityEngine = EntityEngine.getInstance();
  protected HttpServletRequest _req = null;
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  protected static BrowserProperties _browserProperties =
      BrowserProperties.getInstance();

  public AELParseDataSource(String entityName, HttpServletRequest req) {

    _req = req;
    _browserType = _browserProperties.getBasicBrowserType(_req);
    _entityName = entityName;
    // getSession(false) does not create a session, so _session is null when none exists and is
    // passed on as null.
    _session = _req.getSession(false);
    _cookie = _req.getHeader("Cookie");
  }

  public java.lang.String translateDataElement(InserterParseElement element,
                                               Locale locale) {

    // Codes -1 and 0 pass the token value through; 30 returns the entity name, which may be null;
    // 31 and 32 both render embedded markup from the value; any other code yields an empty string.
    int elementType = element.getType();
    String tokenValue = element.getValue();

    switch (elementType) {
      case -1:
        return tokenValue;

      case 0:
        return tokenValue;

      case 30:
        return _entityName;

      case 31:
        return getEmbeddedAEL(tokenValue, locale);

      case 32:
        return getEmbeddedAEL(tokenValue, locale);

      default:
        return "";
    }
  }

  //return a java.util.Map object containing parameters for the embedded aeldeclaration.
  public java.util.Map getEmbeddedAELParams(String pageParams, Locale locale) throws
      Exception {

    // Parses the parameters the same way getEmbeddedAEL does, but asks AELUtils for a parameter
    // map instead of markup.
    Hashtable params = checkForSmartpageParams(pageParams);

    return AELUtils.getAELParams(_req, _entityName, params, _cookie, _session);
  }

  /**
   * Never returns null: a null string or a null parse result both give an empty table.
   */
  private Hashtable checkForSmartpageParams(String pageParams) {
    Hashtable params = null;
    if (pageParams != null) {
      params = getCustomParams(pageParams);
    }

    if (params == null) {
      params = new Hashtable();
    }
    return params;
  }

  protected String getEmbeddedAEL(String pageParams, Locale locale) {

    Hashtable params = checkForSmartpageParams(pageParams);

    String appletType = _browserProperties.getAppletType(_browserType);

    // A browser that cannot run Java gets a localized message instead of applet markup, with the
    // English text as the fallback for the "java.required" key.
    if (appletType.equals(BrowserProperties.JAVA_INCAPABLE)) {

      NCWTranslator translator = _tranFactory.getTranslator(locale,
          "aelparseDS");

      return "<BR><B>" + translator.str("java.required",
                                        "Java Enabled Browser required to View Applet") +
          "</B><BR>";
    }

    // The entity path hands the parsed table to AELUtils unchanged; the generic path below merges
    // it with the query parameters itself.
    if (_entityName != null) { //Is this an embedded AOM view?

      return AELUtils.getAELString(_req, _entityName, params, _cookie, _session);
    }
    else { //this is an embdded generic view.

      StringBuffer sb = new StringBuffer(255);

      // A page parameter is skipped when the request carries the same name, so the query string
      // wins. For example, page "width=300" with query width=500 emits only width=500 from the
      // next loop.
      for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
        String param = (String) e.nextElement();
        //don't overwrite query string params
        if (_req.getParameter(param) == null) {
          String value = (String) params.get(param);
          sb.append(param.toLowerCase());
          sb.append("=");
          sb.append(value);
          sb.append(",");
        }
      }

      // Every request parameter is appended with its name lowercased, using the first value
      // getParameter returns.
      for (Enumeration e = _req.getParameterNames(); e.hasMoreElements(); ) {
        String param = (String) e.nextElement();
        sb.append(param.toLowerCase());
        sb.append("=");
        sb.append(_req.getParameter(param));
        sb.append(",");
      }
      String data = sb.toString();
      // Drops the trailing comma, so "a=1,b=2," becomes "a=1,b=2"; an empty list stays empty.
      if (data.length() > 0 && data.substring(data.length() - 1).equals(",")) {
        data = data.substring(0, data.length() - 1);
      }
      return AELUtils.getEntityViewString(data, _req);
    }
  }

  /**
   * Parses a smartpage parameter string into a table of its attributes.
   */
  protected Hashtable getCustomParams(String customString) {

    // Create an element string in the correct format.
    String peStr = new String("(" + customString.toLowerCase() + ")");

    //Create a new ParsedElement object to parse the params out of the given
    // parmas String
    Hashtable newParams = new Hashtable();
    // The text is wrapped in parentheses and lowercased first, so values as well as names reach
    // the parser in lowercase.
    ParsedElement parsedElement = new ParsedElement(peStr);
    Hashtable params = parsedElement.getAttribs();
    // The attributes are copied into a new table, so later changes to the returned table leave the
    // parser's own table untouched.
    newParams.putAll(params);

    return newParams;
  }
}
