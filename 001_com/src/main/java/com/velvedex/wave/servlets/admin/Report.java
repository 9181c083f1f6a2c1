/*
 * Admin servlet that writes the WebtopProbe report as preformatted text inside a standard admin
 * page. GET and POST take the same path: no-cache headers, then the session, user name and admin
 * checks, then processMainPage.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.reporting.WebtopProbe;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report is a class that wraps the functionality of the WebtopProbe class.
 */
public class Report extends NCOAdminServlet
{
  /**
   * Private field of the same name, so code in this class uses this factory rather than the
   * inherited one.
   */
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    doGet(req, res);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // Turn off caching
    setNoCache(res);

    // Each failed check returns without this method writing any page.
    if (!validateSession(req, res)) return;

    String username = getUserName(req, res);

    if (username == null) return;

    if (!isUserAdmin(req, res)) return;

    processMainPage(req, res);

  }

  public void processMainPage(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {

    Locale locale = I18NLocale.getLocale(req);
    // Uses the "report" bundle, with the English title as the fallback.
    NCWTranslator translator = _tranFactory.getTranslator(locale, "report");

    String pageTitle = translator.str( "report.webtopserverreport", "Webtop - Server Report");
    res.setContentType( "text/html; charset=utf-8" );
    PrintWriter out = res.getWriter();

    pageHeading(req, out, pageTitle, null);
    out.println("<pre>");
    // The report text goes inside pre tags as returned, so its line breaks show as written.
    out.println(WebtopProbe.getInstance().generateReport());
    out.println("</pre>");
    out.close();
  }
}
