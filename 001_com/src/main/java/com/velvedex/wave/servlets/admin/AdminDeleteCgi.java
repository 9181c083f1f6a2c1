/*
 * Unregisters a CGI in two steps: a confirmation page, then the delete. doPost picks a translator,
 * checks admin rights, and routes on the "Op" parameter. With no Op, displayDeletePage shows a
 * Yes/No form for the CGI named in "cgis" and copies that name into a hidden "cginame" field. When
 * that form is posted back, Op holds the clicked button's text. doDeleteCgi deletes only when Op
 * equals the translated Yes, then redirects to the CGI list. The delete is carried out by
 * reallyDoDelete through the CGIManager instance, which also receives a per-request translator.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.CGIManager;
import com.velvedex.wave.servlets.CgiChangeResponse;
import com.velvedex.wave.servlets.CgiDescription;
import com.velvedex.wave.servlets.DeleteCgiRequest;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminDeleteCgi extends NCOAdminServlet
{
	private NCWTranslatorFactory _tranFactory
		= NCWTranslatorFactory.getInstance();
     private final static String _CONFIRM_YES = "Yes";
     private final static String _CONFIRM_NO = "No";
     private final static String heading = "Unregister CGI";
	/**
	 * Op equal to the translated form of this label is treated as a request to go back to the CGI
	 * list.
	 */
	String errorReturnValue = "Return to CGI Registration";
     /**
      * This is the instance returned by CGIManager.getInstance(), so the translator set in doPost
      * is set on that instance.
      */
     protected CGIManager _cgiManager = CGIManager.getInstance();
     
    private final String _errorDelete = 
    		"Error while unregistering CGI";

	public void doPost( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		NCWTranslator translator
			= NCWTranslatorFactory.getInstance().getTranslator(
				I18NLocale.getLocale(req), "admindeletecgi");
		
		registerErrorValue(translator.str("printbutton.returntocgiregistration",errorReturnValue));
		
        // Sets the inherited pageAction form tag to this servlet's DeleteCgi path.
        // displayDeletePage writes its own form tag instead.
        super.pageAction = "<form name=\"cgi\" action= \"" + req.getContextPath() + "/Admin/cgi/DeleteCgi\" method=\"POST\">";
	
		// Setting the encoding here precedes the reads of Op and cginame, so CGI names with
		// non-ASCII characters are decoded correctly.
		req.setCharacterEncoding("UTF-8");
		// Set a translator for the request locale on the CGI manager.
		_cgiManager.setTranslator( _tranFactory.getTranslator(
				I18NLocale.getLocale(req), "cgimanager") );

		String action = null;

		// check admin privs.
		if ( !adminPageValidate(req, res, true) )
		{
			return;
		}
		
		// check to see if we should delete
		if ((action = req.getParameter("Op")) != null)
		{
			// The comparison uses translated text, so it must use the same key and default as the
			// label registered at the top of doPost.
			if (translator.str("printbutton.returntocgiregistration",errorReturnValue).equals( action ))
			{
				res.sendRedirect(req.getContextPath() + "/Admin/cgi/");
			}
			else
			{
				// action is "yes" or "no"
				doDeleteCgi(req, res, action, translator);
			}
		}
		else
		{
			// display the delete query
			displayDeletePage(req, res, translator);
		}
	}

	protected void doDeleteCgi(
		HttpServletRequest req, HttpServletResponse res, String action,NCWTranslator translator)
		throws ServletException, IOException
	{
		String cgiName = null;

		cgiName = req.getParameter("cginame");

		
		// With no cginame there is nothing to delete, so an error page is written and no redirect
		// happens.
		if(cgiName==null){
			errorMessage(req, res, 
						translator.str("errormessage.unregisteringcgi",
						_errorDelete), 
						translator.str("errormessage.noCGIforunregistration",
						"No CGI was selected. Select a CGI before clicking Unregister."));
						return;
		}
		// The key and default must match the Yes button at the confirmation page. Any other Op
		// value, such as the translated No, skips the delete and only redirects.
		if (translator.str("cgi.regisration.yes", _CONFIRM_YES).equals(action)) {
            reallyDoDelete(cgiName);
		}

		// send user back to the main cgi page
		res.sendRedirect(req.getContextPath() + "/Admin/cgi/");
	}

          protected void reallyDoDelete(String cgiName) {
               DeleteCgiRequest request = null;
               CgiDescription description = new CgiDescription(cgiName);
               request = new DeleteCgiRequest(description);
               // The outcome is only logged. Whether the delete succeeds or fails, the caller
               // still redirects to the CGI list without showing a message.
               CgiChangeResponse response = _cgiManager.changeCgi(request);

               if (!response.getSuccessful()) {
                    Exception Ex = response.getException();
                    LogFile.println("Unregistration  of Cgi " + cgiName + " failed.");
                    // The exception may be null on failure, so only the "failed" line is logged in
                    // that case.
                    if (Ex != null)
                         LogFile.println(Ex.getMessage());
               }
          }

	protected void displayDeletePage( HttpServletRequest req, HttpServletResponse res, NCWTranslator translator)
    throws ServletException, IOException{
		res.setContentType("text/html; charset=utf-8");
		String cgiName  = req.getParameter("cgis");
		// make sure we have a cgi to display, if not, errorOut
		String action = req.getParameter("Op");
		// When this method is reached from doPost, Op is null, so a missing cgis parameter always
		// leads to the error page.
		if (null == cgiName && !translator.str("printbutton.returntocgiregistration",errorReturnValue).equals(action) ) {
			            errorMessage(req, res, 
			            			 translator.str("errormessage.unregisteringcgi",_errorDelete), 
			            			 translator.str("errormessage.noCGIforunregistration",
							"You have not selected a CGI for unregistration."));
                    return ;
			          }
        PrintWriter out = res.getWriter();
		writeMessageHeader( req, out, 
				translator.str("heading.confirmunregistercgi",heading),
				null);
                String pageAction = "<form name=\"cgi\" action= \"" + req.getContextPath() + "/Admin/cgi/DeleteCgi/\" method=\"POST\">";
                out.println(pageAction);
		// Copies the chosen name from cgis into cginame, which is the parameter doDeleteCgi reads
		// on the next post.
		out.print("<input type=\"hidden\" name=\"cginame\" value=\"");
		out.print(cgiName == null ? cgiName : Utility.convertToEntities(cgiName));
		out.println("\">");
		
		out.println("\t\t\t\t\t<table border=\"0\" width=\"100%\">");

		// display the are you sure? message
		out.println("<tr>");
		out.println("<td align=\"center\" class=\"bordersegment\" colspan=\"2\" style=\"align:center;\" >");
        // The name is entity-encoded before formatting because the message is embedded in HTML.
        // For example, "myscript" yields "Are you sure you want to unregister the CGI myscript? ".
        Object[] args = new Object[]{cgiName == null ? cgiName : Utility.convertToEntities(cgiName)};
        String message= translator.format("prompt.surewanttounregisterCGI", "Are you sure you want to unregister the CGI {0}? ", args);
		showMessage(
				req,
				out,
				NCOHandlerServlet.MessageType.CONFIRM,
				translator.str("heading.confirmunregistercgi",heading),
				message);

		out.println("</td></tr>");

		// display yes and no buttons
		out.println("<tr>");
		out.println("<td class=\"bordersegment\" colspan=2 align=\"center\" style=\"align:center;\" class=\"bordersegment\">");
		out.println("<table border=0 class=\"bordersegmenttable\">");
		out.println("<tr><td class=\"bordersegment\">");
		// Both submit buttons are named Op, so the browser sends only the value of the clicked
		// one; doDeleteCgi compares that value with the translated Yes.
		out.print("<input type=\"submit\" name=\"Op\" value=\"");
		out.print(translator.str("cgi.regisration.yes",_CONFIRM_YES));
        out.println("\" >");
		out.println("</td>");
		out.println("<td align=\"center\" style=\"align:center;\">");
		out.print("<input type=\"submit\" name=\"Op\" value=\"");
		out.print(translator.str("cgi.registration.no",_CONFIRM_NO));
        out.println("\" >");
                out.println("</td></tr></table>");
		out.println("</td></tr></table>");

		out.println("</form></body></html>");
		out.close();
	}
}
