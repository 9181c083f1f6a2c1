/*
 * Renders an HTML page of ACL names, sorted for the request locale, as checkboxes in a form, with
 * a JavaScript array holding the same names. doGet runs the admin page check, then drawMiddleFrame
 * reads the raw query string. A digit after the first '=' decides whether '*' is a selectable
 * entry. Text after the last '=' becomes the hidden form target, but only when the query holds an
 * '&'. printJSAclsArray writes the script array in the same order as the table rows.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class to handle administrator operations pertaining to modifying
 * ACLs(groups)
 * 
 */
public class ACLDialogMiddle extends NCOAdminServlet
{
  public void doGet( HttpServletRequest  req, 
                     HttpServletResponse res ) throws ServletException, IOException 
  {
    setNoCache( res );
    res.setContentType( "text/html; charset=utf-8" );
    req.setCharacterEncoding("UTF-8");

    PrintWriter out    = res.getWriter();
    String      query  = req.getQueryString();

    // The page body is written only when adminPageValidate returns true, but the writer is closed
    // in both cases.
    if ( adminPageValidate( req, res, true ) )
      drawMiddleFrame( out, query, req );

    out.close();
  }

  private void drawMiddleFrame( PrintWriter out, String query, HttpServletRequest req )
  {
    Locale locale = I18NLocale.getLocale(req);
    NCWTranslator translator = _tranFactory.getTranslator(locale, "acldialogmiddle");
   
    boolean rowToggle = true;
    // For "case=1&form=editForm" this gives 1 and the form name below gives "editForm". For
    // "case=0" it gives 0 and no form name.
    int     caseType  =  getCaseType( query );
    String  formName  =  getFormName( query );
    // The same sorted array feeds both the script array and the table, so their positions match.
    String[] acls = Utility.sortStringArray(getAclList(), locale);

    out.println( "<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head>" );
    
    out.println("<script language=\"JavaScript1.2\" src=\"" + req.getContextPath() + "/Admin/scripts/acls/selectacls.js\"></script>");
    printJSAclsArray( out, acls, caseType );
    
    out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + NCW_STYLESHEET + "\">");
    out.println( "</head><body onload=\"NCOWebtopInit();\">" );
    out.println("<form name=\"availableAcls\">");

    // With a form name the page is flagged as targeting that form, with its name escaped for the
    // attribute. Otherwise it falls back to a base context.
    if ( formName != null )
    {
      out.println( "<input type=\"hidden\" name=\"targetContext\" value=\"specified\">" );
      out.println( "<input type=\"hidden\" name=\"formTarget\" value=\"" + escapeAttribute( formName ) + "\">" );
    }
    else
    {
      out.println( "<input type=\"hidden\" name=\"formContext\" value=\"base\">" );
    }

    out.println( "<table class=\"availableaclstable\" width=\"100%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"2\">" );

    int j = acls.length;


    // A nonzero case makes '*' a real checkbox that uses the first row style, so the first ACL
    // starts on the second style. With zero, '*' is a hidden field with a translated default label
    // and the toggle stays true, so the first ACL also uses the first style.
    if ( caseType != 0 )
    {
      out.println("<tr>");
      out.print("<td class=\"rowOneInput\" width=\"15\" align=\"center\"><input type=\"checkbox\" class=\"checkbox\" name=\"*\" id=\"_star\" ></td>");
      out.println("<td class=\"rowOneLabel\" align=\"left\"><label for=\"_star\" >  *  </label></td>");
      out.println("</tr>");
      rowToggle = false;
    }
    else
    {
      out.println("<tr>");
      out.print("<td class=\"rowOneInput\" width=\"15\" align=\"center\"><input type=\"hidden\" name=\"*\"> * </td>");
      out.println("<td class=\"rowOneLabel\" align=\"left\">" + translator.str("acldialog.default", "[default]") + " </td>");
      out.println("</tr>");
    }

    for (int i = 0; i < j; i++)
    {
      if (rowToggle)
      {
        out.println("<tr>");
        // The checkbox name is the ACL itself and the id "acls" plus its index ties the label to
        // it.
        out.print("<td class=\"rowOneInput\" width=\"15\" align=\"center\"><input type=\"checkbox\" class=\"checkbox\" name=\""+acls[i]+"\" id=\"acls"+i+"\"></td>");
        out.println("<td class=\"rowOneLabel\" align=\"left\"><label for=\"acls"+i+"\" >" + acls[i] + "</label></td>");
        out.println("</tr>");
        rowToggle = false;
      }
      else
      {
        out.println("<tr>");
        out.print("<td class=\"rowTwoInput\" width=\"15\" align=\"center\"><input type=\"checkbox\" class=\"checkbox\" name=\""+acls[i]+"\" id=\"acls"+i+"\"></td>");
        out.println("<td class=\"rowTwoLabel\" align=\"left\"><label for=\"acls"+i+"\" >" + acls[i] + "</label></td>");
        out.println("</tr>");
        rowToggle = true;
      }
    }

    out.println("</table>");
    out.println( "</form></body></html>" );
  }

  private void printJSAclsArray( PrintWriter out, String[] acls, int caseType )
  {
    out.println( "<script language=\"JavaScript1.2\">" );
    out.println( "var NCOWebtopAclArray=new Array();" );
    out.println( "var count=0;" );

    // Only a nonzero case puts '*' at the front of the script array, mirroring the star checkbox
    // row.
    if ( caseType != 0 )
    {
      out.println( "NCOWebtopAclArray[count++]=\"*\";" );
    }

    // With no ACLs the array is left empty or holds only '*'. Otherwise all but the last are
    // written in the loop and the last one separately, giving the same order as the table.
    if ( acls.length != 0 )
    {
      int j = acls.length - 1;

      for ( int i = 0; i < j; i++  )
      {
        out.println( "NCOWebtopAclArray[count++]=\"" +
                     acls[i] +
                     "\";" );
      }

      out.println( "NCOWebtopAclArray[count++]=\"" +
                   acls[j] +
                   "\";" );
    }

    out.println( "document.NCOWebtopAclArray = NCOWebtopAclArray;" );
    out.println( "</script>" );
  }

  /**
   * Replaces the five HTML-special characters with entities so the value can sit inside a
   * double-quoted attribute.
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

  private String[] getAclList()
  {
    ACLManager aclManager = ACLManager.getInstance();
    String[]        acls        = aclManager.getAcls();

    return acls;
  }

  private int getCaseType( String query )
  {
    // Takes the character right after the first '='.
    int 	index = query.indexOf( "=" );
    
    char 	thisChar = query.charAt( index + 1 );
    new Character( thisChar );

    // Character.getNumericValue maps '0' to '9' to their values, letters to 10 to 35 and anything
    // else to -1, so only '0' gives the zero case.
    int 	caseType = Character.getNumericValue( thisChar );

    return caseType;
  }

  private String getFormName( String query )
  {
    String formName = null;
    int    index    = query.indexOf( "&" );

    // A form name is read only when the query has more than one parameter, taking everything after
    // the last '='.
    if ( index != -1 )
    {
      index = query.lastIndexOf( "=" );
      formName = query.substring( index + 1 );
    }

    return formName;
  }
}
