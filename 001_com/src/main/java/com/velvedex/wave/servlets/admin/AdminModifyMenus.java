/*
 * Handles the menu editor for an existing menu; GET requests are passed straight to doPost. doPost
 * checks admin access and reads the numeric "operationType" parameter. A missing value, a
 * non-numeric value, 0 or 1 goes through handleStandardRequest, which either draws the edit form
 * for "menuname" or applies the update and writes a success page. Any other number goes through
 * handleBinaryRequest, which applies an update when "Op" is present and then redirects either back
 * to this page or to the sibling AddMenu page. handleCallBack runs after every successful update,
 * on both paths.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.menus.MenuChangeResponse;
import com.velvedex.wave.menus.MenuDescription;
import com.velvedex.wave.menus.NoSuchMenuException;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//The Servlet used to modify menu descriptions
public class AdminModifyMenus extends AdminChangeMenus
{
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   private static final String _pageTitle = "Menus Editor";
   /**
    * This form is named "menu", which is the form name the mnemonic script built in AdminMenus
    * refers to.
    */
   private static final String _pageAction =
"<form name=\"menu\" action= \"./\" method=\"POST\">";

   private boolean printFailureMessage = true;
   
   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // doPost sets the content type and request encoding again, so calling it directly gives the
      // same behavior.
      res.setContentType ( "text/html; charset=utf-8" );
      // get all request parameters as UTF-8 encoded strings
      req.setCharacterEncoding("UTF-8");
      doPost(req, res);
   }
   
   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // Same locale choice as AdminMenus.doGet: the I18NLocale lookup only when a session already
      // exists, otherwise the server default.
      HttpSession session = req.getSession(false);
      Locale locale   = null;
      if (session != null)
      {
         locale = I18NLocale.getLocale(req);
      }
      else
      {
         locale = Locale.getDefault();
      }

      NCWTranslator tran = 
         _tranFactory.getTranslator(locale, "adminmodifymenus");

      // get all request parameters as UTF-8 encoded strings
      req.setCharacterEncoding("UTF-8");
      // Add UTF-8 capability for all HTML printed from this servlet
      res.setContentType("text/html; charset=utf-8");
      // Starts at 0, which selects the standard path unless a different number is parsed.
      int operationIntType = 0;
      
      if (!adminPageValidate(req, res, printFailureMessage))
          return;
            
      String operationType = req.getParameter("operationType");
      if (operationType == null || operationType.length() == 0)
      {
         handleStandardRequest(req, res);
         return;
      }
      else
      {
         try
         {
            // A non-numeric value such as "abc" throws, gets logged and falls back to 0, so it is
            // handled as a standard request. "3" takes the binary path.
            operationIntType = Integer.parseInt (operationType);
         }
         catch (Exception Ex)
         {
            Utility.printStackTrace (Ex);
            operationIntType = 0;
            // ok, not a binary request so we'll just
            // do as we've always done...
         }
      
         
         if (operationIntType == 0 ||
             operationIntType == 1)
         {
            handleStandardRequest(req, res);

         }
         else
         {
            Utility.debug (8, "AdminModifyMenus:handling binary request");
            handleBinaryRequest (req, res, operationIntType);
         }
      }
   }

   protected void handleBinaryRequest (HttpServletRequest req, 
                                       HttpServletResponse res,
                                       int operationIntType)
      throws ServletException, IOException
   {
      String operation = req.getParameter("Op");
      MenuChangeResponse response = null;

      // Both return values are discarded.
      req.getServerName();
      req.getServerPort ();
      
      String uri = req.getRequestURI ();
      String base = buildRedirectURL (req, uri);
      // Searching from length-2 skips a trailing slash, so both "/ctx/Admin/menus/ModifyMenu/" and
      // "/ctx/Admin/menus/ModifyMenu" become "/ctx/Admin/menus/AddMenu/".
      String page = uri.substring (0, uri.lastIndexOf ("/", uri.length() - 2)) + "/AddMenu/";      
      String addBase = buildRedirectURL (req, page);
      String newMenuToEditName = req.getParameter ("editmenuname");
      String menuName = req.getParameter ("menuname");

      // Apply the update, then redirect either back to this page or to the AddMenu page
      if (operation != null)
      {
         // A failed update sends an error status; a successful one runs the callbacks and the
         // redirect below.
         response = doUpdateRequest(req, 1);
         if (response.getSuccessful() == false)
         {
            // The stack trace is printed only when the failure carries an exception and debugging
            // is on. The error status is sent either way.
            if (response.causedException() == true &&
                Utility.debug())
            {
               Utility.printStackTrace (response.getException ());
            }
            res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "Menu update failed");
            return;
         }
         else
         {
            handleCallBack (req);
         }
      }
      // 2: add, then edit an existing menu
      if (operationIntType == 2)
      {
         // Redirects back to this page for the named menu. URLEncoder turns "My Menu" into
         // "My+Menu". If editmenuname is missing, only a debug line is logged and no redirect is
         // sent.
         if (newMenuToEditName != null)
         {
            String redirectUrl = base + "?menuname=" + URLEncoder.encode (newMenuToEditName, "UTF-8");
            res.sendRedirect (redirectUrl);
         }
         else
         {
            Utility.debug (1, "No new Menu Name to edit on action : _ACTION_ADD_EDIT_EXISTING ");   
         }
      }
      else 
      {
         // Starts with the raw name, so if encoding throws, the redirect still goes out with the
         // name unencoded.
         String callBackMenuName = menuName;
         try
         {
            callBackMenuName = URLEncoder.encode (menuName, "UTF-8");
         }
         catch (UnsupportedEncodingException ex)
         {
            Utility.printStackTrace (ex);
         }
         
         // Every binary type other than 2 ends on the AddMenu page, and callbackmenuname carries
         // the menu being edited.
         res.sendRedirect (addBase + "?callbackmenuname=" + callBackMenuName);
         
      }
   }

   protected void handleStandardRequest(HttpServletRequest req,
                                        HttpServletResponse res)
   throws ServletException, IOException
   {
      // No Op means the form is being requested. Any Op is treated as a submitted change.
      String operation = req.getParameter("Op");
      if (operation == null)
      {
         doModifyMenuPage(req, res);
      }
      else
      {
         doProcessOperation(req, res, operation);
      }
   }

   protected void doProcessOperation(HttpServletRequest req,
                                     HttpServletResponse res, String opType)
      throws ServletException, IOException
   {
      // cancel out if not OK
      if (opType.equals("Cancel"))
         return;
      
      doModifyMenuOperation(req, res);
   }

   protected void doModifyMenuOperation(HttpServletRequest req, 
                                        HttpServletResponse res)
   throws ServletException, IOException
   {
      Locale loc = I18NLocale.getLocale(req);
      // On success, the callbacks run before the success page is written with the name reported by
      // the response.
      MenuChangeResponse response = doUpdateRequest(req, 1);
      // A successful update writes a page; a failed one sends an error status.
      if (response.getSuccessful() == true)
      {
         handleCallBack(req);
         doSuccessfulPage (req, response.getName(), false, res, loc);
      }
      else
      {
         if (response.causedException() == true)
         {
            Utility.printStackTrace (response.getException ());
         }
         res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Menu update failed");
      }
   }
   
   public void doModifyMenuPage ( HttpServletRequest req, HttpServletResponse res )
      throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      
      NCWTranslator tran =
            _tranFactory.getTranslator(locale,
                                     "adminmodifymenus");

      res.setContentType ( "text/html; charset=utf-8" );
      PrintWriter out = res.getWriter ( );
      
      String [] styleSheets = 
         new String[] { req.getContextPath() + "/Admin/stylesheets/menus/menuchange.css"};

      // Write Includes for menu and utility scripts
      String [] scripts = 
         new String [] { req.getContextPath() + "/scripts/ncw-i18n-js-support.jsp?resourcename=adminmodifymenus" ,
                         req.getContextPath() + "/Admin/scripts/menus/menuchange.js"};

      MenuDescription menu = null;
      // A missing or empty menuname logs a debug line and returns before any HTML is written. An
      // unknown name is logged and leaves menu null, which is still passed to getScript and
      // drawMenuFormComponents.
      String menuName = req.getParameter ("menuname");

      if (menuName != null && menuName.length() != 0)
      {
         try
         {
            menu = getMenuDescription (menuName);
         }
         catch (NoSuchMenuException nsme)
         {
            Utility.printStackTrace (nsme);
         }
      }
      else
      {
         Utility.debug (1, "No menu Name found!!");
         return;
      }
      
      
      // The menu-specific script from getScript is embedded inline. The i18n support file,
      // menuchange.js and menuchange.css are linked.
      pageHeading(req, out, tran.str("page.title.menuseditormodifytool",_pageTitle),
                  null, getScript(menu, req),
                  scripts, null, styleSheets);

      drawMenuFormComponents(req, out, menu, false, null);
   }
}
