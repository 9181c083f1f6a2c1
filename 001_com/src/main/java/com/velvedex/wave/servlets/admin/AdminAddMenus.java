package com.velvedex.wave.servlets.admin;

import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.menus.InvalidMenuLabelException;
import com.velvedex.wave.menus.InvalidMenuNameException;
import com.velvedex.wave.menus.MenuChangeResponse;
import com.velvedex.wave.menus.MenuDescription;
import com.velvedex.wave.menus.MenuExistsException;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for adding a menu. With no operationType it draws or processes the add form; with a
 * numeric operationType other than 0 or 1 it saves the posted menu and then redirects.
 */
public class AdminAddMenus extends AdminChangeMenus
{
	private	NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
	
	// The form tag used when the page is submitted to the servlet
	private static final String _pageAction = "<form name=\"menu\" action= \"./\" method=\"POST\">";
	private boolean    printFailureMessage = true;
	/**
	 * Dummy constructor 
	 */	
	public AdminAddMenus()
	{
		super();
	}
	/**
	 * Callback methods for a HTTP get
	 * 
	 * @use doPost( req, res )
	 */	
	public void doGet( HttpServletRequest req, HttpServletResponse res )
	throws javax.servlet.ServletException, java.io.IOException
	{
		//Set the output content type.
		res.setContentType("text/html; charset=utf-8");
		req.setCharacterEncoding("UTF-8");
		// The request encoding is set here, before doPost reads any parameter, so that UTF-8 form
		// values decode correctly on GET.
		doPost( req, res );
	}

	/**
	 * Callback methods for a HTTP post
	 * 
	 * @use handleBinaryRequest( req, res, type )
	 * @use handleStandardRequest( req, res )
	 */
	public void doPost(HttpServletRequest  req, HttpServletResponse res)
	throws ServletException, IOException
	{
		int operationIntType = 0;
		String operationType = null;
		// Output content type set
		res.setContentType("text/html; charset=utf-8");

		// validated by admin
		if ( !adminPageValidate(req, res, printFailureMessage) )
		{
			// No admin access so return without doing post.
			return ;
		}

		// The admin check runs first, so an unauthorised caller never reaches any menu change
		// below.
		operationType = req.getParameter("operationType");
		
		// If null operation type do default processing.
		if ( operationType == null || operationType.length() == 0 )
			handleStandardRequest( req, res );
		else
		{
			try
			{
				// A value that is not a number, such as "abc", falls back to 0 and takes the
				// standard path rather than failing the request.
				operationIntType = Integer.parseInt(( String ) operationType);
			}
			catch ( Exception Ex )
			{
				if ( Utility.debug() )
				{
					Utility.printStackTrace(Ex);
				}
				operationIntType = 0;
			}

			// Cases 0 and 1 share one handler and case 2 falls through to default. So any value
			// other than 0 or 1, for example 7, is treated as a binary request.
			switch ( operationIntType )
			{
				case 0:
					// OK default behaviour.
				case 1:
					handleStandardRequest( req, res );
					break;

				case 2:
					// OK binary handling i.e. post back values.
				default:
					Utility.debug( 8, "AdminAddMenus:handling binary request" );
					handleBinaryRequest( req, res, operationIntType );
					break;
			}
		}
	}
	/**
	 * 
	 * @param req : Request object
	 * @param res : Response object
	 * 
	 * @param operationIntType the type of binary request such as adding a new menu
	 * 		and then editing an existing menu.
	 * 
	 * @exception ServletException
	 * @exception IOException
	 * 
	 */
	protected void handleBinaryRequest( HttpServletRequest  req, HttpServletResponse res, int operationIntType )
		throws ServletException, IOException
	{
		String operation = req.getParameter( "Op" );
		MenuChangeResponse response = null;
		req.getServerName();
		req.getServerPort();
		String uri = req.getRequestURI();
		String addBase = buildRedirectURL( req, uri );
		// This gives the sibling ModifyMenu path. Starting the search at length-2 skips a trailing
		// slash, so "/ctx/Admin/menus/AddMenu/" becomes "/ctx/Admin/menus/ModifyMenu/".
		String page = uri.substring(0, uri.lastIndexOf( "/", uri.length() - 2 ) )  + "/ModifyMenu/";
		String modBase = buildRedirectURL( req, page );
		String newMenuToEditName = req.getParameter( "editmenuname" );
		String menuName = req.getParameter( "menuname" );
		
		// The update is only attempted when an Op parameter was posted. In every case the method
		// still ends in a redirect below.
		if ( operation != null )
		{
			// This always uses action 0 (add), whatever operationIntType was.
			response = doUpdateRequest( req, 0 );

			// A failure is logged in debug mode and the form is drawn again with an error, so no
			// redirect happens in that case.
			if ( !response.getSuccessful() )
			{
				// Failed
				if ( response.causedException() )
				{
					Exception Ex = response.getException();

					if ( Utility.debug() )
						Utility.printStackTrace( Ex );
				}
				NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminaddmenus");
				handleException( req, res, response, translator.str("error.menu.not.saved", "The menu could not be saved. Please check the details and try again.") );
				return;
			}
			else
			{
				// success
				// this will call the callback url passed
				handleCallBack( req );
			}
		}

		// Type 2 redirects to the modify page for the menu named in editmenuname. If that
		// parameter is missing, nothing is written and the response stays empty.
		if ( operationIntType == 2 )
		{
			if ( newMenuToEditName != null )
			{
				// Both names are URL-encoded, so spaces or '&' in a menu name cannot break the
				// query string. A null menuName is written as the text "null".
				res.sendRedirect( modBase + "?menuname=" + encodeParameter( newMenuToEditName )
						+ "&callbackmenuname=" + encodeParameter( menuName ) );
			}
			else
				Utility.debug( 1, "No new Menu Name to edit on action : _ACTION_ADD_EDIT_EXISTING " );
		}
		else
		{
			// hard coded to the 'add_mode'
			String callBackMenuName = menuName;
			try
			{
				// URLEncoder.encode throws on a null menuName, so this path expects the menuname
				// parameter to be present.
				callBackMenuName = URLEncoder.encode(menuName, "UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				Utility.printStackTrace( ex );
			}
			res.sendRedirect( addBase + "?callbackmenuname=" + callBackMenuName );
		}
	}

	/**
	 * Returns null for null input. If UTF-8 is not supported, it returns the value unencoded.
	 */
	private static String encodeParameter( String value )
	{
		if ( value == null )
			return null;
		try
		{
			return URLEncoder.encode( value, "UTF-8" );
		}
		catch ( UnsupportedEncodingException ex )
		{
			Utility.printStackTrace( ex );
			return value;
		}
	}
	/**
	 * 
	 * @param req : Request object
	 * @param res : Response object
	 * 
	 * @exception ServletException
	 * @exception IOException
	 * 
	 * @use doAddMenuPage( req, res )
	 * @use doProcessOperation( req, res, operationType )
	 */	
	protected void handleStandardRequest( HttpServletRequest  req, HttpServletResponse res )
		throws ServletException, IOException
	{
		String operationType;

		operationType = req.getParameter( "Op" );

		// With no Op the blank add form is shown; any Op value is treated as an operation to carry
		// out.
		if ( operationType == null )
			doAddMenuPage(  req, res );
		else
		{
			doProcessOperation( req, res, operationType );
		}
	}
	/**
	 * 
	 * @param req HttpServletRequest object
	 * @param res HttpServletResponse object
	 * @param operationType a string specifying the type of operation for the binary operations.
	 * 
	 * @use doAddMenuOperation( req, res )
	 * 
	 */	
	protected void doProcessOperation(  HttpServletRequest  req, HttpServletResponse res, String operationType )
		throws ServletException, IOException
	{
		// Cancel returns without writing anything, so the response body is empty.
		if ( operationType.equals( "Cancel" ) )
			return;
		else
			doAddMenuOperation( req, res );
	}
	/**
	 * 
	 * @param req HttpServletRequest object
	 * @param res HttpServletResponse object
	 * 
	 * @use doSuccessfulPage( req, menuname, addanother, res, locale )
	 * @use handleException( req, res, response, error )
	 */
	protected void doAddMenuOperation( HttpServletRequest  req, HttpServletResponse res )
		throws ServletException, IOException
	{
		Locale loc = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(loc, "adminaddmenus");
		String menuName = req.getParameter( "menuname" );
		String label = req.getParameter( "label" );
		// Entity conversion is applied only to the values put into the error messages below.
		// doUpdateRequest reads the raw parameters from the request.
		menuName = Utility.convertToEntities(menuName);
		label = Utility.convertToEntities(label);
		Object[] args = {menuName, label};

		MenuChangeResponse response = doUpdateRequest( req, 0 );

		if ( response.getSuccessful() )
		{
			// GOOD
			handleCallBack( req );
			// The callback runs before the success page is written. The true flag asks the page to
			// offer adding another menu.
			doSuccessfulPage( req, response.getName(), true, res, loc );
		}
		else
		{
			// BUT IT ERROR-ED.
			if ( response.causedException() )
			{
				Exception x = response.getException();

				if ( Utility.debug() )
					Utility.printStackTrace( x );

				if ( x instanceof MenuExistsException )
				{
					// Entries in args: {0} is the menu name and {1} is the label, both already
					// entity-escaped.
					handleException( req, res, response, translator.format("menu.name.exists", "A menu with the name \"{0}\" already exists please choose another.", args) );
				}
				else if ( x instanceof ParseException )
				{
					handleException( req, res, response, translator.format("error.parsing", "Parsing the menu \"{0}\" details has failed due to invalid characters. Please try again.", args) );
				}
				else if ( x instanceof InvalidMenuNameException )
				{
					handleException( req, res, response, translator.str("error.menu.name.invalid", "The name entered is not valid. Enter a valid Menu name.") );
				}
				else if ( x instanceof InvalidMenuLabelException )
				{
					handleException( req, res, response, translator.format("menu.label.invalid", "The label \"{1}\" of menu \"{0}\" is invalid.", args) );
				}
				else
				{
					// For any other exception, or a failure without an exception, nothing is
					// written, so the user sees an empty page.
					if ( Utility.debug() )
						Utility.printStackTrace( x );
				}
			}
		}
	}
	/**
	 * 
	 * @param req HttpServletRequest object
	 * @param res HttpServletResponse object
	 * @param response a MenuChangeResponse object
	 * @param error the error string to show to the user
	 * 
	 * @use drawMenuFormComponents( req, out, menu, true, error )
	 * @use pageHeading( req, out, _pageTitle, null, getScript( null, req ), scripts, null, styleSheets )
	 */
	protected void handleException( HttpServletRequest  req, HttpServletResponse res, MenuChangeResponse response, String error )
		throws ServletException, IOException
	{
		// The menu description from the failed response is drawn back into the form, so the user's
		// input is kept.
		MenuDescription menu = response.getMenuDescription();
		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "adminaddmenus");
		res.setContentType( "text/html; charset=utf-8" );
		PrintWriter out = res.getWriter();
		String[] styleSheets = new String[1];
	
		styleSheets[0] = req.getContextPath() + "/Admin/stylesheets/menus/menuchange.css";
		String[] scripts = new String[2];
		scripts[0] = req.getContextPath() + "/scripts/ncw-i18n-js-support.jsp?resourcename=adminaddmenus";
		scripts[1] = req.getContextPath() + "/Admin/scripts/menus/menuchange.js";
		String _pageTitle = translator.str("pagetitle.menuseditor", "Menu Editor");
		pageHeading( req, out, _pageTitle, null, getScript( null, req ),scripts, null, styleSheets );
		drawMenuFormComponents( req, out, menu, true, error );
	}
	/**
	 * Writes the html code for the add menu page.
	 * 
	 * @param req HttpServletRequest object
	 * @param res HttpServletResponse object
	 * 
	 * @use  drawMenuFormComponents( req, out, null, true, null )
	 */	
	public void doAddMenuPage( HttpServletRequest  req, HttpServletResponse res )
		throws ServletException, IOException
	{
		// Set the output content type
		res.setContentType( "text/html; charset=utf-8" );
		// This has no effect if parameters were already read earlier in the same request, as
		// happens on the POST path.
		req.setCharacterEncoding("UTF-8");

		PrintWriter out = res.getWriter();
		String[] styleSheets = new String[1];
		styleSheets[0] = req.getContextPath() + "/Admin/stylesheets/menus/menuchange.css";
		String[] scripts = new String[2];
	
		scripts[0] = req.getContextPath() + "/scripts/ncw-i18n-js-support.jsp?resourcename=adminaddmenus";
		scripts[1] = req.getContextPath() + "/Admin/scripts/menus/menuchange.js";
		
		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminaddmenus");

		String _pageTitle = translator.str("pagetitle.menuseditor", "Menu Editor");
		pageHeading( req, out, _pageTitle, null, getScript( null, req ),scripts, null, styleSheets );
		// A null menu and a null error draw an empty add form.
		drawMenuFormComponents( req, out, null, true, null );
	}
}
