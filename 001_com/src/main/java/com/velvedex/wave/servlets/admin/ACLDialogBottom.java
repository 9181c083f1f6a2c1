package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class to handle administrator operations pertaining to modifying
 * ACLs(groups): the bottom frame of the ACL dialog, with the OK and Cancel
 * buttons that run the selection script of the middle frame.
 */
public class ACLDialogBottom extends NCOAdminServlet
{
  /**
   * The buttons call NCOWebtopDoOK and NCOWebtopDoCancel in the sibling frame named "middle", so
   * that frame must define both functions.
   */
  public void doGet( HttpServletRequest  req, 
                     HttpServletResponse res ) throws ServletException, IOException 
  {
    NCWTranslator translator = _tranFactory.getTranslator( I18NLocale.getLocale(req), "acldialogbottom" );

    setNoCache( res );
    res.setContentType( "text/html; charset=utf-8" );

    PrintWriter out = res.getWriter();

    out.println( "<html><head>" );
    out.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + NCW_STYLESHEET + "\">" );
    out.println( "</head><body>" );
    out.println( "<form name=\"buttons\">" );
    out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"100%\">" );
    out.println( "<tr><td align=\"left\">" );
    // The labels come from the locale's translations, with "Ok" and "Cancel" as defaults.
    out.println( "<input type=\"button\" name=\"okButton\" value=\"" + translator.str("printbutton.ok", "Ok") + "\" onclick=\"parent.middle.NCOWebtopDoOK();\">" );
    out.println( "<input type=\"button\" name=\"cancelButton\" value=\"" + translator.str("printbutton.cancel", "Cancel") + "\" onclick=\"parent.middle.NCOWebtopDoCancel();\">" );
    out.println( "</td></tr></table>" );
    out.println( "</form></body></html>" );

    // Closing the writer ends the response.
    out.close();
  }
}
