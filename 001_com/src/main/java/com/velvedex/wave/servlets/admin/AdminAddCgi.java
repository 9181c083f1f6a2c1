/*
 * Handles POST requests that register a new CGI. Before validating access, it stores the
 * per-request translated return label and the form's opening tag in inherited fields. After
 * validation it dispatches on the "Op" parameter. If Op is absent, the registration form is drawn.
 * If Op is "Cancel" or the translated return label, the request is redirected to the CGI list. Any
 * other value runs doUpdateRequest and either redirects or shows an error page. Translators are
 * chosen from the Locale held in the session's "login.locale" attribute.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.CgiChangeResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class to handle administrator operations pertaining to adding CGIs
 * to be used within WebGUI
 * 
 */
public class AdminAddCgi extends AdminChangeCgi
{
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  private boolean printFailureMessage = true;
  /**
   * English fallback used when the translation key for the add-error heading is missing.
   */
  private static String _errorAdd     = "Error while registering CGI";
  /**
   * Also the fallback label that doProcessOperation compares against Op, so the return control can
   * be matched.
   */
  private static String errorReturnValue = "Back";

  public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
  {
    // Needs an existing session whose "login.locale" attribute holds a Locale.
    NCWTranslator translator = _tranFactory.getTranslator( (Locale)req.getSession(false).getAttribute("login.locale"), "adminaddcgi" );

    // Both inherited fields are set before validation, so they are in place for any page drawn
    // during this request.
    super.errorReturnValue = translator.str("errorreturnvalue.returntocgiregistration", errorReturnValue);
    super.pageAction       = "<form name=\"cgi\" action= \"" + req.getContextPath() + "/Admin/cgi/AddCgi\" method=\"POST\">";

    req.setCharacterEncoding("UTF-8");
    if ( !adminPageValidate( req, res, printFailureMessage ) )
    {
      return;
    }

    // Read after the UTF-8 encoding is set, so non-ASCII values decode correctly.
    String operationType = req.getParameter( "Op" );

    if ( operationType == null )
    {
      doAddCgiPage( req, res );
    }
    else
    {
      doProcessOperation( req, res, operationType );
    }
  }

  protected void doProcessOperation( HttpServletRequest  req, 
                                     HttpServletResponse res, 
                                     String  operationType ) throws ServletException, IOException
  {
    NCWTranslator translator = _tranFactory.getTranslator( (Locale)req.getSession(false).getAttribute("login.locale"), "adminaddcgi" );

    // The translated label must be built exactly as in doPost for a click on the return control to
    // match here.
    if ( operationType.equals( "Cancel" ) || operationType.equals(translator.str("errorreturnvalue.returntocgiregistration", errorReturnValue)) )
    {
      res.sendRedirect( req.getContextPath() + "/Admin/cgi/" );
    }
    else // Add operation, else it should be add operation
    {
      // Any other Op value goes to the add path, including the empty string from the form's hidden
      // field.
      doAddCgiOperation( req, res );
    }
  }

  protected void doAddCgiOperation( HttpServletRequest  req, 
                                    HttpServletResponse res ) throws ServletException, IOException
  {
    // Any failure during the update comes back as the exception held in the response, not as a
    // thrown exception.
    CgiChangeResponse response = doUpdateRequest( req, 0 );
    NCWTranslator translator = _tranFactory.getTranslator( (Locale)req.getSession(false).getAttribute("login.locale"), "adminaddcgi" );

    Exception exception = response.getException();

    if ( exception != null )
    {
      String error = exception.getMessage();

      // A message containing "Invalid cgi name" is replaced by translated text; any other message
      // is shown as-is under the translated heading.
      if ( error.indexOf( "Invalid cgi name" ) != -1 )
      {
        errorMessage( req, res, translator.str("error.adding.cgi", _errorAdd), translator.str("name.invalid", "CGI name is invalid" ) );
      }
      else
      {
        errorMessage( req, res, translator.str("error.adding.cgi", _errorAdd), error );
      }
    }
    else
    {
      res.sendRedirect( req.getContextPath() + "/Admin/cgi" );
    }
  }

  /**
   * Writes the registration page: a heading with two scripts, a section title, the form tag from
   * pageAction, a hidden Op field, and then the CGI input fields.
   */
  public void doAddCgiPage( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException 
  {
    res.setContentType( "text/html; charset=utf-8" );
    PrintWriter out = res.getWriter();

    // The i18n script loads the same "adminaddcgi" resource bundle, so strings in the browser
    // match the servlet's translations.
    String[]         scripts          = { req.getContextPath() + "/scripts/ncw-i18n-js-support.jsp?resourcename=adminaddcgi",
                                          req.getContextPath() + "/Admin/scripts/cgi/editcgi.js"
                                        };
    NCWTranslator    translator       = _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminaddcgi");
    String           _pageTitle       = translator.str("pagetitle.cgiregistration", "Register CGI");

    pageHeading( req, out, _pageTitle, null, null, scripts, null, null );
    out.println( "<body onload=\"NCOWebtopInit();\">" );

    out.println("<table width=\"100%\" border=\"0\">");
    out.println("<tr><td align=\"left\">");
    out.println( "<p class=\"isc-section-header\">" + _pageTitle + "</p>");
    out.println("</td></tr>");//end of cgi dialog heading table
    out.println("</table>");
    out.println( pageAction );
    // Header for items that we're interested in.
    out.println( "<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">"						);

    // The field markup comes from the inherited drawCgiComponents, using the request's locale.
    drawCgiComponents(req, out, null, 0, I18NLocale.getLocale(req) );

  }
}
