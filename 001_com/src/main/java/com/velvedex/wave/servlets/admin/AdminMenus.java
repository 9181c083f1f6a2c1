/*
 * Builds the admin page that lists every menu name from the MenuBox singleton in a select box,
 * sorted for the request locale. The page has New, Modify and Delete buttons that call a
 * client-side opener with the AddMenu/, ModifyMenu/ or DeleteMenu/ path. doGet picks a locale,
 * checks admin access and hands off to processMainPage, which writes the whole HTML document:
 * first the head through pageHeading and the JS/CSS include helpers, then the form, and finally
 * closes the writer. doPost only reacts to a return operation by sending the user to the admin
 * menu URL. getAdjustMnemonics produces a separate piece of JavaScript that rebuilds a mnemonic
 * option list from a label field.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.menus.MenuBox;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminMenus extends NCOAdminServlet
{
   /**
    * Each method asks this factory for the "adminmenus" bundle in the request locale and passes an
    * English fallback with every lookup.
    */
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   private static final String _pageTitle  = "Configure Menus";
   private static       String _errorReturnValue = "Back";
   private static final String _newValue   = "New";
   private static final String _modifyValue = "Modify";
   private static final String _deleteValue = "Delete";
   /**
    * The form posts back to "./", the servlet's own path. Its name "menus" is the form name the
    * buttons pass to NCOWebtopOpenPage, together with the select name "menuname".
    */
   private static final String _pageAction =
"<FORM name = \"menus\" action = \"./\" METHOD = \"POST\">";
   
   /**
    * Used as the flag argument to adminPageValidate in both doGet and doPost. As an instance field
    * of a servlet, it applies to every request the instance serves.
    */
   boolean printFailureMessage = true;
   
   /**
    * Source of the menu names listed in the select box.
    */
   protected MenuBox _menuBox = MenuBox.getInstance();

   @Override
   public void doGet ( HttpServletRequest req01, 
                          HttpServletResponse res01 )
     throws ServletException, IOException
   {      
      // getSession(false) does not create a session. Without a session the server's default locale
      // is used instead of the I18NLocale lookup.
      HttpSession session = req01.getSession(false);
      Locale locale   = null;
      if (session != null)
      {
         locale = I18NLocale.getLocale(req01);
      }
      else
      {
         locale = Locale.getDefault();
      }

      res01.setContentType ( "text/html; charset=utf-8" );
      // get all request parameters as UTF-8 encoded strings
      req01.setCharacterEncoding("UTF-8");
      
      NCWTranslator tran = 
      _tranFactory.getTranslator(locale, "adminmenus");

      // If validation fails, the method returns without writing a page, so the menu list is only
      // built for requests that pass the admin check.
      if (!adminPageValidate(req01, res01, printFailureMessage))
        return;

      processMainPage( req01, res01 );
   }

   /**
    * Writes the heading as "title - section". The dash appears only when both are non-null, and if
    * both are null the H2 is empty. For example, ("Menus", "Edit") gives "<H2>Menus - Edit</H2>".
    */
   protected void doPageHead ( PrintWriter out01, String pageTitle, String section )
   {
      out01.print ( "<H2>" );
      if( pageTitle != null )
      {
         out01.print ( pageTitle );
         if( section != null )
            out01.print ( " - " );
      }
      if( section != null )
         out01.print ( section );
      out01.println ( "</H2>" );
      out01.println ( "<HR>" );
   }

   /**
    * Gets its locale from I18NLocale directly, with no default-locale fallback like doGet's. It
    * closes the writer at the end, so nothing can be written to the response after it returns.
    */
   public void processMainPage(
       HttpServletRequest req, HttpServletResponse out )
      throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      
      NCWTranslator tran = 
         _tranFactory.getTranslator(locale, "adminmenus");
       
      out.setContentType ( "text/html; charset=utf-8" );
      // get all request parameters as UTF-8 encoded strings
      req.setCharacterEncoding("UTF-8");
      
      PrintWriter out001 = out.getWriter ( );

      // Prefixing the context path keeps the script URL correct when the application is deployed
      // under a non-root context.
      String [] scripts = 
         new String [] {req.getContextPath() + "/Admin/scripts/menus/menu.js"};
        
      String [] styles = new String[] { NCW_STYLESHEET };
      
      // The translated title, the script array and the style array fill pageHeading's title,
      // includeJSFiles and linkedSSFiles slots. The section, inline script and inline style are
      // left null.
      pageHeading(req, out001, 
                  tran.str("page.title.menuseditor","Configure Menus"),
                  null, null, scripts, null, styles);

      // pageHeading stops after </head>, so the body tag has to be written here.
      out001.println("<body onload=\"NCOWebtopInit();\">");

      out001.println(_pageAction);
      out001.println("<table border=\"0\" width=\"100%\" cellspacing=\"4\" cellpadding=\"1\" class=\"\">");
      out001.println("<TR><TD valign=\"top\" class=\"\">");
      out001.println("<label for=\"available_menus\">" + tran.str("configuremenus.label.availablemenus", "Available menus:") + "</label>");
      out001.println("</TD></TR>");
      out001.println("<TR><TD valign=\"top\" class=\"\">");
      // The select's name "menuname" and the form name from _pageAction are the two names the
      // button handlers below pass to NCOWebtopOpenPage.
      out001.println("<SELECT NAME=\"menuname\" id=\"available_menus\" onchange=\"NCOWebtopDoselectionUpdate( );\" SIZE=\"" + getFormSelectSize() + "\" style=\"width:" + getFormSelectWidth() + ";\">");
      String [] menus = _menuBox.getMenus ( );
      // Sorting is done for the request locale before output, so the option order follows that
      // locale and not the order MenuBox returns.
      menus = Utility.sortStringArray(menus, locale);
      for ( int i = 0; i < menus.length; i++ )
      {
         // The same converted string is used as both the option value and its visible text.
         String convertedMenu = Utility.convertToEntities( menus[i] );
         out001.println ( "<OPTION VALUE =\"" + convertedMenu + "\">" + convertedMenu + "</OPTION>" );
      }

      out001.println ( "</SELECT>" );
      out001.println ( "</TD></TR>" );
      out001.println ( "<TR><TD>" );
      out001.println( "<br><div class=\"isc-section-header\"></div><br>" );
      out001.println ( "</TD></TR>");

      out001.println("<TR><TD valign=\"top\" class=\"\">");
      out001.println( "<TABLE border=\"0\" cellpadding=\"1\" cellspacing=\"0\">" );
        out001.println( "<TR><TD>" );
          // All three buttons are plain buttons, not submits. Each passes its target page path
          // plus the form and select names to the same client function.
          out001.println ( 
             "<INPUT TYPE=\"button\" VALUE=\"" + tran.str("button.menu.create","New") + "\" " +
             "NAME=\"doAdd\" onclick=\"NCOWebtopOpenPage( \'AddMenu/\' , " +
            "\'menus\' , \'menuname\' );\">" );
        out001.println ( "</TD><TD>" );
          out001.println ( 
             "<INPUT TYPE=\"button\" VALUE=\"" + tran.str("button.menu.modify","Modify") + "\" " +
             "NAME =\"doModify\" onclick=\"NCOWebtopOpenPage( \'ModifyMenu/\' , " +
             "\'menus\' , \'menuname\');\">" );
        out001.println ( "</TD><TD>" );
          out001.println ( 
             "<INPUT TYPE=\"button\" VALUE=\"" + tran.str("button.menu.delete","Delete") + "\" " +
             "NAME=\"doDelete\" onclick = \"NCOWebtopOpenPage( \'DeleteMenu/\' , \'menus\' , \'menuname\' );\">" );
        out001.println( "</TD>" );
		
        // The help cell is added only when helpButtonRequired returns true. Otherwise the inner
        // row has just the three button cells.
        if (helpButtonRequired())
        {
           out001.println ( "<TD>" );
           writeHelpButton(out001, "../help/BABHGJCB.html", null, null, tran);
           out001.print ( "</TD>" );
        }
        
      out001.println ( "</TR></TABLE>" );
      out001.println ( "</TD></TR>" );

      out001.println ( "<TR><TD ALIGN = center COLSPAN = 2 class=\"\">");

      // When there is no return button, &nbsp; keeps the centered cell from being empty.
      if (returnButtonRequired())
      {
         writeReturnButton(out001);
      }
      else
      {
         out001.println("&nbsp;");
      }
      
      out001.println ( "</TD></TR></TABLE>" );
      out001.println ( "</FORM></BODY></HTML>" );
      out001.close ( );
   }

   /**
    * Only an Op equal to the inherited returnValue leads to gotoAdminMenuURL. A missing or
    * different Op writes nothing from this method.
    */
   public void doPost (
       HttpServletRequest req, HttpServletResponse out )
      throws ServletException, IOException
   {
      // get all request parameters as UTF-8 encoded strings
      req.setCharacterEncoding("UTF-8");

      NCWTranslator tran = 
         _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminmenus");
      
      if (!adminPageValidate(req, out, printFailureMessage))
        return;

      String opType = req.getParameter ( "Op" );

      // The null check comes first so that a request without an Op parameter never calls equals on
      // null.
      if ( opType != null && opType.equals( returnValue ) )
         gotoAdminMenuURL(req, out);
   }

   public String getScript ( )
   {
      return "";
   }

   // Appends JavaScript that limits the mnemonic options to the characters of the label
   protected void getAdjustMnemonics ( StringBuffer script, HttpServletRequest req )
   {
      // The only translated text in the generated script is the display text of the first "none"
      // option.
      NCWTranslator tran = 
         _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminmenus");
      
      script.append (
          "\n//------------------------------------------------------------------------------" );
      script.append ( "\n//Sets the mnemonic options to contain only characters available in the label" );
      script.append ( "\nfunction adjustMnemonics()" );
      script.append ( "\n{" );
      script.append ( "\n var label = document.forms[\"menu\"].elements[\"label\"].value;" );
      script.append ( "\n var options = document.forms[\"menu\"].elements[\"mnemonic\"].options;" );
      script.append ( "\n var selectedIndex = document.forms[\"menu\"].elements[\"mnemonic\"].selectedIndex;" );
      script.append ( "\n var str = new String(label);" );
      script.append ( "\n var uniqueChars = new String(\"\");" );
      // The current mnemonic text is read before the list is truncated. Otherwise the previous
      // choice would be lost and could not be reselected.
      script.append ( "\n var currentMnemonic = options[selectedIndex].text;" );
      script.append ( "\n options.length = 1;" );
      String none = tran.str("mnemonicoption.none","none");
      script.append ( "\n options[0] = new Option(\"<" + none + 
                      ">\", \"<none>\", false, false);" );
      // Each distinct label character is added once, in the order it first appears, and the check
      // is case-sensitive. For example, the label "Hello" gives none, H, e, l, o, and "Aa" gives
      // none, A, a.
      script.append ( "\n\n  for (i=0;i<str.length;i++)" );
      script.append ( "\n  {" );
      script.append ( "\n  var val = str.substr(i,1);" );
      script.append ( "\n  if (uniqueChars.indexOf(val) == -1)" );
      script.append ( "\n   {" );
      script.append ( "\n    uniqueChars = uniqueChars.concat(val);" );
      script.append ( "\n    options.length++;" );
      script.append ( "\n    options[options.length-1] = new Option(val, val, false, false);" );
      script.append ( "\n   }" );
      script.append ( "\n }" );
      // selectMnemonic compares lower-cased text, so a previous choice of "e" matches a new option
      // "E". If the old character is no longer in the label, no option is selected explicitly.
      script.append ( "\n selectMnemonic(currentMnemonic);" );
      script.append ( "\n}" );
      script.append (
          "\n//------------------------------------------------------------------------------" );
      script.append ( "\nfunction selectMnemonic(val)" );
      script.append ( "\n{" );
      script.append ( "\n var options = document.forms[\"menu\"].elements[\"mnemonic\"].options;" );
      script.append ( "\n\n  for (i=0;i<options.length;i++)" );
      script.append ( "\n  {" );
      script.append ( "\n   var current = options[i];" );
      script.append ( "\n   if (current.text.toLowerCase() == val.toLowerCase())" );
      script.append ( "\n   {" );
      script.append ( "\n    current.selected = true;" );
      script.append ( "\n    return;" );
      script.append ( "\n   }" );
      script.append ( "\n  }" );
      script.append ( "\n}" );
   }

   /**
    * Writes the doctype and the html tag with lang and dir taken from the locale. The title
    * follows the same "title - section" rule as doPageHead. Then come the optional inline script,
    * the JS includes, the optional inline style, the two fixed stylesheets and the optional extra
    * stylesheets, ending at </head>. The caller must open the body.
    */
   protected void pageHeading ( 
     HttpServletRequest req01,
     PrintWriter out01, 
     String pageTitle, 
     String section,
     String script,
     String[] includeJSFiles,
     String embededStyle,
     String[] linkedSSFiles )
   {
      Locale locale = I18NLocale.getLocale(req01);
      
         out01.println( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" );
         out01.println( "<html" + " lang=\"" + Utility.getLang(locale) + "\" dir=\"" + 
                        Utility.getPageOrientation(locale) + "\"><head><title>" );

         if( pageTitle != null )
         {
            out01.print ( pageTitle );
            if( section != null )
               out01.print ( " - " );
         }

         if( section != null )
            out01.print ( section );

         out01.println( "</title>" );

         if ( script != null )
         {
            out01.println( "<script type=\"text/javascript\" language=\"JavaScript1.2\">" );
            out01.println( script );
            out01.println( "</script>" );
         }
         if ( includeJSFiles != null )
         {
            this.appendJSIncludeFiles( out01, includeJSFiles );
         }

         // The inline style block is written before the fixed stylesheet links, so rules in those
         // linked sheets come later in the cascade.
         if ( embededStyle != null )
         {
            out01.println( "<style>" );
            out01.println( embededStyle );
            out01.println( "</style>" );
         }

         // Include CSS
         out01.println ( "<link rel=\"stylesheet\" type=\"text/css\" href=\"" 
                         + NCW_STYLESHEET + "\">" );

         out01.println ( "<link rel=\"stylesheet\" type=\"text/css\" href=\"" 
                         + NCW_MESSAGES_STYLESHEET + "\">" );
       
         if( linkedSSFiles != null )
         {
            this.appendCSSIncludeFiles ( out01, linkedSSFiles );
         }

         out01.println( "</head>" );
   }

   /**
    * Writes one external script element per entry, in array order. An empty array writes nothing,
    * and pageHeading only calls this when the array is non-null.
    */
   protected void appendJSIncludeFiles( PrintWriter out, String includeFiles[] )
   {
      int size = includeFiles.length;
      for( int i = 0; i < size; i++ )
      {
         out.println( "<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" +
                       includeFiles [ i ] + "\">" );
         out.println( "</script>" );
      }
   }

   /**
    * Writes one stylesheet link per entry in array order. Because pageHeading calls this after the
    * two fixed links, these sheets come last in the cascade.
    */
   protected void appendCSSIncludeFiles ( PrintWriter out, String includeFiles[] )
   {
      int size = includeFiles.length;
      for ( int i = 0; i < size; i++ )
      {
         out.println( "<link rel=stylesheet type=\"text/css\" href=\"" + 
                      includeFiles[ i ] + "\">" );
      }
   }
}
