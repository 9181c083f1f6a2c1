/*
 * Ends a user's login and shows a logout page. doGet logs the user name, drops the session from
 * the user monitor, and removes the login and view attributes. The HTTP session itself stays
 * alive. displayLogoutPage then writes what getOutputPage returns. That is the locale-specific
 * logout.html found under the system directory. If the file is missing or unreadable, it is HTML
 * built from the fragment constants, with translated text from the "login" translator.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logout servlet: usually redirected to by clicking the logout icon.
 * <p>
 * Login name associated with the user's session is removed
 * @see Login
 */
public class Logout extends NCOServlet {
	/**
	 * Shared factory that provides both the file translator, which picks the localized
	 * logout.html, and the string translator used for the fallback page.
	 */
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
	/**
	 * Resolved once, when the class loads, from the "system.directory" property.
	 */
	protected static final String _fileBase = WebtopProps.getInstance().getFileProperty("system.directory");

	/**
	 * The fallback page is these nine constants joined in order. Constants whose names end in t
	 * are not markup; they are the default texts passed to the translator when a key has no entry.
	 */
	public static final String _FALL_BACK_MESSAGE1 = 
		"<html> <head> <title>" +
		com.velvedex.wave.identity.Identity.getProductRegHTML();
	public static final String _FALL_BACK_MESSAGE2t = "logout Page";
	public static final String _FALL_BACK_MESSAGE3 = "</title></head> <body> <h1>";
	public static final String _FALL_BACK_MESSAGE4t = "Logged Out";
	public static final String _FALL_BACK_MESSAGE5 = "</h1><p>";
	public static final String _FALL_BACK_MESSAGE6t = "You have successfully logged out from ";
	public static final String _FALL_BACK_MESSAGE7 = com.velvedex.wave.identity.Identity.getProduct() + ".</p> <a href=\"index.html\">";
	/**
	 * The {0} placeholder is filled with the product name through translator.format and the
	 * one-element args array.
	 */
	public static final String _FALL_BACK_MESSAGE8t = "Return to the {0} page";
	public static final String _FALL_BACK_MESSAGE9 = "</a> </body></html>  ";

	protected static final String _logoutFileName = "logout.html";
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// The content type and its charset are set before getWriter is called in
		// displayLogoutPage, so the writer encodes as UTF-8.
		res.setContentType("text/html; charset=utf-8");
		req.setCharacterEncoding("UTF-8");
		setNoCache(res);

		// Passing true creates a session if none exists, so logging out without a session still
		// succeeds; the monitor line then shows a null user.
		HttpSession session = req.getSession(true);
		Utility.monitor(1, "User:" + session.getValue("login.name") + " Logged out");
		
		// The session id is still valid here, before any attribute is removed.
		_userMonitor.deleteSession(session.getId());
		session.removeValue("login.name");
		session.removeValue("login.count");
		session.removeValue("login.time");
		session.removeValue("login.progress");
		session.removeValue("login.target");
		session.removeValue("pagelogin.target");
		session.removeValue("removed.name");
		session.removeValue("timedout.name");
		session.removeAttribute("user");
		session.removeAttribute("filterbox");
		session.removeAttribute("viewbox");
		session.removeAttribute("filter");
		session.removeAttribute("view");
		displayLogoutPage(req, res);
	}

	// Display the logout page:
	// If this logout page if found and can be read then display that page
	// otherwise use a default message
	private void displayLogoutPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Locale locale = I18NLocale.getLocale(req);
		PrintWriter out = res.getWriter();

		out.print(getOutputPage(locale));
		// Closing the writer sends the whole page at once.
		out.close();
	}

	// Obtain the page to output
	private String getOutputPage(Locale locale) {
		NCWFileTranslator fileTranslator = null;
		try {
			fileTranslator = _tranFactory.getFileTranslator(locale, _fileBase);
			// The whole file is read into one string. A FileNotFoundException falls to the first
			// handler below, and any other IOException falls to the second.
			return Utility.readFile(fileTranslator.getFile(_logoutFileName).getAbsolutePath());
		} catch (FileNotFoundException FNFE) {
			// The log line includes the resolved absolute path, showing which localized file was
			// expected.
			LogFile.println("No log-out page found! " +
					_logoutFileName + ", file base " +
					_fileBase + " , " +
					fileTranslator.getFile(_logoutFileName).getAbsolutePath());
			NCWTranslator translator = _tranFactory.getTranslator(locale, "login");
			Object[] args = new Object[1];
			args[0] = Identity.getProduct();
			return _FALL_BACK_MESSAGE1 +
					translator.str("logout.logoutpage", _FALL_BACK_MESSAGE2t) +
					_FALL_BACK_MESSAGE3 +
					translator.str("logout.loggedout", _FALL_BACK_MESSAGE4t) +
					_FALL_BACK_MESSAGE5 +
					translator.str("logout.successlogout", _FALL_BACK_MESSAGE6t) +
					_FALL_BACK_MESSAGE7 +
					translator.format("logout.return", _FALL_BACK_MESSAGE8t, args) +
					_FALL_BACK_MESSAGE9;
		} catch (IOException IOEx) {
			// Builds the same fallback page as the previous handler, but logs no path.
			LogFile.println("Unable to process log-out page");
			NCWTranslator translator = _tranFactory.getTranslator(locale, "login");
			Object[] args = new Object[1];
			args[0] = Identity.getProduct();
			return _FALL_BACK_MESSAGE1 +
					translator.str("logout.logoutpage", _FALL_BACK_MESSAGE2t) +
					_FALL_BACK_MESSAGE3 +
					translator.str("logout.loggedout", _FALL_BACK_MESSAGE4t) +
					_FALL_BACK_MESSAGE5 +
					translator.str("logout.successlogout", _FALL_BACK_MESSAGE6t) +
					_FALL_BACK_MESSAGE7 +
					translator.format("logout.return", _FALL_BACK_MESSAGE8t, args) +
					_FALL_BACK_MESSAGE9;
		}
	}
}
