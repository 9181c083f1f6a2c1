/*
 * Handles menu deletion in two steps: a confirmation pop-up, then the delete itself. GET requests,
 * and POST requests without an "Op" parameter, render the confirm page through displayDeletePage.
 * That page posts back with the menu name in a hidden field and Op set by its Yes button. doPost
 * then passes the request to doDeleteMenu, which checks again that the menu may be deleted. Only
 * an Op of exactly "Yes" reaches reallyDoDelete, which sends a DeleteMenuRequest to MenuBox and
 * renders the outcome through okWindowContents. Both doGet and doPost first pass adminPageValidate
 * and return early if it fails.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.menus.DeleteMenuRequest;
import com.velvedex.wave.menus.MenuBox;
import com.velvedex.wave.menus.MenuChangeResponse;
import com.velvedex.wave.menus.MenuDescription;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to delete menus.
 * This will pop up a window to confirm whether
 * the user wants to delete the specified menu
 *
 */

public class AdminDeleteMenus extends AdminMenus {

   /**
    * A translator factory is held per servlet instance; each render method asks it for the
    * "admindeletemenus" bundle for the request's locale.
    */
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   
   /**
    * The English page title, used as the fallback when the translator has no
    * "pagetitle.menueditor.deletemenu" entry.
    */
   private static final String _pageTitle = "Delete Menu";

   private static final String heading = "Confirm Delete Tool";   
   /**
    * Besides serving as translation fallbacks, this untranslated "Yes" is the exact value
    * doDeleteMenu compares Op against, and it matches the literal the Yes button's script writes
    * into Op.
    */
   private static final String _CONFIRM_YES = "Yes";
   private static final String _CONFIRM_NO = "No";
   private static final String _CONFIRM_OK = "OK";
   private static final String _BACK = "Back";

   /**
    * Every page this servlet renders wraps its controls in this form, which posts to the relative
    * URL "./".
    */
   private static final String _pageAction =
      "<FORM name = \"menu\" action= \"./\" METHOD = \"POST\">";

   /**
    * This is passed to adminPageValidate on both GET and POST, and nothing here ever changes it
    * from true.
    */
   private boolean printFailureMessage = true;

   /**
    * reallyDoDelete sends its change request through this instance, while the deleteability checks
    * call MenuBox.getInstance() directly.
    */
   protected MenuBox _menuBox = MenuBox.getInstance();

   public AdminDeleteMenus() {
   }

   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws
           javax.servlet.ServletException, java.io.IOException {
      // GET requests only show the confirm page; the delete step runs only from the POSTed form.
      req.setCharacterEncoding("UTF-8");
      if (!adminPageValidate(req, res, printFailureMessage))
         return;
      displayDeletePage(req, res);
   }

   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse res) throws
           javax.servlet.ServletException, java.io.IOException {
      req.setCharacterEncoding("UTF-8");

      String operation = null;
      if (!adminPageValidate(req, res, printFailureMessage))
         return;
    
      // Any non-null Op, including an empty one, goes to doDeleteMenu, and doDeleteMenu deletes
      // only on "Yes".
      if ((operation = req.getParameter("Op")) != null) {
         doDeleteMenu(req, res, operation);

      } else
         displayDeletePage(req, res);
   }

   /**
    * This Method Displays a small html page in a pop up window,
    * The page has the word "Yes" and "No". Pressing Yes will
    * procedd with deleting and No will close the window
    *
    *
    */
   public void displayDeletePage(HttpServletRequest req,
                                 HttpServletResponse res) throws
           javax.servlet.ServletException, java.io.IOException {
      // The translator is resolved before anything is written, so every label below uses the
      // request locale and falls back to the English defaults.
      NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.
              getLocale(req), "admindeletemenus");
    
      res.setContentType("text/html; charset=utf-8");
      java.io.PrintWriter out = res.getWriter();
    
      /**
       * Print out the Prologue of the html Page.
       */
      pageHeading(req, out,
	          translator.str("pagetitle.menueditor.deletemenu", _pageTitle),
                  null, getScript(), null,
                  null, null);
      
      out.print("<body>");

      // This is the menuname that should be displayed.
      String menuName = req.getParameter("menuname");
      // With no menuname parameter, only the page heading and an opening body tag are written
      // before the writer is closed.
      if (menuName != null) {
        // A reserved menu gets an error message and a single OK button that closes the window,
        // with no hidden fields, so it cannot be posted back for deletion from this page.
        if(!MenuBox.getInstance().isMenuDeleteable(menuName)) {
          String convertedName = Utility.convertToEntities(menuName);
	  Object[] args = {convertedName};

          out.println(_pageAction);
          String heading = translator.str("configuremenus.delete.heading", "Delete Menu");
	  String message = translator.format("displaydelpage.menuisreserved", "The menu \"{0}\" is reserved and cannot be deleted.", args);
	  showMessage(req, out, NCOHandlerServlet.MessageType.ERROR, heading, message);

          out.println("<TABLE BORDER=\"0\" WIDTH=\"100%\" STLYE=\"width:100%;\">");
          out.println("<TD ALIGN=\"center\" STYLE=\"align:center;\">");
          out.print("<INPUT TYPE=\"button\" NAME=\"Op\" value=\"");
	  out.print(translator.str("confirm.ok", _CONFIRM_OK));
	  out.println("\" onclick=\"javascript:window.close();\">");
          out.println("</TD>");

          out.println("</TR>");
          out.println("</TABLE>");

          out.println("</FORM></BODY></HTML>");
        }
        else {
          // Present the form that has the Yes and No buttons
          out.println(_pageAction);
          out.print("<INPUT TYPE=\"hidden\" NAME=\"menuname\" VALUE= \"");
	  // Encode the < and > char.
          String convertedName = Utility.convertToEntities(menuName);
	  out.print(convertedName);
          out.println("\">");

          String heading = translator.str("configuremenus.delete.heading", "Delete Menu");
	  Object[] args = {convertedName};
	  String message = translator.format("displaydelpage.suretodelete", "Are you sure you want to delete \"{0}\" ?", args);
	  showMessage(req, out, NCOHandlerServlet.MessageType.CONFIRM, heading, message);

          out.println("<CENTER>");
          out.println("<TABLE BORDER=\"0\">");
          out.println("<TR>");
          out.println("<TD ALIGN=\"center\">");
          // Op starts empty, and the Yes button's script sets it to the literal 'Yes' before
          // submitting. doPost therefore sees Op="Yes" whatever language the button label shows.
          out.print("<INPUT TYPE=\"hidden\" NAME=\"Op\">");
          out.print("<INPUT TYPE=\"button\" NAME=\"yes\" value=\"");
	  out.print(translator.str("confirm.yes", _CONFIRM_YES));
	  out.println("\" onclick=\"document.forms[0].elements['Op'].value='Yes'; submit();\">");
          out.println("</TD>");
          out.println("<TD ALIGN=\"center\">");
          // Although this is a submit button, its onclick returns false after closing the window,
          // so choosing No never posts the form.
          out.print("<INPUT TYPE=\"submit\" NAME=\"no\" value=\"");
	  out.print(translator.str("confirm.no", _CONFIRM_NO));
	  out.println("\" onclick=\"window.close();return false;\">");
          out.println("</TD>");
          out.println("</TR>");

          out.println("</TABLE>");
          out.println("</CENTER></FORM></BODY></HTML>");

        }
      }

      // Closing the writer ends the response on every branch, including the branch where menuname
      // is null.
      out.close();
   }

   /**
    * doDeleteMenu writes nothing itself. It sets the content type, and only the "Yes" path
    * produces a page, through reallyDoDelete and okWindowContents.
    */
   protected void doDeleteMenu(HttpServletRequest req,
                               HttpServletResponse res, String operation) throws
           javax.servlet.ServletException, java.io.IOException {

      NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.
              getLocale(req), "admindeletemenus");
      res.setContentType("text/html; charset=utf-8");

      String menuName = req.getParameter("menuname");

      // A missing operation or an empty menu name ends here with nothing written. For example,
      // Op="OK" with no menuname matches the translated OK label, but that branch is empty.
      if (operation == null || menuName == null || menuName.length() == 0) {
        
         if(translator.str("confirm.ok", _CONFIRM_OK).equals(operation)) {
            // if "ok" is chosen do nothing...
         }

      } else
	if (!MenuBox.getInstance().isMenuDeleteable(menuName)) {
           // Reserved menus are never deleted, even if requested directly.
	  LogFile.println("Deletion of reserved Menu"+menuName+" was prevented.");
        } else {
            // Comparing with the untranslated constant means a translated button label sent as Op,
            // such as a localized "Yes", does not trigger the delete.
            if (_CONFIRM_YES.equals(operation))
         reallyDoDelete(menuName, req, res);
      }
   }

   protected void reallyDoDelete(String menuName, HttpServletRequest req,
                                 HttpServletResponse res) throws
           javax.servlet.ServletException, java.io.IOException {
      NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.
              getLocale(req), "admindeletemenus");

      // The menu is identified to MenuBox only by its name, wrapped in a MenuDescription inside a
      // DeleteMenuRequest.
      MenuDescription description = new MenuDescription(menuName);
      DeleteMenuRequest request = new DeleteMenuRequest(description);
      MenuChangeResponse response = _menuBox.handleChangeRequest(request);

      // A failed response produces the "Failed to delete menu" text followed by the name. When the
      // response carries an exception, its message is appended in parentheses.
      if (!response.getSuccessful()) {
         Exception Ex = response.getException();
         if (Ex != null)
            okWindowContents(translator.str("reallydodelete.failedtodeletemenu", "Failed to delete menu ") +
                             menuName + " ( " + Ex.getMessage() + " )", req, res, false, menuName);
	 okWindowContents(translator.str("reallydodelete.failedtodeletemenu", "Failed to delete menu ") +
                          menuName, req, res, false, menuName);
      } else  {
	// On success this message is passed along, but okWindowContents shows its own fixed success
	// text instead.
	okWindowContents(translator.str("reallydodelete.successfullydeletedmenu", "Succesfully deleted menu ") +
                                        menuName, req, res, true, menuName);
      }
   }

   /**
    * On success the page shows the fixed success text from configuremenus.success.delete.message;
    * on failure it shows the given message, entity-encoded, as an error.
    */
   protected void okWindowContents(String message, HttpServletRequest req,
                                   HttpServletResponse res, boolean success, String menuName) throws
           javax.servlet.ServletException, java.io.IOException {

      NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "admindeletemenus");
      PrintWriter out = res.getWriter();
      String[] scripts = new String[1];
      // The result page loads menudeleted.js from the application's context path. Its body onload
      // then calls NCOWebtopInit.
      scripts[0] = req.getContextPath()+"/Admin/scripts/menus/menudeleted.js";
      pageHeading(req, out,
	          translator.str("pagetitle.menueditor.deletemenu", _pageTitle),
                  null, null,
		  scripts, null, null);

     out.println("<body onload=\"NCOWebtopInit();\">");
     out.println(_pageAction);

     // pass the menu name to deleted page
     out.println( "<input name=\"menuDeleted\" type=\"hidden\" value=\"" + Utility.convertToEntities(menuName) + "\">");

     String heading = translator.str("configuremenus.delete.heading", "Delete Menu");
     String successMessage = success ? translator.str("configuremenus.success.delete.message", "Menu has been successfully deleted.") : Utility.convertToEntities(message);
     showMessage(req, out, success ? NCOHandlerServlet.MessageType.SUCCESS : NCOHandlerServlet.MessageType.ERROR, heading, successMessage);

     out.println("<TABLE BORDER=\"0\" WIDTH=\"100%\">");
     out.println("<TR>");
     out.println("<TD ALIGN=\"center\" STYLE=\"align:center;\">");
     // The OK button closes the window and returns false, so this result form is never posted
     // back.
     out.print("<INPUT TYPE=\"submit\" NAME=\"Op\" value=\"");
     out.print(translator.str("confirm.ok", _CONFIRM_OK));
     out.println("\" onclick=\"window.close();return false;\">");
     out.println("</TD>");
     out.println("</TR>");
     out.println("</TABLE>");

     out.println("</CENTER></FORM></BODY></HTML>");
     out.close();

  }
}
