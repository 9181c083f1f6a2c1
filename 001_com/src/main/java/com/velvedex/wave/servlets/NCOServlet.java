/*
 * Provides shared request handling for servlets that extend it: finding the signed-in user,
 * checking that a session exists and is still valid, and forwarding or redirecting to pages such
 * as /Login, /Cookie, /Timedout, /UserRemoved and /Unavailable. validateSession is the main entry
 * point. It makes sure the user record exists, checks data sources and requires a session through
 * CheckCookie. It then asks the UserMonitor whether the session id is new or known, and routes to
 * attemptNewSessionAdd or processExistingSession. Session attributes such as login.name,
 * login.target and pagelogin.target carry state between requests, and doNormalSignOnRedirect reads
 * back the targets stored here. doRedirect tries a server-side forward first and falls back to an
 * absolute redirect built by buildRedirectURL.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.utility.BrowserProperties;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class NCOServlet extends HttpServlet implements NCOServletConstants {

	BrowserProperties bp = BrowserProperties.getInstance();
	protected NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

	// Whether the default port should be shown in redirects, read from the
	// showdefaultport system property.
	protected static final boolean _showDefaultPort =
		Boolean.getBoolean("showdefaultport");
	/**
	 * buildRedirectURL uses these three to send https requests from msie user agents on port 80 to
	 * port 443 instead.
	 */
	protected static final String _https = "https";
	protected static final int _defaultHttpPort = 80;
	protected static final int _defaultHttpsPort = 443;
	private static final String _internetExplorer = "msie";
	/**
	 * Logged when validateSession finds no data source, just before it forwards to
	 * /Unavailable/?code=datasource.
	 */
	protected static String NO_DATASOURCES_ERROR_MSG = "No DataSources currently available. Webtop service unavailable.";

	UserBox ub = UserBox.getInstance();

	/**
	 * Holds per-session-id state; the int codes from addSession and updateSession choose the
	 * branches in attemptNewSessionAdd, processExistingSession and processTimedOutSession.
	 */
	UserMonitor _userMonitor = UserMonitor.getInstance();

	public NCOServlet(){
	}

	public HttpServletResponse setNoCache(HttpServletResponse res) {
		if (Utility.debug()) {
			Utility.debug(10, "Setting No Cache in Header");
		}
		res.setHeader (_CACHE_CONTROL_HEADER, _CACHE_CONTROL_SETTING);
		res.setHeader (_PRAGMA_CONTROL_HEADER, _CACHE_CONTROL_SETTING);
		return res;
	}

	/**
	 * Passes noredirects as false, so a request with no authenticated principal is forwarded to
	 * /Login.
	 */
	public String getUserName(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		return getUserName(req, res, false);
	}

	/**
	 * The name comes from the container's user principal, not from the session. When it is null
	 * and redirects are allowed, the requested URI is saved and the request is sent to /Login, but
	 * null is still returned, so the caller must stop on a null result.
	 */
	public String getUserName(HttpServletRequest req, HttpServletResponse res, boolean noredirects)
		throws ServletException,
		IOException {
		// Register the session with context.
		HttpSession sess = req.getSession(true);

		// Must run before any parameter is read, because the request encoding has no effect once
		// the body has been parsed.
		req.setCharacterEncoding("UTF-8");

		String name = req.getUserPrincipal() != null ? req.getUserPrincipal().getName() : null;

		if (name == null && ! noredirects) {

			// Remember the requested page and send the user to the login page.
			String URI = req.getRequestURI().toString();
			// Stored without the query string; doNormalSignOnRedirect falls back to this key when
			// pagelogin.target is absent.
			sess.setAttribute("login.target", URI);
			doRedirect(req, res, "/Login");
		}

		return name;
	}

	/**
	 * Reads login.name from the session without any redirect. It creates a session as a side
	 * effect and returns null when no name has been stored.
	 */
	public String getPossibleUserName(HttpServletRequest req, HttpServletResponse res) throws ServletException,
		IOException {

		// Register the session with context.
		HttpSession sess = req.getSession(true);

		String name = (String) sess.getAttribute(_LOGIN_NAME);

		return name;
	}

	/**
	 * Returns false when the remote address is null; otherwise the answer comes only from the
	 * container's role check for Login.NCW_ADMIN.
	 */
	public boolean isUserAdmin(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		String remoteAddress = req.getRemoteAddr();
		if (remoteAddress == null)
			return false;

		if (req.isUserInRole(Login.NCW_ADMIN))
			return true;
		else
			return false;
	}

	/**
	 * A true result means the request may proceed. False means the caller should stop, usually
	 * because a forward or redirect has already been issued. The order matters: user record, data
	 * sources, session cookie, then session state.
	 */
	public boolean validateSession(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		req.getSession(true);

		String name = req.getUserPrincipal().getName();
		if (name != null)
			checkUserExistsInternally(name);

		// Checked before any session bookkeeping, so a missing data source takes precedence over
		// login and timeout handling.
		if (NCWDataSourceFactory.getInstance().noDataSourceAvailable()) {
		  LogFile.println(NO_DATASOURCES_ERROR_MSG);
		  doRedirect(req, res, "/Unavailable/?code=datasource");
		  return false;
		}

		if (! CheckCookie(req, res))
			return false;

		// The session was created at the top of this method, so this lookup finds it.
		HttpSession session = req.getSession(false); // don't create a new session

		if (Utility.debug()) {

		  String URL = req.getRequestURL().toString();
          String URI = req.getRequestURI();
                    Utility.debug(7, "URL=" + URL + "  URI=" + URI + "  scheme=" + req.getScheme() );
		}

		String sessionid = session.getId();

		if (Utility.debug()) {
			String useragent = req.getHeader(_USER_AGENT);
			String URL = req.getRequestURL().toString();
			String URI = req.getRequestURI();

			primaryDump(sessionid, useragent, req, URL, URI);
		}

		// For a session id the monitor has not seen, the login name is stored first so the session
		// carries it once registered. Any exception from registration is logged and turned into
		// false.
		if (_userMonitor.isNewSession(sessionid)) {
			session.setAttribute(_LOGIN_NAME, name);
			try {
				return attemptNewSessionAdd(req, res, session, sessionid);
			} catch (Exception e) {
				Utility.printStackTrace(e);
			}
			return false;
		} else {
			return processExistingSession(session, sessionid, req, res);
		}
	}

	/**
	 * Adds the user to UserBox when missing; the monitor message only records whether the name was
	 * validated by the operating system. A UserException is logged rather than thrown, so the
	 * request carries on.
	 */
	private void checkUserExistsInternally(String username) {
		UserBox userBox = UserBox.getInstance();
		try {
			if (!userBox.userExists(username)) {
				if (userBox.isOSUser(username, true))
					Utility.monitor(1, "NCOServlet.checkUserExistInternally(): Adding OS-validated user: "+username);
				else
					Utility.monitor(1, "NCOServlet.checkUserExistInternally(): Adding local user: "+username);
				userBox.addUser(username);
			}
		} catch (UserException ue) {
			LogFile.println("ERROR NCOServlet.processWebtopUser() Problem adding user: "+username+" - "+ue.getMessage());
		}
	}

	/**
	 * A function to dump the request parameters in this request to stderr.
	 */
	protected void dumpParameters(HttpServletRequest req) {
		// Writes every parameter name and each of its values to stderr, one line per value.
		Enumeration elements = req.getParameterNames();
		String[] values = null;
		String paramName = null;

		System.err.println("NCOServlet:dumpParameters: ...starting");
		while (elements.hasMoreElements()) {
			paramName = (String) elements.nextElement();
			System.err.println("NCOServlet:dumpParameters: found parameter: " + paramName);

			values = req.getParameterValues(paramName);
			int size = values.length;
			System.err.println("NCOServlet:dumpParameters: ...number of elements: " + size);
			System.err.println("NCOServlet:dumpParameters: ...");
			for (int i = 0; i < size; i++) {
				System.err.println("NCOServlet:dumpParameters: for : " + paramName + " number : " + i + " has value : " + values[i]);

			}
		}

		System.err.println("NCOServlet:dumpParameters: ...done..");

	}

	/**
	 * Callers pass context-relative paths such as "/Login". The real path is looked up before the
	 * slash is normalised, and a failing forward (for example a null dispatcher or a committed
	 * response) falls back to a client redirect.
	 */
	public void doRedirect(HttpServletRequest req, HttpServletResponse res, String endofurl) throws IOException {

		ServletContext context = getServletContext();
		String realpath = context.getRealPath(endofurl);
		// Every path gets a leading slash (the dispatcher takes only context paths); one that is
		// not a real file also loses any trailing slash, so "" becomes "/" and "Login/" "/Login".
		if (!endofurl.startsWith("/"))
			endofurl = "/" + endofurl;
		// Tracing "": it becomes "/" above and, with no regular file behind it, loses that slash
		// here, so the dispatcher gets ""; "Login/" becomes "/Login".
		if (realpath == null || !new File(realpath).isFile()) { //if it is not a file, give endofurl no trailing slash
			if (endofurl.endsWith("/"))
				endofurl = endofurl.substring(0, endofurl.length() - 1);
		}
		Utility.debug(0, "NCOServlet: doRedirectURL endofurl " + endofurl + " real path " + realpath + " is file " + (realpath != null && new File(realpath).isFile()));
		try {

			RequestDispatcher requestDispatcher = context.getRequestDispatcher(endofurl);

			requestDispatcher.forward(req, res);
		} catch (Exception se) {

			// Reached when the forward throws; the absolute URL makes the browser issue a new
			// request instead.
			String url = buildRedirectURL(req, endofurl);
			res.sendRedirect(url);

		}
	}

	/**
	 * Takes a URL path as input and outputs an absolute URL that can be used
	 * to redirect to the page, adding the context path when the path does not
	 * already start with it. For IE over HTTPS on port 80, port 443 is used
	 * instead.
	 */
	public String buildRedirectURL(HttpServletRequest req, String endofurl) {
		int serverport = req.getServerPort();
		String scheme = req.getScheme();
		String server = req.getServerName();
		String contextPath = req.getContextPath();
		String url = null;

		if (endofurl.startsWith(contextPath)) {
			url = scheme + "://" + server + ":" + serverport + endofurl;

			if (serverport == _defaultHttpPort && scheme.equals(_https) && isIEUserAgent(req))
				url = scheme + "://" + server + ":" + _defaultHttpsPort + endofurl;
		} else {
			url = scheme + "://" + server + ":" + serverport + contextPath + "/" + endofurl;

			if (serverport == _defaultHttpPort && scheme.equals(_https) && isIEUserAgent(req))
				url = scheme + "://" + server + ":" + _defaultHttpsPort + contextPath + "/" + endofurl;
		}

		return url;
	}

	/**
	 * Splits the User-Agent header on whitespace and compares each token, ignoring case, with
	 * "msie". For example, "(compatible; MSIE 6.0)" yields the token "MSIE", which matches.
	 */
	protected boolean isIEUserAgent(HttpServletRequest req) {
		String agentHeaders = req.getHeader(_USER_AGENT);
		StringTokenizer st = new StringTokenizer(agentHeaders);
		while (st.hasMoreTokens()) {
			String nextString = st.nextToken();
			if (nextString.equalsIgnoreCase(_internetExplorer))
				return true;
		}
		return false;
	}
	/**
	 * Code 0 or 1 accepts the session, and 0 also logs the new-session details when debugging.
	 * Code -1 or any other code forwards to /Unavailable. A null id or session returns false
	 * without any redirect.
	 */
	private boolean attemptNewSessionAdd(HttpServletRequest req, HttpServletResponse res, HttpSession session, String sessionid) throws IOException, IllegalStateException {
		if (sessionid == null || session == null)
			return false;

		int sessionState = _userMonitor.addSession(sessionid, session);
		switch (sessionState) {
			case -1 :
				doRedirect(req, res, "/Unavailable");
				return false;
			case 0 :
				if (Utility.debug()) {
					String useragent = req.getHeader(_USER_AGENT);
					String URL = req.getRequestURL().toString();
					String URI = req.getRequestURI();
					newSessionDump(sessionid, useragent, req, URL, URI);
				}
				return true;
			case 1 :
				return true;
			default :
				doRedirect(req, res, "/Unavailable");
				return false;
		}
	}

	/**
	 * With no session, one is created, the requested URI plus query (for example "/app/list?a=1")
	 * is kept under checkcookie.target, the request goes to /Cookie and false is returned. With a
	 * session, it returns true at once.
	 */
	public boolean CheckCookie(HttpServletRequest req, HttpServletResponse res) throws IOException {

		if (req == null || res == null)
			return false;
		HttpSession session = req.getSession(false); // don't create a new session

		if (session == null) {
			String sessionid = null;
			String URI = req.getRequestURI();
			String queryString = req.getQueryString();
			if (queryString != null && queryString.length() > 0)
				URI += "?" + queryString;
			session = req.getSession(true);
			sessionid = session.getId();
			session.setAttribute(_COOKIE_TARGET, URI);
			if (Utility.debug()) {
				Utility.monitor(9, "Setting Session ID:" + sessionid);
			}

			doRedirect(req, res, "/Cookie");
			return false;
		} else
			return true;

	}

	// Called, post login. This method will simply forward the user to their
	// home page or the page they were originally looking for.

	protected boolean doSignOn(HttpSession session, HttpServletRequest req, HttpServletResponse res, int idlevel, String name) throws IOException {
		req.setCharacterEncoding("UTF-8");

		session.setAttribute(_LOGIN_NAME, name);
		session.setAttribute("login.count", new Integer(0));
		session.setAttribute("login.time", new Date());
		I18NLocale.setLocale(session, new Locale("en-US"));
		session.setAttribute("removed.name", name);
		session.setAttribute("timedout.name", name);

		if (idlevel == 2)
			session.setAttribute(_LOGIN_ADMIN, name);
		Utility.monitor(3, "User:" + name + " Logged in");

		return doNormalSignOnRedirect(session, req, res);

	}

	// Redirect back to the page the user was looking for, or the home page
	// if none, after session setup.
	protected boolean doNormalSignOnRedirect(HttpSession session,
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		try {
			// pagelogin.target, written by setLoginTarget after a timeout, takes priority over
			// login.target, written by getUserName.
			String target = (String) session.getAttribute("pagelogin.target");

			Utility.monitor(6, "Session ID:" + session.getId());
			Utility.monitor(6, "Redirect back to:" + target);

			if (target == null) {
				target = (String) session.getAttribute("login.target");
			}
			session.removeAttribute("pagelogin.target");
			
			if (target != null) {
				session.removeAttribute(_LOGIN_PROGRESS);
				session.removeAttribute("pagelogin.target");
				Utility.debug(11, "LOGIN: redirecting to pagelogin target");
				// The target may be an absolute URL (pagelogin.target) or a bare request URI
				// (login.target); sendRedirect accepts both.
				res.sendRedirect(target);
				return true;
			}
		} catch (Exception ignorable) {
			LogFile.println("Unexpected exception in Login");
			Utility.debug(1, "Unexpected exception in Login: " + ignorable.getMessage());
		}

		// Reached with no stored target or after a logged exception, so this method always ends by
		// returning true.
		doPossibleGoToHomePage(session, req, res);
		return true;
	}

	protected boolean doSingleSignOnRedirect(HttpSession session,
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		// Strips the context path, so with context "/app" the URI "/app/reports" becomes
		// "/reports" and is forwarded; the bare root goes to the home page.
		String uri = req.getRequestURI().substring(req.getContextPath().length());
		if ("/".equals(uri))
			doPossibleGoToHomePage(session, req, res);
		else
			doRedirect(req, res, uri);
		return true;
	}

	// Redirect to the user's home page, or to the base dir if none is set.
	protected void doPossibleGoToHomePage(HttpSession session,
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		req.setCharacterEncoding("UTF-8");

		String name = req.getUserPrincipal().getName();
		String homePage = null;
		try {
			homePage = ub.getUserProperty(name, "homepage");
		} catch (UserException ue) {
			LogFile.println("Error while getting the users homepage." + ue.getMessage());
		}
		
		
		// An unset or empty homepage property forwards to the context root.
		if (homePage == null || homePage.length() == 0) {
			Utility.debug(11, "LOGIN: redirecting to base dir");
			doRedirect(req, res,"");
		} else {
			Utility.debug(11, "LOGIN: redirecting to user's home page");
			// The leading slash is dropped and doRedirect adds it back, so "/start.html" and
			// "start.html" both reach "/start.html".
			if (homePage.startsWith("/"))
				homePage = homePage.substring(1, homePage.length());
			doRedirect(req, res,homePage);
		}

	}

	/**
	 * Forwards to /Unavailable before logging, and always returns false so the caller stops.
	 */
	protected boolean doSingleSignOnFailPage(String name,
			HttpServletRequest req,
			HttpServletResponse res)throws IOException {
			doRedirect(req, res, "/Unavailable");
			com.velvedex.wave.utility.Utility.monitor(3,"Single-Sign-On fail for user: "+name);
			return false;
	}
	
	
	
	protected int allowUser(String user, String passwd) {
		return ub.allowUser(user, passwd);
	}

	/**
	 * Status 0 keeps the session and clears login.progress. Any other status first clears the
	 * login attributes. Status 1 is handled as a timeout; other statuses save the requested URI
	 * under removed.target and go to /UserRemoved.
	 */
	private boolean processExistingSession(HttpSession session, String sessionid, HttpServletRequest req, HttpServletResponse res) throws IOException {
		int status = 0;

		if ((status = _userMonitor.updateSession(sessionid, req)) != 0) {
			removeSessionValues(session);
			if (status == 1)
				return processTimedOutSession(session, sessionid, req, res);
			else {
				session.setAttribute("removed.target", req.getRequestURI());
				doRedirect(req, res, "/UserRemoved");
				return false;
			}
		}
		session.removeAttribute(_LOGIN_PROGRESS);

		return true;
	}

	/**
	 * Works in two steps. The first timed-out request marks the monitor as aware, saves
	 * timedout.target and shows /Timedout. The next request re-adds the session: 0 continues, 1
	 * saves a login target and goes to /Login, and -1 or other codes go to /Unavailable.
	 */
	protected boolean processTimedOutSession(HttpSession session, String sessionid, HttpServletRequest req, HttpServletResponse res) throws IOException {

		int sessionState = 0;

		if (_userMonitor.isAwareOfTimeOut(sessionid)) {

			sessionState = _userMonitor.addSession(sessionid, session);
			switch (sessionState) {
				case -1 :
					doRedirect(req, res, "/Unavailable");
					return false;
				case 0 :
					return true;
				case 1 :
					setLoginTarget(req, session);
					doRedirect(req, res, "/Login");
					return false;
				default :
					doRedirect(req, res, "/Unavailable");
					return false;
			}

		}

		_userMonitor.setAwareOfTimeOut(sessionid, true);
		session.setAttribute("timedout.target", req.getRequestURI());
		doRedirect(req, res, "/Timedout");

		return false;
	}

	/**
	 * Clears the attributes set by doSignOn and getUserName, apart from removed.name and
	 * timedout.name, which stay.
	 */
	protected void removeSessionValues(HttpSession session) {
		session.removeAttribute(_LOGIN_NAME);
		session.removeAttribute("login.count");
		session.removeAttribute("login.time");
		session.removeAttribute(_LOGIN_ADMIN);
		session.removeAttribute(_LOGIN_PROGRESS);
		session.removeAttribute("login.target");
		session.removeAttribute("pagelogin.target");
	}

	/**
	 * Writes request details at monitor level 6, except the raw user agent, which is written at
	 * level 8.
	 */
	protected void primaryDump(String sessionId, String useragent, HttpServletRequest req, String URL, String URI) {
		if (Utility.monitor()) {
			Utility.monitor(6, "Session:" + sessionId + " URL request:" + URL);
			Utility.monitor(6, "Session:" + sessionId + " URI request:" + URI);
			Utility.monitor(6, "Session:" + sessionId + " IP Address:" + req.getRemoteAddr());
			Utility.monitor(6, "Session:" + sessionId + " IP Name:" + req.getRemoteHost());
			Utility.monitor(8, "Session:" + sessionId + " UserAgent:" + useragent);
			Utility.monitor(6, "Session:" + sessionId + " Browser Type:" + bp.getAdvBrowserType(useragent));
		}
	}

	protected void newSessionDump(String sessionId, String useragent, HttpServletRequest req, String URL, String URI) {
		if (Utility.monitor()) {
			Utility.monitor(3, "New Session:" + sessionId + " URL request:" + URL);
			Utility.monitor(3, "New Session:" + sessionId + " IP Address:" + req.getRemoteAddr());
			Utility.monitor(3, "New Session:" + sessionId + " IP Name:" + req.getRemoteHost());
			Utility.monitor(8, "New Session:" + sessionId + " UserAgent:" + useragent);
			Utility.monitor(6, "New Session:" + sessionId + " Browser Type:" + bp.getAdvBrowserType(useragent));
		}
	}

	/**
	 * Parses only the query string, not a posted body. Each value in the table is a String array,
	 * and an absent query gives an empty table.
	 */
	protected Hashtable getGetParams(HttpServletRequest req) throws IllegalArgumentException {
		String queryString = req.getQueryString();

		if (queryString == null)
			return new Hashtable(0);

		return HttpUtils.parseQueryString(queryString);
	}

	/**
	 * Leaves pagelogin.target unchanged when getTargetPage returns null, so login then falls back
	 * to login.target or the home page.
	 */
	private void setLoginTarget(HttpServletRequest req, HttpSession session) {
		String requestedPage = getTargetPage(req);

		if (requestedPage != null) {

			session.setAttribute("pagelogin.target", requestedPage);
		}

		if (Utility.debug())
			Utility.debug(9, "Setting users login target page to " + requestedPage);
	}

	private String getTargetPage(HttpServletRequest req) {
		String uri = req.getRequestURI();
		String requestedPage = null;
		try {
			req.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Utility.debug(5, "NCOServlet:getTargetPage:UTF-8 encoding not supported:  ");
		}

		String indexPage = "";
		int idx = uri.lastIndexOf("/");
		if (idx != -1)
			indexPage = uri.substring(idx);
		//if uri is empty or points at "/" or "/index.html" then don't set the target!
		if (uri == null || uri.length() == 0 || indexPage.equals("/") || indexPage.equals("/index.html"))
			return requestedPage;
		{
			if (Utility.debug())
				Utility.debug(11, "Setting URI in request page: " + uri);
			
			requestedPage = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + uri;
			String queryString = req.getQueryString();
			if (queryString != null)
				requestedPage += "?" + queryString;
		}

		return requestedPage;

	}

	// does not create, but loads if not yet loaded
	public static FilterBox getFilterBox(String userName) throws Exception {
		 DAO fm = DAO.getDAO(1);
		 FilterBox filterBox = fm.getFilterBox(userName);
		// if already loaded, return it
		if (filterBox != null)
			return filterBox;

		fm.load("filter", "users" , userName );
		filterBox = fm.getFilterBox(userName);

		if (filterBox == null)
			Utility.debug(1, "NCOServlet.processRequest() no user filters found " + userName);

		return filterBox;

	}
	/**
	 * Loads a filter or view box only when none is cached; any other type does nothing. An
	 * IOException during load leaves an empty new box in its place.
	 */
	protected void loadDataBox(String type, String access, String username) {
		DAO dao = DAO.getDAO(1);
		try {

			if ("filter".equals(type)) {
				if (dao.getFilterBox(username) == null)
					dao.load(type, access, username);
			} else {
				if ("view".equals(type)) {
					if (dao.getViewBox(username) == null)
						dao.load(type, access, username);
				}
			}
		} catch (IOException ioe) {
			if ("filter".equals(type))
				dao.createNewFilterBox(username, "", false);
			else if ("view".equals(type))
				dao.createNewViewBox(username, "", false);
		}

	}
	

}
