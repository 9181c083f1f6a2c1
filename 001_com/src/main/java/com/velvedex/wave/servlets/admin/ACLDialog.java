/*
 * Checks admin access for the group-assignment dialog, then writes an HTML frameset with three
 * frames, top, middle and bottom, each loading its own servlet path under /Admin/Dialogs/. The
 * request's query string is HTML-escaped and added to the top and middle frame URLs, so those
 * frames see the caller's parameters; the bottom frame gets none. The page title and frame titles
 * come from the "acldialog" translator, with English defaults. When the query string is null,
 * nothing is written to the response.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet class to handle administrator operations pertaining to modifying
 * ACLs(groups)
 * 
 */
public class ACLDialog extends NCOAdminServlet
{
  /**
   * Created once per servlet instance; each request asks it for a translator matching that
   * request's locale.
   */
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  /**
   * Passed unchanged to adminPageValidate on every request.
   */
  private boolean printFailureMessage = true;

  public void doGet( HttpServletRequest  req, 
                     HttpServletResponse res ) throws ServletException, IOException 
  {
    HttpSession session = req.getSession();
    // When there is no session this stays null, and null is what getTranslator receives.
    Locale      locale = null;

    if (session != null)
       locale = I18NLocale.getLocale(req);
    
    NCWTranslator translator = _tranFactory.getTranslator(locale, "acldialog");
    
    res.setContentType( "text/html; charset=utf-8" );
    // Affects only parameters decoded later in this request; getQueryString returns the raw string
    // either way.
    req.setCharacterEncoding("UTF-8");

    PrintWriter out = res.getWriter();

    // If validation fails, no frameset is drawn, but the writer is still closed below.
    if ( adminPageValidate( req, res, printFailureMessage ) )
    {
      String query = req.getQueryString();
      drawFrameset( req, out, query, translator );
    }

    out.close();
  }

  private void drawFrameset( HttpServletRequest  req, 
                             PrintWriter         out, 
                             String              query,
                             NCWTranslator       translator )
  {
    // A null query produces an empty body rather than a frameset with broken frame URLs.
    if(query != null)
    {
      Locale locale = I18NLocale.getLocale(req);
      // Escaped once and reused for both frames, for example "a=1&b=2" becomes "a=1&amp;b=2",
      // which the browser decodes back inside the src attribute.
      String attrQuery = escapeAttribute( query );

      out.println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head><title>");
      out.println( translator.str("infomessage.title.accesscontrolist", "Assign Groups") );
      out.println("</title></head>");

      // The top frame is 80 pixels high, the bottom frame is 65, and the middle frame takes the
      // rest.
      out.println( "<frameset border=\"0\" frameborder=\"0\" " +
                   "rows=\"80,*,65\">" ); 

      out.println( "<frame border=\"0\" " );

      // The title attribute is split across println calls so the translated text sits between the
      // quotes.
      out.println( "title=\"" );
      out.println( translator.str("frame.title.acldialogtop", "ACL Dialog Top") );
      out.println( "\" " );

      out.println( "frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" " +
                   "name=\"top\" src=\"" + req.getContextPath() + 
                   "/Admin/Dialogs/ACLDialogTop/?" +
                   attrQuery + 
                   "\" />" ); 

      out.println( "<frame border=\"0\" " );

      out.println( "title=\"" );
      out.println( translator.str("frame.title.acldialogmiddle", "ACL Dialog Middle") );
      out.println( "\" " );

      out.println( "frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" " +
                   "name=\"middle\" src=\"" + req.getContextPath() + 
                   "/Admin/Dialogs/ACLDialogMiddle/?" +
                   attrQuery + 
                   "\" />" ); 

      out.println( "<frame border=\"0\" " );

      out.println( "title=\"" );
      out.println( translator.str("frame.title.acldialogbottom", "ACL Dialog Bottom") );
      out.println( "\" " );

      // The bottom frame URL carries no query string.
      out.println( "frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" " +
                   "name=\"bottom\" src=\"" + req.getContextPath() + 
                   "/Admin/Dialogs/ACLDialogBottom/\" />" ); 

      out.println( "</frameset>" ); 
      out.println( "</html>" ); 
    }
  }

  /**
   * Replaces the five HTML-special characters with entities and copies all other characters
   * unchanged. For example, x"y becomes x&quot;y. The buffer starts at the input length and grows
   * as entities lengthen the output. value must not be null.
   */
  private static String escapeAttribute( String value )
  {
    StringBuffer sb = new StringBuffer( value.length() );
    for ( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch ( c )
      {
        case '&':  sb.append( "&amp;" );  break;
        case '<':  sb.append( "&lt;" );   break;
        case '>':  sb.append( "&gt;" );   break;
        case '"':  sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" );  break;
        default:   sb.append( c );
      }
    }
    return sb.toString();
  }
}
