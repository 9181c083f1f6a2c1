/*
 * Serves the POST-only flow for changing an existing CGI registration, using the inherited
 * AdminChangeCgi rendering and update helpers. doPost first stores a translated return label and
 * this servlet's form action in the parent's fields, checks admin access, then branches on the
 * "Op" parameter. With no Op, doModifyCgiPage draws the edit form for the CGI named in "cgis".
 * With any Op, doProcessOperation either redirects back to the CGI list for Cancel or the return
 * label, or calls doModifyCgiOperation, which applies the update and then redirects or shows an
 * error.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.CgiChangeResponse;
import com.velvedex.wave.servlets.CgiDescription;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//The Servlet used to modify cgi descriptions
public class AdminModifyCgi extends AdminChangeCgi
{
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   private static final String _pageTitle  = "Modify CGI Registration";
   
   private boolean printFailureMessage = true;
   
   private final String _errorModify = "Error while modifying CGI";
   /**
    * The English default for the return label. doPost stores the translated copy in the parent's
    * errorReturnValue field.
    */
   private static       String errorReturnValue = "Back";
   
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
   }

   public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      NCWTranslator tran = 
         _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminmodifycgi");

      // Both inherited fields are set before validation and dispatch, so any later rendering in
      // this request that reads them gets the translated label and this servlet's ModifyCgi form
      // action.
      super.errorReturnValue = tran.str("error.returntocgiregistration",
                                                  errorReturnValue);

      // Form action used by the parent class
      super.pageAction = "<form name=\"cgi\" action= \"" + req.getContextPath() + "/Admin/cgi/ModifyCgi/\" method=\"POST\">";

      // get all request parameters as UTF-8 encoded strings
      req.setCharacterEncoding("UTF-8");

      if (!adminPageValidate(req, res, printFailureMessage))
          return;
      
      String operationType = req.getParameter("Op");
      // A missing Op means the form has not been shown yet. Any Op value, including the empty one
      // the form's hidden field starts with, goes to doProcessOperation.
      if (operationType == null)
      {
         doModifyCgiPage(req, res);
      }
      else
      {
         doProcessOperation(req, res, operationType);
      }
   }

   protected void doProcessOperation(HttpServletRequest req,
                                     HttpServletResponse res, String opType)
      throws ServletException, IOException
   {
      // Needs an existing session: the locale is read from its "login.locale" attribute, and
      // getSession(false) does not create one.
      NCWTranslator tran = 
              _tranFactory.
                    getTranslator((Locale)req.getSession(false).getAttribute("login.locale"), 
                                  "adminaddcgi");
      
      // cancel out if not OK
      if (opType.equals("Cancel") || 
         opType.equals( tran.str("error.returntocgiregistration", errorReturnValue) ) )
      {
         // Returns right after the redirect, so no update is attempted for a cancelled request.
         res.sendRedirect(req.getContextPath() + "/Admin/cgi/");
         return;
      }
      
      doModifyCgiOperation(req, res);
   }

   protected void doModifyCgiOperation(HttpServletRequest req,
                                       HttpServletResponse res)
      throws ServletException, IOException
   {
      NCWTranslator tran = 
              _tranFactory.
                    getTranslator((Locale)req.getSession(false).getAttribute("login.locale"), 
                                  "adminmodifycgi");
      
      CgiChangeResponse response = doUpdateRequest(req, 1);
      Exception exception = response.getException();
      // Only a failure that carries an exception produces an error page, using the exception's
      // message as the detail. A failure without an exception redirects to the CGI list, the same
      // as a success.
      if (response.getSuccessful() == true)
      {
         res.sendRedirect(req.getContextPath() + "/Admin/cgi/");
      }
      else
      {
         if (exception != null)
         {
            String error = exception.getMessage();
            errorMessage(req, res, tran.str("errormessage.modifyingcgi", _errorModify), error);
         }
         else
         {
            res.sendRedirect(req.getContextPath() + "/Admin/cgi/");
         }
      }
   }

   public void doModifyCgiPage(HttpServletRequest req,
                               HttpServletResponse res)
      throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator tran = 
         _tranFactory.getTranslator(locale, "adminmodifycgi");
      
      String cgiName = req.getParameter("cgis");
      // A missing or empty "cgis" parameter produces an error page in place of the form.
      if (cgiName == null || cgiName.length() == 0)
      {
         errorMessage(req, res, tran.str("errormessage.modifyingcgi", _errorModify),
                      tran.str("errormessage.noCGIformodification", 
                               "No CGI was selected. Select a CGI before clicking Modify."));

         return;
      }
      
      // The first include serves the "adminmodifycgi" resource bundle to the page's scripts. The
      // second adds the CGI editing script.
      String[] scripts = new String[] 
         { req.getContextPath () + 
           "/scripts/ncw-i18n-js-support.jsp?resourcename=adminmodifycgi" ,
           req.getContextPath() + "/Admin/scripts/cgi/editcgi.js"
         };
      
      res.setContentType ( "text/html; charset=utf-8" );
      PrintWriter out = res.getWriter ( );
      pageHeading(req, out, tran.str("page.title.cgiregistrationmodify","Modify CGI Registration"),
                  null, null, scripts, null, null);
      out.println("<body onload=\"NCOWebtopInit();\">");
      
      CgiDescription cgi = getCgiDescription(cgiName);
      doPageHead ( out, tran.str("page.title.cgiregistrationmodify","Modify CGI Registration"), null ); 
      out.println(super.pageAction);
      // Op starts out empty, and doPost treats an empty Op as an operation because it only checks
      // for null.
      out.println ( "<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">" );
      drawCgiComponents(req, out, cgi, 1, locale);
   }
}
