/*
 * Renders the top frame of the group-assignment frameset, whose heading depends on a digit read
 * from the query string. 0 gives the user-editor heading, which changes depending on whether
 * ACLManager holds any ACLs. 1 shows an information message for CGI registration through
 * showMessage. 2 gives the tools-editor heading. Any other value leaves the table cell empty. The
 * response is marked no-cache, and the locale falls back to the JVM default when there is no
 * session.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.servlets.NCOHandlerServlet;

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
public class ACLDialogTop extends NCOAdminServlet
{
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
  
  public void doGet( HttpServletRequest  req, 
                     HttpServletResponse res ) throws ServletException, IOException 
  {
    Locale locale = null;
    
    HttpSession session = req.getSession();
    
    // Unlike ACLDialog, a missing session yields Locale.getDefault() rather than a null locale.
    if (session != null)
      locale = I18NLocale.getLocale(req);
    else
      locale = Locale.getDefault();
    
    NCWTranslator translator = _tranFactory.getTranslator(locale, "acldialogtop");
    
    // Headers must be set before anything is written, which would commit the response.
    setNoCache( res );
    res.setContentType( "text/html; charset=utf-8" );
    req.setCharacterEncoding("UTF-8");

    PrintWriter out    = res.getWriter();
    String      query  = req.getQueryString();

    drawTopFrame( req, res, out, query, translator );

    out.close();
  }

  // fill in the top"title" frame of the frameset
  protected void drawTopFrame( HttpServletRequest  req, 
                               HttpServletResponse res, 
                               PrintWriter         out, 
                               String              query, 
                               NCWTranslator       translator ) throws ServletException, IOException
  {
    ACLManager  aclManager  = ACLManager.getInstance();
    
    // Only case 0 uses the count, to choose between the "only default groups" and "please select
    // groups" texts.
    int         len         = aclManager.getAcls().length;
    // query must contain a character after its first '='; that character picks the heading.
    int         caseType    = getCaseType( query );

    out.println("<html><head>");
    out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + NCW_STYLESHEET + "\">");
    out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + NCW_MESSAGES_STYLESHEET + "\">");
    out.println( "</head><body>" );
    out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"100%\"><tr><td>");
    // Values with no matching case, including -1 for a non-numeric character, fall through and
    // leave the cell empty.
    switch( caseType )
    {
      case 0:
        out.println( "<h3 >" );
        out.println( translator.str("dialogheading.usereditor", "User Editor - ") +
                       ( (len == 0)
                         ? 
                         translator.str("dialogheading.onlydefaultaclavailable", "Only default groups available")
                         : 
                         translator.str("dialogheading.selectaclsforthisuser", "Please select groups for this user")
                       )
                   );
        out.println( "</h3>" );
        break;

      case 1:
        String heading = translator.str("dialogtop.heading.cgiregistration", "CGI registration");
        String message = translator.str("dialogtop.message.cgiregistration", "Select groups for this CGI");
        showMessage(req, out, NCOHandlerServlet.MessageType.INFORMATION, heading, message);        
        break;

      case 2:
        out.println( "<h3 >" );
        out.println( translator.str("dialogheading.toolseditor", "Tools Editor - Please select Groups for this tool") );
        out.println( "</h3>" );
        break;
    }

    out.println( "</td></tr></table>" );

    out.println( "</form></body></html>" );
  }

  /**
   * Returns the numeric value of the character just after the first '='. For example, "type=2&x"
   * gives index 4, character '2', and result 2. With no '=', indexOf returns -1 and character 0 is
   * read instead. Character.getNumericValue gives 10 for 'a' and -1 for characters with no numeric
   * value.
   */
  private int getCaseType( String query )
  {
    int 	index = query.indexOf( "=" );
    
    char 	thisChar = query.charAt( index + 1 );
    new Character( thisChar );

    int 	caseType = Character.getNumericValue( thisChar );

    return caseType;
  }
}
