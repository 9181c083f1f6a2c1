/*
 * Exchanges a user's preference settings with a client: GET returns them as a serialized object
 * tree, and POST stores submitted form fields. Both handlers first resolve the user name and
 * answer 401 when there is none. GET builds a "transaction" Nova holding a "session" Nova with the
 * user name, which in turn holds a "preferences" Nova. addUserPreferences fills it with each name
 * from the shared defaults table, using the user's stored value or else the default, plus a user
 * type taken from the caller's roles. POST hands each request parameter to UserBox as a user
 * property and writes a confirmation line.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.utility.UserDefaultsProperties;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserProperties extends NCOServlet
{
    /**
     * Supplies the per-locale translator for the POST confirmation message.
     */
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

	/**
	 * Shared defaults table; its property names decide which preferences GET reports.
	 */
	protected UserDefaultsProperties _properties = UserDefaultsProperties.getInstance();

	public UserProperties()
	{
	}

	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
	}

	public void doGet(HttpServletRequest req,  HttpServletResponse resp)
		throws ServletException, IOException
	{
		String username;
		boolean readOnly;
        req.setCharacterEncoding("UTF-8");
		setNoCache(resp);
		username = getUserName(req, resp);
		if(username == null)
		{
			Utility.debug(1, "Hello.doGet() username is null!");
			resp.sendError(401, "Access only through published URL");
			return;
		}
		HttpSession session = req.getSession(false);
		// Without an existing session the method returns without writing a body.
		if(session == null)
		{
			Utility.debug(1, "Hello.doGet() session is null!");
			return;
		}
		Nova transaction = new Nova("transaction");
		Nova sessionNova = new Nova("session");
		sessionNova.setProperty("username", username);
		readOnly = false;
		try
		{
			// Read-only applies only when the caller has the NCW_RO role but not NCW_DT, so a user
			// with both is a desktop user. An exception from the role checks is logged and leaves
			// readOnly false.
			if(!req.isUserInRole(NCWUserManager.NCW_DT) && req.isUserInRole(NCWUserManager.NCW_RO))
			{
				readOnly = true;
			}
		}
		catch(Exception e)
		{
			Utility.printStackTrace(e);
			Utility.debug(1, "Hello.handleRequest() caught Exception " + e.getMessage());
		}
		String userType = null;
        com.velvedex.ncw.preferences.UserPreferences userPreferences = ub.getUserPreferences(username);
        Nova preferences = new Nova("preferences");
		addUserPreferences(username, preferences, userPreferences);
        if(readOnly)
            userType = com.velvedex.wave.servlets.Login.NCW_READ_ONLY_USER;
        else
			userType = com.velvedex.wave.servlets.Login.NCW_DESKTOP_USER;
		preferences.setProperty("ael_user_type", userType);
		sessionNova.addNova(preferences);
		transaction.addNova(sessionNova);
		try
		{
			OutputStream os = resp.getOutputStream();
			if(os != null)
			{
				// The tree is written with Java serialization, so the client must read the body
				// with an ObjectInputStream. Any failure here is logged and not reported to the
				// client.
				ObjectOutputStream obos = new ObjectOutputStream(new BufferedOutputStream(os));
				obos.writeObject(transaction);
				obos.flush();
				obos.close();
			} else
			{
				Utility.debug(1, "Hello.handleRequest() outputstream is null!");
			}
		}
		catch(IllegalStateException e)
		{
			Utility.printStackTrace(e);
			Utility.debug(1, "Hello.handleRequest() caught IllegalStateException " + e.getMessage());
		}
		catch(Throwable t)
		{
			Utility.printStackTrace(t);
			Utility.debug(1, "Hello.handleRequest() caught Throwable " + t.getMessage());
		} 
	}

	public void doPost(HttpServletRequest req,  HttpServletResponse resp)
		throws IOException, ServletException
	{
 req.setCharacterEncoding("UTF-8");
		String username = getUserName(req, resp);
		if(username == null)
		{
			Utility.debug(1, "Hello.doPost() username is null!");
			resp.sendError(401, "Access only through published URL");
			return;
		}
		// The plain failure message is written only if the container returns null for the
		// parameter names.
		if(req.getParameterNames() != null)
		{
			try
			{
				processFormData(req, resp, username);
			}
			catch(UserException e)
			{
				Utility.printStackTrace(e);
				Utility.debug(1, "Failed to save user preferences. " + e.getMessage());
			}
		} else
		{
			PrintWriter out = resp.getWriter();
			Utility.debug(2, "Preferences.doPost() getParameterNames() returned null!");
			out.println("Failed to save user preferences.");
		}
	}

	protected void processFormData(HttpServletRequest req,  HttpServletResponse resp, String user)
        throws IOException, ServletException, UserException
	{
		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "userproperties");

        UserBox ub = UserBox.getInstance();
		// Each parameter is stored as-is, one setUserProperty call per name; for a repeated
		// parameter only the first value, as returned by getParameter, is saved.
		for(java.util.Enumeration i = req.getParameterNames(); i.hasMoreElements();)
		{
			String name = (String)i.nextElement();
			String value = req.getParameter(name);
		      ub.setUserProperty(user, name, value);
		}
		PrintWriter out = resp.getWriter();
		out.println(translator.str("processformdata.userprefsupdated", "User preferences updated ") + user);
		Utility.debug(2,  "UserProperties.processFormData() saved user preferences for " + user);
	}

	protected void addUserPreferences(String username, Nova nova, com.velvedex.ncw.preferences.UserPreferences userPreferences)
	{
		// Iterates the defaults table rather than the user's stored preferences, so a stored
		// preference with no default entry is never queried or reported.
		for(java.util.Enumeration i = _properties.propertyNames(); i.hasMoreElements();)
		{
			String name = (String)i.nextElement();
			addPreference(username, name, _properties.getProperty(name), nova, userPreferences);
		}
	}

	protected void addPreference(String username, String preference, String defaultValue, Nova nova, 
                    com.velvedex.ncw.preferences.UserPreferences userPreferences)
	{
		String value = null;
        try
        {
            // A lookup failure is logged and then treated like a missing value.
            value = userPreferences.getPreference(preference);
        }
        catch(com.velvedex.ncw.preferences.UserPreferencesException upe)
        {
            Utility.printStackTrace(upe);
        }
		// Example: if the defaults hold "theme"="blue", a user who stored "green" gets green, and
		// one with nothing stored or a failed lookup gets blue.
		if(value != null)
			nova.setProperty(preference, value);
		else
			nova.setProperty(preference, defaultValue);
	}

	public String getServletInfo()
	{
		return "User Properties Servlet";
	}
}
