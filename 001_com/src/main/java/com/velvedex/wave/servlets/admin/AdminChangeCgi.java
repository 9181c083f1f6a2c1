package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.AddNewCgiRequest;
import com.velvedex.wave.servlets.CGIManager;
import com.velvedex.wave.servlets.CgiChangeRequest;
import com.velvedex.wave.servlets.CgiChangeResponse;
import com.velvedex.wave.servlets.CgiDescription;
import com.velvedex.wave.servlets.ModifyExistingCgiRequest;
import com.velvedex.wave.utility.Utility;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for the add and modify CGI servlets. It turns request parameters into a CgiDescription,
 * sends changes to the shared CGIManager and draws the CGI form.
 */
public abstract class AdminChangeCgi extends NCOAdminServlet
{

	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

	/**
	 * The shared CGI manager used to look up and change CGIs.
	 */
	protected static CGIManager _cgiManager = CGIManager.getInstance();
	/**
	 * A static value refering to the title of the parameter whose value
	 * represents the CGI name.
	 */
	protected static final String _CGI_NAME = "cginame";
	/**
	 * A static value refering to the title of the parameter whose value
	 * represents the ACL names for the CGI.
	 */
	protected static final String _ACLS = "acls";
	/**
	 * A static value refering to the title of the parameter whose value
	 * represents the filename for the XSL file for the CGI.
	 */
	protected static final String _FILE_NAME = "filename";
	/**
	 * A static value refering to the title of the parameter whose value
	 * represents whether the CGI is able to use Smart pages.
	 */
	protected static final String _USE_SMART = "useSmartCommands";
	/**
	 * A static string representing the operation value to save.
	 */
	protected static final String _CGI_SAVE = "Save";
	/**
	 * A static string representing the operation value to modify.
	 */
	protected static final String _CGI_MODIFY = "Modify";
	/**
	 * A statoic string represening the parameter value to cancel.
	 */
	protected static final String _CGI_CANCEL = "Cancel";
	/**
	 * An integer representing the add action .
	 */
	protected static final int _ACTION_ADD = 0;
	/**
	 * An integer representing the modify action .
	 */
	protected static final int _ACTION_MODIFY = 1;
	
	/**
	 * Dummy constructor
	 */
	
	public AdminChangeCgi()
	{
		super();
	}
	
	/**
	 * Returns a CgiDescription instance that was built from the parameters
	 * in the given HttpServletRequest.
	 * 
	 * @param req HttpServletRequest object
	 */	
	protected CgiDescription getCgiDescription(HttpServletRequest  req)
	{
		CgiDescription description = new CgiDescription();
		
		setDescriptionName( description, req );
		setDescriptionAcls( description, req );
		setDescriptionFileName( description, req );
		setDescriptionUseSmart( description, req );
		return description;
	}
	/**
	 * 
	 * @param req a HttpServletRequest instance
	 * @param action An integer represening the action is to be done : ACTION_MODIFY or ACTION_ADD.
	 * 
	 * @use setTranslator( _tranFactory.getTranslator( ) ) ;
	 * @use getCgiDescription( req )
	 * @use  _cgiManager.changeCgi( changeRequest )
	 */
	protected CgiChangeResponse doUpdateRequest(HttpServletRequest  req, int action)
	{
		// The translator is set on the shared singleton for each request, so the manager's
		// messages use this request's locale. Concurrent requests overwrite each other's setting.
		_cgiManager.setTranslator( _tranFactory.getTranslator( I18NLocale.getLocale( req ), "cgimanager" ) );

		CgiDescription description = getCgiDescription( req );
		CgiChangeRequest changeRequest = null;

		// Only _ACTION_ADD creates an add request. Any other value, not just _ACTION_MODIFY, is
		// sent as a modification.
		if ( action == AdminChangeCgi._ACTION_ADD )
			changeRequest = new AddNewCgiRequest( description );
		else
			changeRequest = new ModifyExistingCgiRequest( description );

		return _cgiManager.changeCgi( changeRequest );
	}
	/**
	 * Returns a CgiDescription instance that was built from the parameters
	 * that name uniquely identifies the cgi.
	 * 
	 * @param name of cgi
	 */
	protected CgiDescription getCgiDescription(String cgiName)
	{
		CgiDescription description;
		
		try{
			// Any lookup failure gives an empty description, so callers never get null from this
			// path and draw a blank form instead.
			description = _cgiManager.getCgiDescription( cgiName );
		}
		catch(Exception Ex){
			description = new CgiDescription();
		}
		return description;
	}
	
	/**
	 * Sets the cgi name in a given description using the parameters
	 * from a given HttpServletRequest.
	 * 
	 * @param req HttpServletRequest object
	 * @param description A CgiDescription instance
	 */
	
	protected void setDescriptionName( CgiDescription description, HttpServletRequest  req )
	{
		String name = req.getParameter( _CGI_NAME );
		description.setName(name);
	}
	
	/**
	 * Sets whether the cgi uses smart commands already.
	 * 
	 * @param req HttpServletRequest object
	 * @param description A CgiDescription instance
	 */
	
	protected void setDescriptionUseSmart( CgiDescription description, HttpServletRequest  req )
	{
		String useSmart = req.getParameter( _USE_SMART );
		// A checkbox is only posted when it is ticked, so presence means true and absence means
		// false; the value itself is ignored.
		description.setUseSmartCommands( useSmart != null );
	}
	
	/**
	 * Sets the cgi acl names in a given description using the parameters
	 * from a given HttpServletRequest.
	 * 
	 * @param req HttpServletRequest object
	 * @param description A CgiDescription instance
	 * 
	 * @use getAclsFromRequest( req )
	 * @use description.setAcls( acls )
	 */
	protected void setDescriptionAcls( CgiDescription description, HttpServletRequest  req )
	{
		String[] acls = getAclsFromRequest( req );
		description.setAcls( acls );
	}
	
	/**
	 * Sets the filename in a given description using the parameters
	 * from a given HttpServletRequest.
	 * 
	 * @param req HttpServletRequest object
	 * @param description A CgiDescription instance
	 */
	
	protected void setDescriptionFileName( CgiDescription description, HttpServletRequest  req )
	{
		String fileName = req.getParameter( _FILE_NAME );
		description.setFileName(fileName);
	}
	
	/**
	 * Returns an array of acl names for a CGI, given a 
	 * HttpServletRequest.
	 * 
	 * @param req HttpServletRequest object
	 * 
	 */
	protected String[] getAclsFromRequest(HttpServletRequest  req)
	{
		String aclString = req.getParameter( _ACLS );
		String[] acls = null;
		StringTokenizer tokens = null;
		int i=0;

		// A missing or empty parameter gives an empty array, never null.
		if ( (aclString == null) || (aclString.length() == 0) )
			return new String[0];
		else
		{
			// StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"} and countTokens
			// matches the loop exactly. Spaces around the commas are kept.
			tokens = new StringTokenizer( aclString, "," );
			acls = new String[ tokens.countTokens() ];
			
			while ( tokens.hasMoreTokens() )
				acls[i++] = tokens.nextToken();
		
			return acls;
		}
	}
	
	/**
	 * Writes html for the cgi components defined by a
	 * CgiDescription instance.
	 * 
	 * @param req HttpServletRequest object
	 * @param out PrintWriter object
	 * @param description CgiDescription object
	 * @param action An integer represening the action is to be done : ACTION_MODIFY or ACTION_ADD.
	 * @param locale the locale used to translate the page
	 */	
	protected void drawCgiComponents(HttpServletRequest  req, PrintWriter out, CgiDescription description, int action, Locale locale)
	{
		NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangecgi");
		
		out.println( "<TABLE BORDER=0 width=\"100%\" cellpadding=1 cellspacing=4>" );
		out.println("<tr><td>");
		out.println("<table border=0 cellpadding=1 cellspacing=4 class=\"\">");
		out.println("<tr>");

		// In add mode the name is an editable empty field. In modify mode it is sent back as a
		// hidden field and shown as text, so it cannot be changed.
		if (action == AdminChangeCgi._ACTION_ADD)
		{
			out.println("<td scope=\"row\" align=\"left\" class=\"\"><label for=\"printlabel_" + _CGI_NAME + "\" >" + translator.str("printlabel.cginame", "Name: "));
			out.println("</label></td>");
			out.print("<td align=\"left\" class=\"\"><input type=\"text\" class=\"textfield-required\" name=\"" + _CGI_NAME + 
								"\" id=\"printlabel_" +  _CGI_NAME + "\" value=\"\" size=\"40\">");
		}
		else{
			out.println("<td scope=\"row\" align=\"left\" class=\"\"><label for=\"printlabel_" + _CGI_NAME + "\" >" + translator.str("printlabel.cginame", "Name: "));
			out.println("</label></td>");
			out.println("<td align=\"left\">");
			out.print("<input type=\"hidden\" name=\"" + _CGI_NAME + "\" id=\"printlabel_" +
								_CGI_NAME + "\" value=\"" + toHtml( description.getName() ) );
			out.println("\">");

			out.print("<label>"+toHtml( description.getName() )+"</label>");
		}
		out.println("</td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td class=\"\"><label for=\"description_usesmartcards\" > ");
		out.println(translator.str("description.usesmartcards", "Use Smartpage commands:"));
		out.println("</label></td>");
		out.println("<td align=\"left\" class=\"\">");
		out.print("<input type=\"checkbox\" class=\"checkbox\" name=\""+_USE_SMART+"\" id=\"description_usesmartcards\" "); 

		// The null checks below allow add mode to be called with a null description.
		if ( ( description != null ) && ( description.useSmartCommands() ) )
				out.print(" checked " );

		out.print("> </td> </tr>");
		out.println("<tr>");
		out.println("<td class=\"\"><label for=\"description_filename\" >");
		out.println(translator.str("description.filename", "File name:"));
		out.println("</label></td>");
		out.println("<td align=\"left\" class=\"\">");
		out.print("<input type=\"text\" class=\"textfield-required\" name=\""+_FILE_NAME+"\" id=\"description_filename\" value=\"");
		if ( description != null )
			out.print(toHtml( description.getFileName() ));
		out.print("\" size=\"40\"> </td> </tr>");
		out.println("<tr>");
		out.println("<td class=\"\"><label for=\"description_accesscontrollistsforthiscgi\" >");
		out.println(translator.str("description.accesscontrollistsforthiscgi", "Groups for this CGI:"));
		out.println("</label></td>");
		out.println("<td align=\"left\" class=\"\">");
		out.println("<input type=\"button\" name=\"openAclWindow\" value=\"" + translator.str("description.acls", "Groups...") + "\" onclick=\"NCOWebtopShowAclsDialog();\">");
		// The ACL list goes back as one hidden comma-separated value. getAclsFromRequest splits it
		// on commas when the form is posted.
		out.print("<input type=\"hidden\" name=\""+_ACLS+"\" value=\"");
		if ( description != null )
			out.print(toHtml( description.getAclsString() ));
		out.print("\" > </td> </tr>");

		out.println("</table>");
		out.println("</td></tr>");
		out.println("</table>");
		
		printButtons(req, out, action, locale);

		// The writer is closed here, so the caller cannot write more output after drawing the
		// components.
		out.println("<body></html>");
		out.close();
	}
	/**
	 * Writes html for the bottons of the cgi page.
	 * 
	 * @param req HttpServletRequest instance
	 * @param out PrintWriter instance used to write the html
	 * @param action an integer represening the current action.
	 * @param locale the locale used to translate the buttons
	 */	
	protected void printButtons(HttpServletRequest  req, PrintWriter out, int action, Locale locale)
	{
		NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangecgi");
		String CGI_CANCEL = translator.str("adminchangecgi.cancel", "Cancel");
		
		out.println("<br><div class=\"isc-section-header\"></div><br>");
		out.println( "<table >" );
		out.println("<tr>");
		out.println("<td align=\"center\" class=\"\">");
		String buttonLabel = translator.str("adminchangecgi.button.save", "Save");
		
		out.println("<INPUT TYPE=button VALUE=\"" + buttonLabel + "\" onclick=\"NCOWebtopDoOK(\'" + _CGI_SAVE + "\');\" >");
		out.println("</td><td>");
		
		// Cancel sets the form's Op element to "Cancel" before submitting. This relies on the
		// first form on the page having an element named Op.
		out.println("<INPUT TYPE=button VALUE=\""+CGI_CANCEL+"\" onclick=\"document.forms[0].elements[\'Op\'].value=\'" + _CGI_CANCEL +
								"\'; submit();\" >");
		
		out.println("</td><td>");

		if (helpButtonRequired())
		{
			// Write the help button
			String helpUrl = null;
			// Both actions currently use the same help anchor.
			if (action == AdminChangeCgi._ACTION_MODIFY)
				helpUrl =  req.getContextPath() + "/help/BABBDGBF.html#BHABBBHI";
			else
				helpUrl =  req.getContextPath() + "/help/BABBDGBF.html#BHABBBHI";
			writeHelpButton(out,  helpUrl, null, null, translator);
			out.print("</td>");
		}
		
		out.println("</tr>");
		out.println( "</table>" );
	}
	
	/**
	 * Writes a table with the page info. ie. The page title
	 * 
	 * @param out PrintWriter object used to write the html
	 * @param pageTitle this title displayed in the table
	 * @param section the section appended to the title, if any
	 */
	protected void doPageHead( PrintWriter out, String pageTitle, String section )
	{
		out.println("<TABLE WIDTH=\"100%\">");
		out.println("<TR><TD ALIGN=\"LEFT\">");
		out.print("<P class=\"isc-section-header\">" + pageTitle);
		if (section != null)
			out.print(" - " + section);
		out.println("</P>");
		out.println("</TD>");

		out.println("</TR></TABLE>");
	}
	
	protected void pageHeading( HttpServletRequest  req, PrintWriter out, String pageTitle, String section, String script, String[] includeJSFiles, String embededStyle, String[] linkedSSFiles )
	{
		Locale locale = I18NLocale.getLocale(req);
		out.println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) +  "\"><head>" +  
			"<TITLE>");
		// The " - " separator is only written when both the title and the section are present.
		if (pageTitle != null)
		{
			out.print(pageTitle);
			if (section != null)
				out.print(" - ");
		}

		if (section != null)
			out.print(section);

		out.println("</title>");
		if (script != null)
		{
			out.println("<script language=\"JavaScript1.2\">");
			out.println(script);
			out.println("</script>");
		}
		
		if (includeJSFiles != null)
			appendJSIncludeFiles(out, includeJSFiles);
		
		if (embededStyle != null)
		{
			out.println("<style>");
			out.println(embededStyle);
			out.println("</style>");
		}
		if ( linkedSSFiles != null ) 
			appendCSSIncludeFiles (out, linkedSSFiles);

		// The shared stylesheet is linked after the page-specific ones.
		out.println("<link rel=stylesheet type=\"text/css\" href=\"" + NCW_STYLESHEET + "\">");
		out.println("</head>");
	}
	

	protected void appendJSIncludeFiles(PrintWriter out, String[] includeFiles)
	{
		int size = includeFiles.length;
		
		for (int i = 0; i<size; i++)
		{
			out.println("<script language=\"JavaScript1.2\" src=\"" + includeFiles[i] + "\">");
			out.println("</script>");
		}
	}
	private static String toHtml( String value )
	{
		// A null value stays null rather than becoming an empty string. Callers that concatenate
		// it will write "null".
		return value == null ? null : Utility.convertToEntities( value );
	}

	protected void appendCSSIncludeFiles (PrintWriter out, String[] includeFiles)
	{
		int size = includeFiles.length;
		for (int i=0; i < size; i++)
		{
			out.println("<link rel=stylesheet type=\"text/css\" href=\"" + includeFiles[i] + "\">");
		}
	}
	
	
}
