/*
 * Servlet that signs a user in, reached by GET or POST, and records the outcome in the HTTP
 * session. The user's level comes from the container principal's roles, from user and password URL
 * parameters, or from the name and passwd fields of the login form. Every path ends in
 * processLogin, which claims a licence, sets up the session and redirects, or else
 * displayLoginPage, which shows the login, retry, in-progress or access-denied page. The session
 * keys login.name, login.count, login.progress, login.target and pagelogin.target carry state
 * between requests, and a login.count of 3 or more ends further password attempts.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.WebtopUser;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.UserDefaultsProperties;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Login extends NCOServlet
{
	/**
	 * Shared singletons: ub checks passwords and reads user properties, and _userMonitor hands out
	 * licences in processLogin.
	 */
	UserBox ub = UserBox.getInstance();
	UserMonitor _userMonitor = UserMonitor.getInstance();
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
	/**
	 * Base directory from the system.directory property; the file translator looks up the
	 * localized login, retry, in-progress and access-denied HTML files under it.
	 */
	protected static final String _fileBase = WebtopProps.getInstance().getFileProperty( "system.directory" );
	protected static final String _loginInProgressFileName = "logininprogress.html";
	protected static final String _accessDeniedFileName = "loginaccessdenied.html";

	/**
	 * The in-progress fallback page is built as PROGRESS1, translated title, PROGRESS3, translated
	 * title again, PROGRESS5, translated waiting text, PROGRESS7; the 2_4t and 6t values serve
	 * only as translator defaults.
	 */
	protected static final String _FALL_BACK_MESSAGE_PROGRESS1 = "<HTML>" + "<HEAD>" + "<META HTTP-EQUIV=REFRESH CONTENT=5 URL=\"./Login/\"" +
	"<TITLE>";
	protected static final String _FALL_BACK_MESSAGE_PROGRESS2_4t = "Login In Progress";
	protected static final String _FALL_BACK_MESSAGE_PROGRESS3 = "</TITLE>" + "</HEAD>" + "<BODY>" + "<H2>";
	protected static final String _FALL_BACK_MESSAGE_PROGRESS5 = "</H2>" + "<HR>" + "<CENTER>";
	protected static final String _FALL_BACK_MESSAGE_PROGRESS6t = "Currently Waiting for a login in another frame or window";
	protected static final String _FALL_BACK_MESSAGE_PROGRESS7 = "</CENTER>" + "</BODY>" + "</HTML>" + "\n";

	/**
	 * The access-denied fallback is joined in the same 1, 2, 3, 2, 5, 6, 7 order, with the 2_4t
	 * and 6t texts as translator defaults.
	 */
	protected static final String _FALL_BACK_ACCESS_DENIED1 = "<HTML>" + "<TITLE>";
	protected static final String _FALL_BACK_ACCESS_DENIED2_4t = "Access Denied";
	protected static final String _FALL_BACK_ACCESS_DENIED3 = "</TITLE>" + "<BODY>" + "<H1>";
	protected static final String _FALL_BACK_ACCESS_DENIED5 = "</H1>";
	protected static final String _FALL_BACK_ACCESS_DENIED6t = "Your access has been denied.";
	protected static final String _FALL_BACK_ACCESS_DENIED7 = "</BODY>" + "</HTML>";

	/**
	 * Query parameter names that doURLLogin reads; user and password are required, and locale is
	 * optional.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String LOCALE = "locale";
	private String URL_LOGIN_USER_ERROR_MSG = "URL LOGIN FAIL: The keyword \"user\" was not found in login URL.";
	private String URL_LOGIN_PASSWORD_ERROR_MSG = "URL LOGIN FAIL: The keyword \"password\" was not found in login URL.";
	private String URL_LOGIN_LOCALE_WARNING_MSG = "URL LOGIN WARNING: The keyword \"locale was not found in login URL.";
	private static String _loginAgainFileName = "loginagain.html";
	private static String _loginFileName = "login.html";
	public static String NCW_ADMIN = "ncw_admin";
	public static String NCW_USER = "ncw_user";
	public static String NCW_DT = "netcool_rw";
	public static String NCW_RO = "netcool_ro";
	private static UserDefaultsProperties userDefProp = UserDefaultsProperties.getInstance();

	public static String NCW_DESKTOP_USER = "DESKTOP";
	public static String NCW_READ_ONLY_USER = "READ_ONLY";

	/**
	 * Runs URL login only on the first pass, while no login.count is stored; after any failed
	 * attempt sets a count, a query string is ignored and the container principal decides.
	 */
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		req.setCharacterEncoding( "UTF-8" );
		super.setNoCache( res );
		res.setContentType( "text/html; charset=utf-8" );
		String queryString = req.getQueryString();

		HttpSession session = req.getSession( true );
		// Checked before any login work, so no user gets a session set up while no data source can
		// serve them.
		if (NCWDataSourceFactory.getInstance().noDataSourceAvailable())
		{
			LogFile.println(NO_DATASOURCES_ERROR_MSG);
			doRedirect( req, res, "/Unavailable/?code=datasource" );
			return;
		}

		Integer loginCount = ( Integer ) session.getValue( "login.count" );

		// An exception from the URL login is swallowed and printed only in debug mode, so the
		// response may be left empty.
		if ( queryString != null && loginCount == null )
		{
			try
			{
				tryURLLogin( req, res );
			}
			catch ( Exception e )
			{
				if ( Utility.debug() )
				{
					Utility.printStackTrace( e );
				}

			}
		}
		else
		{
			Principal principal = req.getUserPrincipal();
			// With no container principal, the page shown depends on the session state, such as a
			// retry form or access denied.
			if ( principal == null )
			{
				displayLoginPage( req, res );
				return;
			}
			String name = principal.getName();
			String locale = req.getLocale().toString();
			session.putValue( "login.name", name );
			// With a principal present no password is checked; the level comes only from the
			// principal's name and roles.
			int idlevel = allowUser( req, name );
			processLogin( req, res, idlevel, locale );
		}
	}


	/** 
	* Method used to return the ( previously ) created log-in page.  ( Even if
	* it's a standard fall-back log-in page. )
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @exception IOException Thrown by getWriter()  
	* @exception ServletException  
	*/
	private void displayLoginPage( HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
	{
		// If login.name is already set, the user is redirected instead of shown a form:
		// pagelogin.target wins over login.target, and with neither set nothing is written to the
		// response.
		HttpSession session = req.getSession( true );
		NCWTranslator translator = _tranFactory.getTranslator( I18NLocale.getLocale( req ), "login" );
		NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator( I18NLocale.getLocale( req ), _fileBase );
		String name = ( String ) session.getValue( "login.name" );
		PrintWriter out = res.getWriter();
		String target;
		if ( name != null )
		{
			try
			{
				/** First check if there's a pagelogin target. If succesful redirect */
				String pageloginTarget = ( String ) session.getValue( "pagelogin.target" );
				// The pagelogin.target marker is removed whichever target is used, so it steers
				// only one redirect.
				if ( pageloginTarget != null )
					target = pageloginTarget;
				else
					/** 
					* No pagelogin target found. Redirect to target instead.
					* ( If available else root page will be displayed. )
					*/
					target = ( String ) session.getValue( "login.target" );
				/** no matter whats targeted always remove pageloginTarget marker */
				session.removeValue( "pagelogin.target" );
				if ( target == null )
					return;
				res.sendRedirect( target );
				return;
			}
			catch ( Exception ignorable )
			{
				LogFile.println( "Unexpected exception in Login" );
				Utility.debug( 1, "Unexpected exception in Login: " + ignorable.getMessage() );
				return;
			}
		}


		// login.count counts failed attempts: after the third failure it is 3, and from then on
		// only the access-denied page is served.
		Integer i = ( Integer ) session.getValue( "login.count" );



		if ( i != null && i.intValue() >= 3 )
		{
			res.setContentType( "text/html; charset=utf-8" );
			printAccessDenied( out, translator, fileTranslator );
			out.close();
		}
		else
		{
			res.setContentType( "text/html; charset=utf-8" );

			// login.progress is set while a login form is outstanding; another request in the same
			// session gets the in-progress page instead of a second form.
			if ( ( String ) session.getValue( "login.progress" ) == null )
			{
				createLoginPage( session, out, i );
			}
			else
			{
				printLoginInProgress( out, translator, fileTranslator );
			}

			out.close();
		}
	}

	/** Used to try and perform a login based upon passed in url parameters */
	private void tryURLLogin( HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
	{
		// Marks the login as in progress before trying, so a parallel request in this session sees
		// the in-progress page.
		HttpSession session = req.getSession( true );
		NCWTranslator translator = _tranFactory.getTranslator( I18NLocale.getLocale( req ), "login" );
		NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator( I18NLocale.getLocale( req ), _fileBase );
		try
		{
			session.putValue( "login.progress", "true" );
			doURLLogin( req, res );
		}
		catch ( MalformedURLLoginException mle )
		{
			LogFile.println( mle.getMessage() );
			// Clears any stored name so that displayLoginPage shows a form instead of redirecting.
			if ( ( String ) session.getValue( "login.name" ) != null )
				session.removeValue( "login.name" );
			Integer oldloginCount = ( Integer ) session.getValue( "login.count" );
			if ( oldloginCount != null && oldloginCount.intValue() >= 3 )
			{
				res.setContentType( "text/html; charset=utf-8" );
				PrintWriter out = res.getWriter();
				printAccessDenied( out, translator, fileTranslator );
				out.close();
				return;
			}
			else
			{
				// When no count is stored, olc starts at 1 and the pre-increment stores 2; a
				// stored 2 becomes 3, which the next page request turns into access denied.
				int olc = 0;
				if ( oldloginCount == null )
					olc = 1;
				else
					olc = oldloginCount.intValue();
				Integer newLoginCount = new Integer( ++olc );
				session.putValue( "login.count", newLoginCount );
				// Progress is cleared before displayLoginPage so that it builds a fresh login
				// form, which sets progress again.
				session.removeValue( "login.progress" );

				displayLoginPage( req, res );
			}
		}

	}

	public void doPost( HttpServletRequest req, HttpServletResponse res )
	throws ServletException, IOException
	{
		req.setCharacterEncoding( "UTF-8" );
		super.setNoCache( res );
		res.setContentType( "text/html; charset=utf-8" );
		PrintWriter out = null;
		// A container principal takes precedence: then only its name and the browser locale are
		// used, and the password stays empty.
		Principal p = req.getUserPrincipal();
		String name = "";
		String passwd = "";
		String locale = "";
		if ( p != null )
		{
			name = p.getName();
			locale = req.getLocale().toString();
		}
		else
		{
			name = req.getParameter( "name" );
			passwd = req.getParameter( "passwd" );
			locale = req.getParameter( "locale" );
		}
		Integer loginCount = ( Integer ) req.getSession( true ).getValue( "login.count" );
		// After three failures, form posts go straight to displayLoginPage without a password
		// check; that shows access denied unless login.name is already set.
		if ( p == null && loginCount != null && loginCount.intValue() >= 3 )
		{
			displayLoginPage( req, res );
			return;
		}
		int idlevel = ( p != null ) ? allowUser( req, name ) : allowUser( name, passwd );
		HttpSession session = req.getSession( true );

		// An existing login.name is kept, so processLogin works with the name already in the
		// session, not necessarily the one just posted.
		if ( ( String ) session.getValue( "login.name" ) == null )
		{
			session.putValue( "login.name", name );
		}
		processLogin( req, res, idlevel, locale );
	}


	/**
	 * Maps the container identity to a level: 2 for the name root or the admin role, 1 for the
	 * user role, 0 otherwise; processLogin treats 0 as a failed login.
	 */
	protected int allowUser( HttpServletRequest req, String name )
	{
		if ( "root".equals( name ) || req.isUserInRole( UserBox.NCW_ADMIN ) )
		{
			return 2;
		}
		else if ( req.isUserInRole( UserBox.NCW_USER ) )
		{
			return 1;
		}
		return 0;
	}


	/**
	 * Checks the name and password through UserBox; any exception, such as an unknown user, yields
	 * level 0, which processLogin treats as a failed login.
	 */
	@Override
	protected int allowUser( String user, String passwd )
	{
		int level = 0;
		try
		{
			level = ub.allowUser( user, passwd );
		}
		catch ( Exception e )
		{
			;
		}

		return level;
	}

	private void createLoginPage( HttpSession sess, PrintWriter out,
	Integer loginCount )
	{

		// The locale comes from the session here, not from the request as in the other page
		// builders.
		Locale locale = I18NLocale.getLocale( sess );
		NCWTranslator translator = _tranFactory.getTranslator( locale, "login" );
		NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator( locale, _fileBase );

		// Sets the progress marker that later requests check to show the in-progress page.
		sess.putValue( "login.progress", "true" );
		String loginPage = null;

		// A first attempt, with no count, uses login.html and a retry uses loginagain.html; the
		// generated form below is used only when that file cannot be read.
		if ( loginCount == null )
		{
			if ( ( loginPage = getBaseLoginPage( fileTranslator ) ) != null )
			{
				out.print( loginPage );
				return;
			}
		}
		else
		{
			if ( ( loginPage = getRetryLoginPage( fileTranslator ) ) != null )
			{
				out.print( loginPage );
				return;
			}
		}

		//Otherwise create login page
		out.println( "<HTML>" );
		out.println( "<HEAD>" );
		out.println( "<TITLE>" + translator.str( "createloginpage.login", "Login" ) + "</TITLE>" );
		out.println( "</HEAD>" );
		out.println( "<BODY>" );
		out.println( "<H2>" + translator.str( "createloginpage.login", "Login" ) + "</H2>" );
		out.println( "<HR>" );
		// The form posts back to this servlet, and createLoginForm names its fields name and
		// passwd to match what doPost reads.
		out.println( "<FORM action=\"./Login/\" METHOD=\"POST\">" );
		out.println( "<CENTER>" );
		out.println( "<TABLE BORDER=0>" );

		if ( loginCount == null )
		{
			out.println( "<TR><TD COLSPAN=2><P ALIGN=CENTER>" + translator.str( "createloginpage.welcome",
							 "Welcome! Please enter your name and password." ) + "</TD></TR>" );
		}
		else
		{
			out.println( "<TR><TD COLSPAN=2><P ALIGN=CENTER>" + translator.str( "createloginpage.error.enteragain",
							 "Username/Password error! Please enter your name and password again." ) + "</TD></TR>" );
		}

		// createLoginForm closes the table, form, body and html elements opened here, so the two
		// methods have to be used together.
		createLoginForm( out, translator );

	}


	private void createLoginForm( PrintWriter out, NCWTranslator translator )
	{
		out.println( "<TR><TD><P ALIGN=RIGHT><B>" + translator.str( "createloginform.name", "Name:" ) + "</B></TD>" );
		out.println( "<TD><P><INPUT TYPE=text NAME=\"name\" VALUE=\"\" SIZE=15></TD></TR>" );
		out.println( "<TR><TD><P ALIGN=RIGHT><B>" + translator.str( "createloginform.password", "Password:" ) + "</B></TD>" );
		out.println( "<TD><P><INPUT TYPE=password NAME=\"passwd\" VALUE=\"\" SIZE=15></TD></TR>" );
		out.println( "<TR><TD COLSPAN=2><CENTER><INPUT TYPE=submit VALUE=\"   "
					 + translator.str( "createloginform.submitbuttonvalue", "OK" ) + "   \"></CENTER></TD></TR>" );
		out.println( "</TD></TR>" + "</TABLE>" + "</FORM>" + "</BODY>" + "</HTML>" );
	}

	private String getRetryLoginPage( NCWFileTranslator fileTranslator )
	{
		return getLoginPage( _loginAgainFileName, fileTranslator );
	}

	private String getBaseLoginPage( NCWFileTranslator fileTranslator )
	{
		return getLoginPage( _loginFileName, fileTranslator );
	}

	/**
	 * Returns null when the localized file is missing or unreadable; the caller then falls back to
	 * the generated form.
	 */
	private String getLoginPage( String fileName, NCWFileTranslator fileTranslator )
	{
		try
		{
			return Utility.readFile( fileTranslator.getFile( fileName ).getAbsolutePath() );
		}
		catch ( FileNotFoundException FNFE )
		{
			LogFile.println( "No log-in page found!" );
		}
		catch ( IOException IOEx )
		{
			LogFile.println( "Unable to process log-in page" );
		}
		return null;
	}

	private void printLoginInProgress( PrintWriter out, NCWTranslator t, NCWFileTranslator fileTranslator )
	{
		out.print( getLoginInProgressPage( t, fileTranslator ) );
	}

	/**
	 * Serves the localized logininprogress.html, or on any read failure builds the fallback page
	 * from the translated strings.
	 */
	private String getLoginInProgressPage( NCWTranslator translator, NCWFileTranslator fileTranslator )
	{
		try
		{
			return Utility.readFile( fileTranslator.getFile( _loginInProgressFileName ).getAbsolutePath() );
		}
		catch ( FileNotFoundException FNFE )
		{
			LogFile.println( "No log-in in progress page found!" );
			return _FALL_BACK_MESSAGE_PROGRESS1
				   + translator.str( "login.logininprogress", _FALL_BACK_MESSAGE_PROGRESS2_4t )
				   + _FALL_BACK_MESSAGE_PROGRESS3
				   + translator.str( "login.logininprogress", _FALL_BACK_MESSAGE_PROGRESS2_4t )
				   + _FALL_BACK_MESSAGE_PROGRESS5
				   + translator.str( "login.waiting", _FALL_BACK_MESSAGE_PROGRESS6t )
				   + _FALL_BACK_MESSAGE_PROGRESS7;
		}
		catch ( IOException IOEx )
		{
			LogFile.println( "Unable to process log-in in progress page" );
			return _FALL_BACK_MESSAGE_PROGRESS1
				   + translator.str( "login.logininprogress", _FALL_BACK_MESSAGE_PROGRESS2_4t )
				   + _FALL_BACK_MESSAGE_PROGRESS3
				   + translator.str( "login.logininprogress", _FALL_BACK_MESSAGE_PROGRESS2_4t )
				   + _FALL_BACK_MESSAGE_PROGRESS5
				   + translator.str( "login.waiting", _FALL_BACK_MESSAGE_PROGRESS6t )
				   + _FALL_BACK_MESSAGE_PROGRESS7;
		}
	}

	private void printAccessDenied( PrintWriter out, NCWTranslator t, NCWFileTranslator fileTranslator )
	{
		out.print( getAccessDeniedPage( t, fileTranslator ) );
	}

	/**
	 * Serves the localized loginaccessdenied.html, or on any read failure builds the fallback page
	 * from the translated strings.
	 */
	private String getAccessDeniedPage( NCWTranslator translator, NCWFileTranslator fileTranslator )
	{
		try
		{
			return Utility.readFile( fileTranslator.getFile( _accessDeniedFileName ).getAbsolutePath() );
		}
		catch ( FileNotFoundException FNFE )
		{
			LogFile.println( "No log-in ( access denied ) page found!" );
			return _FALL_BACK_ACCESS_DENIED1
				   + translator.str( "login.accessdenied", _FALL_BACK_ACCESS_DENIED2_4t )
				   + _FALL_BACK_ACCESS_DENIED3
				   + translator.str( "login.accessdenied", _FALL_BACK_ACCESS_DENIED2_4t )
				   + _FALL_BACK_ACCESS_DENIED5
				   + translator.str( "login.youraccessdenied", _FALL_BACK_ACCESS_DENIED6t )
				   + _FALL_BACK_ACCESS_DENIED7;
		}
		catch ( IOException IOEx )
		{
			LogFile.println( "Unable to process log-in ( access denied ) page" );
			return _FALL_BACK_ACCESS_DENIED1
				   + translator.str( "login.accessdenied", _FALL_BACK_ACCESS_DENIED2_4t )
				   + _FALL_BACK_ACCESS_DENIED3
				   + translator.str( "login.accessdenied", _FALL_BACK_ACCESS_DENIED2_4t )
				   + _FALL_BACK_ACCESS_DENIED5
				   + translator.str( "login.youraccessdenied", _FALL_BACK_ACCESS_DENIED6t )
				   + _FALL_BACK_ACCESS_DENIED7;
		}
	}

	private void doURLLogin( HttpServletRequest req, HttpServletResponse res )
	throws ServletException, IOException, MalformedURLLoginException
	{
		String userName = "", userPassword = "", userLocale = "";
		// A missing user or password parameter throws MalformedURLLoginException, which
		// tryURLLogin counts as a failed attempt; an empty value is accepted and passed on.
		if ( req.getParameter( USER ) != null )
			userName = req.getParameter( USER );
		else
			throw new MalformedURLLoginException( URL_LOGIN_USER_ERROR_MSG );
		if ( req.getParameter( PASSWORD ) != null )
			userPassword = req.getParameter( PASSWORD );
		else
			throw new MalformedURLLoginException( URL_LOGIN_PASSWORD_ERROR_MSG );
		// A missing locale is only logged; userLocale stays empty, and processLogin then uses en
		// and us.
		if ( req.getParameter( LOCALE ) != null )
			userLocale = req.getParameter( LOCALE );
		else
			LogFile.println( URL_LOGIN_LOCALE_WARNING_MSG );
		Principal principal = req.getUserPrincipal();
		int idlevel;
		// The password is checked only when there is no principal or its name differs from the
		// user parameter; a matching principal is judged by its roles alone.
		if ( principal != null && userName.equals( principal.getName() ) )
			idlevel = allowUser( req, userName );
		else
			idlevel = allowUser( userName, userPassword );
		HttpSession session = req.getSession();
		session.putValue( "login.name", userName );
		processLogin( req, res, idlevel, userLocale );
	}

	protected void processLogin( HttpServletRequest req, HttpServletResponse res, int idlevel, String locale )
	throws ServletException, IOException
	{
		// The translator returned here is not kept; the call has no use in this method.
		_tranFactory.getTranslator( I18NLocale.getLocale( req ), "login" );
		HttpSession session = req.getSession( true );
		PrintWriter out = res.getWriter();
		String name = ( String ) session.getValue( "login.name" );
		String remoteAddress = req.getRemoteAddr();
		String licenceBand = null;
		// Read-only and desktop roles ask for licence band 1, and every other user asks for band
		// 0.
		if ( req.isUserInRole( UserBox.NCW_RO ) || req.isUserInRole( UserBox.NCW_DT ) )
		{
			licenceBand = "1";
		}
		else
		{
			licenceBand = "0";
		}
		
		try
		{
			// The licence is claimed before idlevel is checked, so a user who then fails the level
			// check still went through grabUserLicence.
			if ( licenceBand != null && _userMonitor.grabUserLicence( name, session, licenceBand, "-1" ) )
			{
			}
			else
			{
				Utility.debug(7, "failed to get licence for " + name);
				doRedirect( req, res, "/Unavailable/?code=licence" );
				// Clearing the target and progress markers lets the next visit start a fresh login
				// instead of showing the in-progress page.
				session.removeValue( "login.target" );
				session.removeValue( "login.progress" );
				return;
			}
		}
		catch ( UserException Uex )
		{
			LogFile.println( "Unknown User" );
			doRedirect( req, res, "/Unavailable?code=user" );
			session.removeValue( "login.target" );
			session.removeValue( "login.progress" );
			return;
		}
		// Success needs a nonzero level and a known remote address; otherwise the attempt counts
		// as a failure in the else branch.
		if ( idlevel != 0 && remoteAddress != null )
		{

			session.putValue( "login.name", name );
			// A successful login resets the failure count to 0.
			session.putValue( "login.count", new Integer( 0 ) );
			session.putValue( "login.time", new Date() );

			String language = "en";
			String country = "us";
			// Splits the locale at its first hyphen, or else its first underscore: "fr-CA" gives
			// fr and CA, "de_DE" gives de and DE, "en" gives en and an empty country, "pt-" gives
			// pt and keeps us, and null or empty keeps en and us.
			if ( ( !"".equals( locale ) ) && ( locale != null ) )
			{

				int delim = locale.indexOf( '-' );
				if ( delim == -1 )
				{
					delim = locale.indexOf( '_' );
				}
				if ( delim != -1 )
				{
					language = locale.substring( 0, delim );
					if ( delim + 1 < locale.length() )
					{
						country = locale.substring( delim + 1, locale.length() );
					}
				}
				else
				{
					language = locale;
					country = "";
				}
			}
			Locale userLocale = new Locale( language, country );
			I18NLocale.setLocale( session, userLocale );
			Utility.debug( 2, "locale = " + I18NLocale.getLocale( session ) );
			session.putValue( "removed.name", name );
			session.putValue( "timedout.name", name );
			// Each login gets a new NCWConnectionSessions, replacing any held under this key by an
			// earlier login in the same session.
			session.putValue( "datasource.connectionsessions", new NCWConnectionSessions() );
			if ( idlevel == 2 )
				session.putValue( "login.admin", name );

			WebtopUser user = new WebtopUser( name );
			user.setLocale( userLocale );
			if ( idlevel == 2 )
			{
				user.setRole( "admin" );
			}
			// Record the user object
			if ( session.getAttribute( "user" ) != null )
				session.removeAttribute( "user" );
			session.setAttribute( "user", user );
			DAO dao = DAO.getDAO( 1 );
			dao.setUser( user );
			Utility.monitor( 3, "User:" + name + " Logged in" );

			// Redirect order after login: pagelogin.target, then login.target, then the redirect
			// request parameter, then the user's homepage property, and finally the base
			// directory.
			try
			{
				/** First check if there's a pagelogin target. If succesful redirect */
				String pageloginTarget = ( String ) session.getValue( "pagelogin.target" );
				Utility.monitor( 6, "Session ID:" + session.getId() );
				Utility.monitor( 6, "Redirct back to:" + pageloginTarget );
				if ( pageloginTarget == null )
					/** 
					* No pagelogin target found. Redirect to target instead.
					* ( If available else root page will be displayed. )
					*/
					pageloginTarget = ( String ) session.getValue( "login.target" );
				session.removeValue( "pagelogin.target" );

				if ( pageloginTarget != null )
				{
					session.removeValue( "login.progress" );
					session.removeValue( "pagelogin.target" );
					Utility.debug( 11, "LOGIN: redirecting to pagelogin target" );
					res.sendRedirect( pageloginTarget );
					out.close();
					return;
				}
			}
			catch ( Exception ignorable )
			{
				LogFile.println( "Unexpected exception in Login" );
				Utility.debug( 1, "Unexpected exception in Login: " + ignorable.getMessage() );
			}
			// The redirect request parameter is used only when the session holds neither target,
			// or when reading them threw.
			String redirect = req.getParameter( "redirect" );
			if ( redirect != null )
			{
				doRedirect( req, res, redirect );
				return;
			}
			//now deal with home page
			String homePage = null;
			try
			{
				homePage = ub.getUserProperty( name, "homepage" );
			}
			catch ( UserException ue )
			{
				Utility.printStackTrace( ue );
			}
			if ( homePage != null && homePage.length() != 0 )
			{
				Utility.debug( 11, "LOGIN: redirecting to user's home page" );
				// Strips one trailing and one leading slash, so "/portal/" becomes "portal" before
				// doRedirect is called.
				if ( homePage.endsWith( "/" ) )
				{
					homePage = homePage.substring( 0, homePage.length() - 1 );
				}
				if ( homePage.startsWith( "/" ) )
				{
					homePage = homePage.substring( 1, homePage.length() );
				}
				doRedirect( req, res, homePage );
			}
			else
			{
				Utility.debug( 11, "LOGIN: redirecting to base dir" );
				doRedirect( req, res, "" );
			}
			return;
		}
		else
		{

			// Failure: a missing count becomes 1, otherwise it goes up by one; at 3 the page shown
			// below is access denied.
			Integer i = ( Integer ) session.getValue( "login.count" );
			i = ( i == null ? new Integer( "1" ) : new Integer( ( ( i ).intValue() ) + 1 ) );
			session.putValue( "login.count", i );
			String target = ( String ) session.getValue( "login.target" );
			session.removeValue( "login.progress" );
			// login.name is removed so that displayLoginPage does not redirect this failed user to
			// a target.
			session.removeValue( "login.name" );
			displayLoginPage( req, res );
		}
	}


}
