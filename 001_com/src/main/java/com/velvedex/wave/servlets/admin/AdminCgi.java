package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.CGIManager;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin servlet listing registered CGIs. Both GET and POST require admin validation, and POST
 * simply redirects to the admin home page.
 */
public class AdminCgi extends NCOAdminServlet
{
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
	protected CGIManager       _cgiManager = CGIManager.getInstance();
	private static final String _pageTitle = "CGI Registry";
	/**
	 * boolean field to print the failure message when validation by Admin fails.
	 */
 	boolean                    printFailureMessage = true;
	/**
	 * This is the common get method for the servlet.
	 * 
	 * @param req The HttpServletRequest instance
	 * @param res The HttpServletResponse instance
	 * 
	 * @use adminPageValidate( req, res, printFailureMessage )
	 * @use processMainPage( req, res )
	 */
	public void doGet(HttpServletRequest  req, HttpServletResponse res)
	throws ServletException, IOException
	{
		if ( !adminPageValidate(req, res, printFailureMessage) )
		{
			// No admin access so return without doing get.
			return ;
		}
				
		processMainPage( req, res );
		
	}

	/**
	 * This is the common post method for the servlet.
	 * 
	 * @param req The HttpServletRequest instance
	 * @param res The HttpServletResponse instance
	 * 
	 * @use doHandlePost( req, res )
	 */
	public void doPost(HttpServletRequest  req, HttpServletResponse res)
	throws ServletException, IOException
	{
		if ( !adminPageValidate(req, res, printFailureMessage) )
		{
			// No admin access so return without doing post.
			return ;
		}
		doHandlePost( req, res );
	}

	/**
	 * Handles a validated post by redirecting to the admin page.
	 * 
	 * @param req The HttpServletRequest instance
	 * @param res The HttpServletResponse instance
	 * 
	 */	
	protected void doHandlePost( HttpServletRequest  req, HttpServletResponse res )
		throws ServletException, IOException
	{
		// POST never changes anything here. The Register, Modify and Unregister buttons retarget
		// the form to their own servlets through doSubmitForm.
		res.sendRedirect( req.getContextPath() + "/Admin/" );
	}
	
	/**
	 * Writes the page listing the registered CGIs.
	 * 
	 * @param req The HttpServletRequest instance
	 * @param res The HttpServletResponse instance
	 * 
	 * @use pageHeading( req, out, title, null, getScript() )
	 * @use getFormSelectSize()
	 * 
	 */
	public void processMainPage( HttpServletRequest  req, HttpServletResponse res )
		throws ServletException, IOException
	{
		NCWTranslator translator = _tranFactory.getTranslator( I18NLocale.getLocale(req), "admincgi");
		String cgis[];
		res.setContentType("text/html; charset=utf-8");

		PrintWriter out = res.getWriter();
		
		pageHeading( req, out, translator.str("pagetitle.cgiregistration", "CGI Registry"), null, getScript() );

		// The default form action points back at this servlet. This is used only if the form is
		// submitted without the script setting a target.
		String _pageAction = "<FORM name=\"cgi\" action=\"" + req.getContextPath() + "/Admin/cgi/" + "\" METHOD=\"POST\">";
		out.println( _pageAction );
		out.println("<table border=\"0\" cellspacing=\"4\" cellpadding=\"1\" class=\"\">");
		out.println("<TR><TD>");
		out.println("<label for=\"cgilist\">");
		out.println(translator.str("cgiregistration.label.availablecgi", "Available CGIs:"));
		out.println("</TD></TR>");
		out.println("<TR><TD>");
		out.println("<SELECT NAME =\"cgis\" id=\"cgilist\" SIZE=\"" + getFormSelectSize() +"\" style=\"width:" + getFormSelectWidth() + ";\">");
		cgis = _cgiManager.getRegisteredCgiNames();
		// Names are sorted for the request locale, so the list order follows that language's
		// collation.
		cgis = Utility.sortStringArray(cgis, I18NLocale.getLocale(req));

		for (int i = 0; i < cgis.length; i++)
			out.println( "<OPTION VALUE =\"" + Utility.convertToEntities( cgis[i] ) +"\">" + Utility.convertToEntities( cgis[i] ) +"</OPTION>" );

		out.println("</SELECT>");
		out.println("</TD></TR></TABLE>");
		out.println("<br><div class=\"isc-section-header\"></div><br>");
		out.println("<TABLE border=0>");
		out.println("<TR><TD>");
		// All three buttons share the name Op. The operation is chosen by the target URL, not by
		// the button value.
		out.println("<INPUT TYPE = button VALUE = \"" + translator.str("registeredcginames.register", "Register") + "\" NAME =\"Op\" onclick =\"doSubmitForm( '" +
					req.getContextPath() + "/Admin/cgi/AddCgi/"+
					"' , 'cgi' ) ; \">");
		out.println("</TD><TD>");
		out.println("<INPUT TYPE = button VALUE = \"" + translator.str("registeredcginames.modify", "Modify") + "\" NAME =\"Op\" onclick =\"doSubmitForm( '" +
					req.getContextPath() + "/Admin/cgi/ModifyCgi/"+
					"' , 'cgi' );  \">");
		out.println("</TD><TD>");
		out.println("<INPUT TYPE = button VALUE = \"" + translator.str("registeredcginames.unregister", "Unregister") + "\" NAME =\"Op\" onclick =\"doSubmitForm( '" +
					req.getContextPath() + "/Admin/cgi/DeleteCgi/"+
					"' , 'cgi' );\">");
		out.println("</TD>");
		if (helpButtonRequired())
		{
			out.println("<TD>");
			writeHelpButton(out,  req.getContextPath() + "/help/BABBDGBF.html", null, null, translator);
			out.print("</TD>");
		}
		out.println("</TR></TABLE>");
		out.println("</FORM></BODY></HTML>");
		// The writer is closed here, so nothing can be added to the page after this method
		// returns.
		out.close();
	}
	
	/**
	 * Returns the script for the cgi page.
	 */
	
	public String getScript()
	{
		// The script sets the form's action to the given URL and submits it. It is the counterpart
		// of the onclick handlers written in processMainPage.
		StringBuffer buffer = new StringBuffer( "function doSubmitForm( target , formName )\n" );
		buffer.append("{\nwindow.document.forms[ formName ].action = target;\n" );
		buffer.append("window.document.forms[ formName ].submit();\n}\n");
		return buffer.toString();
}
	

}
