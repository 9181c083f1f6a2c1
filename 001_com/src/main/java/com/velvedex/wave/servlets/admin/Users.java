/*
 * Serves an admin page that lists user names and lets an administrator edit one user's
 * preferences. GET, Cancel and Back render the list page. Every request first passes the session,
 * user-name and admin checks. A POST carries an "Op" value that its button's onclick writes, and
 * doPost dispatches on that value. Modify renders the edit form through processModifyUser,
 * makeUserForm and printPreferences. Save runs doModifyUser and processUserPreferences, which read
 * the form fields, store them through the shared static UserBox and then show the list again. The
 * refresh defaults that init loads are the fallbacks used when saving.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.preferences.UserPreferences;
import com.velvedex.ncw.preferences.UserPreferencesException;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class Users extends NCOAdminServlet
{
	/**
	 * One UserBox instance, shared by every servlet instance and request, that supplies user
	 * names, filters, preferences and defaults and stores the edited preferences.
	 */
	private static UserBox userbox = UserBox.getInstance();
	/**
	 * Operation code passed to makeUserForm. It is the only code used, so the preference rows are
	 * always printed.
	 */
	private static final int OP_MOD = 2;
	private static final String pageTitle = "User Editor";
	/**
	 * Opening form tag. It is registered in init and printed at the top of both pages, so every
	 * button posts back to this servlet.
	 */
	private static final String pageAction = "<FORM NAME=\"userProfile\" action=./Users METHOD=POST>";
	/**
	 * Back-button label for error pages. Each request translates it and registers the result, and
	 * doPost accepts either the raw or the translated text as a request to show the list.
	 */
	private String errorReturnValue = "Back";
	/**
	 * The raw Op values that button onclick handlers write into the hidden field. doPost compares
	 * against these untranslated strings, so changing one also changes what the buttons submit.
	 */
	private static String modifyValue = "Modify";
	private static String returnValue = "Return to Administration Menu";
	private static String modifyingUserValue = "Save";
	private static String cancelModifyValue = "Cancel";
	/**
	 * Baseline used in hasUserFilterChanged when no filter is stored, so a missing filter compares
	 * equal to a blank one.
	 */
	private static final String _emptyString = "";
	private static final String _errorModify = "Error while modifying user";
	/**
	 * Supplies the "users" translators. Each str(key, text) call here passes the English text as
	 * its second argument.
	 */
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    
    /**
     * Refresh fallbacks, in seconds, that init overwrites from the UserBox defaults.
     * processUserPreferences saves them when custom refresh is off or a submitted number fails to
     * parse.
     */
    private int defaultRefresh = 60;
	private int defaultMinimumRefresh = 30;
	
	// orientation values for generating input field along with a label
	
	private static final int HORIZONTAL_ORIENTATION = 1;
	/**
	 * printTextField treats any value other than VERTICAL_ORIENTATION as horizontal, so 1 and any
	 * other number give the same layout.
	 */
	private static final int VERTICAL_ORIENTATION = 2;

	/**
	 * Registers the form action, then loads both refresh defaults. If the first parse throws, the
	 * second is not attempted and defaultMinimumRefresh keeps 30. If only the second throws, the
	 * new refresh value is kept.
	 */
	public void init (javax.servlet.ServletConfig config)
		   throws javax.servlet.ServletException
	{
		super.init (config);
		super.registerAction (pageAction);
		
		try
		{		
	        defaultRefresh = Integer.parseInt( userbox.getDefaultProperty("ael_user_properties_refresh_time") );            
	        defaultMinimumRefresh = Integer.parseInt( userbox.getDefaultProperty("ael_user_properties_minimum_refresh_time") );
		}
		catch (NumberFormatException nfe)
		{
			Utility.printStackTrace (nfe);
		}
		catch(UserPreferencesException upe)
		{
			Utility.printStackTrace (upe);
		}
		
	}
	

	/**
	 * Dispatches a form submission on the Op parameter after the same guards as doGet. An Op that
	 * matches no branch ends the request without writing a page.
	 */
	public void doPost (HttpServletRequest req, HttpServletResponse res)
		   throws javax.servlet.ServletException, IOException
	{
		// get Locale and NCWTranslator...
		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator	translator = _tranFactory.getTranslator(locale, "users");

		// Registered before the guards below, on every POST, in the request's locale.
		registerErrorValue( translator.str("userpreferences.button.back", errorReturnValue)   );

		//
		// Set up servlet for UTF-8 i18n
		//
		req.setCharacterEncoding( "UTF-8" );
		setNoCache (res);

		// Each guard stops processing when it fails, so nothing below runs for an invalid session,
		// a missing user name or a non-admin.
		if (!validateSession (req, res))
			return;

		String username = getUserName (req, res);

		if (username == null)
			return;

		if (!isUserAdmin (req, res))
			return;

		// Set by the clicked button's onclick script just before submit(). The field starts empty
		// on both pages.
		String value = req.getParameter ("Op");

		// Compared with the untranslated modifyValue because the Modify button always writes
		// Users.modifyValue, whatever its translated label is.
		if (value.equals (modifyValue))
		{
			processModifyUser (req, res);
		}
		else if (value.equals ( translator.str("return.to.menu", returnValue)))
		{
			gotoAdminMenuURL(req, res);
		}
		else if (value.equals (modifyingUserValue))
		{
			// The Save button writes the raw modifyingUserValue, so this matches in every locale.
			doModifyUser (req, res);
		}
		else if (value.equals (cancelModifyValue)
			|| value.equals( translator.str("userpreferences.button.back", errorReturnValue)))
		{
			// Cancel and Back both return to the user list without saving anything.
			processMainPage (req, res);
		}
	} //doPost

	/**
	 * Applies the same UTF-8 decoding, no-cache and admin guards as doPost, then always shows the
	 * user list.
	 */
	public void doGet (HttpServletRequest req, HttpServletResponse res)
		   throws javax.servlet.ServletException, IOException
	{
		// set up servlet for UTF-8 i18n
		req.setCharacterEncoding( "UTF-8" );
		setNoCache (res);

		if (!validateSession (req, res))
			return;

		String username = getUserName (req, res);

		if (username == null)
			return;

		if (!isUserAdmin (req, res))
			return;

		processMainPage (req, res);
	} //doGet

	/**
	 * Writes the list page: a form with the hidden Op field, a select of every user name, a Modify
	 * button and an optional help button. It runs for GET, for Cancel and Back, and after a
	 * successful save.
	 */
	public void processMainPage (HttpServletRequest req, HttpServletResponse res)
		   throws javax.servlet.ServletException, IOException
	{
		// get Locale and NCWTranslator...
		Locale locale = I18NLocale.getLocale(req);
	    NCWTranslator translator = _tranFactory.getTranslator (locale, "users");
	    
	    registerErrorValue( translator.str("userpreferences.button.back", errorReturnValue)  );

		String tPageTitle = translator.str("page.title", pageTitle);
		
	    res.setContentType ("text/html; charset=utf-8");
	    PrintWriter out = res.getWriter();
        
        // pageHeading writes a body onLoad that calls init(), so this page defines init as an
        // empty function.
        String script = "function init() {}";
        
	    String [] _includeScripts = {
	    								req.getContextPath() + "/Admin/scripts/users/users.js"
	    	                            };	    
	    
	    pageHeading (req, out, tPageTitle, null, script, _includeScripts);

	    out.println (pageAction);
        
        // Hidden Op field, empty until the Modify button's onclick fills it.
        out.println ("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\" size=\"" + getFormSelectSize() + "\" style=\"width:" + getFormSelectWidth() + "\">");
	    out.println ("<TABLE BORDER=0 class=\"\" cellpadding=1 cellspacing=4>");
	    out.println ("<TR><TD>");
	    out.println("<label for=\"available_users\">" + translator.str("userpreferences.availableusers.label", "Available Users:") + "</label>");
	    out.println ("</TD></TR>");
	    out.println ("<TR><TD>");
	      	
	    out.println ("<SELECT id=\"available_users\" NAME=USERS SIZE=" + getFormSelectSize()
	    							+ " WIDTH=\"" + getFormSelectWidth() + "\" "
	    							+ "style=\"width:" + getFormSelectWidth() + ";\">");
	    
	    // Names are sorted for the request's locale. Each one is HTML-escaped in both the value
	    // and the text. The browser decodes the entities on submit, so USERS arrives as the raw
	    // name.
	    String users[] = Utility.sortStringArray (userbox.getUserNames(), I18NLocale.getLocale (req));

	    for (int n=0; n<users.length; n++){
	        String escapedUser = StringEscapeUtils.escapeHtml(users[n]);
	        out.println ("<OPTION value=\"" + escapedUser + "\">" +
			     escapedUser + "</OPTION>");
	    }

	    out.println ("</SELECT>");
	    out.println ("</TD></TR></TABLE>");
	    out.println("<BR><div class=\"isc-section-header\"></div><BR>");
	    out.println ("<TABLE border=0>");
	    out.println("<TD class=\"\">");
	    out.println ("<INPUT TYPE=button VALUE=\"" +
		     translator.str("userpreferences.button.modify", modifyValue) +
		     "\" onclick=\"document.forms[0].elements['Op'].value='" +
		     Users.modifyValue + "'; submit();\" >");
	    out.println("</TD>");
	    // The help cell is written only when helpButtonRequired() is true. Its link is the context
	    // path plus a translatable relative path.
	    if ( helpButtonRequired() )
	    {
	        out.println("<TD width =\"50%\" class=\"\">");
			String helpButtonLink = req.getContextPath() + translator.str("help.button.link", "/help/CHDIIGCB.html");
			writeHelpButton(out, helpButtonLink, null, null, translator);
			out.println("</TD>");
	    }
	    out.println("</TD></TR>");
	    out.println("</TABLE>");
	    out.println("</FORM></BODY></HTML>");
	    // Closing the writer completes the response, so nothing may be written after this.
	    out.close();
	} //processMainPage

	/**
	 * Renders the edit form for the user chosen in the USERS select. With nothing selected, the
	 * parameter is null and an error page is written instead.
	 */
	private void processModifyUser (HttpServletRequest req,
		HttpServletResponse res)
		throws javax.servlet.ServletException, IOException
	{
		// get Locale and NCWTranslator...
		Locale locale = I18NLocale.getLocale(req);
	    NCWTranslator	translator = _tranFactory.getTranslator (locale, "users");

	    String user = req.getParameter ("USERS");

	    if (user == null) {
	        errorMessage (req, res,
	        	translator.str("error.while.modifying.user", _errorModify),
	        	translator.str("info.must.select.user",
	        		"No User was selected. Select a User before clicking Modify."));
	         return;
	    }

		res.setContentType ("text/html; charset=utf-8");

	    PrintWriter out = res.getWriter();
	    String [] _includeScripts = {req.getContextPath() + "/Admin/scripts/users/users.js"};    
	    
	    pageHeading (req, out, null,
	    	translator.str("modify.usr.profile", "User Preferences Editor"), null, _includeScripts);

	    out.println (pageAction);
	    // The Save and Cancel labels are translated here, but the buttons still submit the raw
	    // values that doPost checks.
	    makeUserForm (req, OP_MOD, out, user,
		translator.str("userpreferences.button.save", modifyingUserValue),
		translator.str("userpreferences.button.cancel", cancelModifyValue),
		locale);
	    out.close();
	}

	/**
	 * Writes the rest of the edit form: hidden Op and role fields, the user name as text and as a
	 * hidden field, the preference rows, then Save, Cancel and an optional help button. It ends
	 * with a script that sets up the refresh controls on load.
	 */
	private void makeUserForm (HttpServletRequest req, int operation,
		PrintWriter out, String username, String basebutton,
		String cancelbutton, Locale locale)
	{
		// get Locale and NCWTranslator...
	    NCWTranslator	translator = _tranFactory.getTranslator(locale, "users");

	    out.println ("<INPUT TYPE=hidden NAME=\"Op\" NAME=\"\">");
	    // Always true here. It is sent as a hidden field and passed down as the default for the
	    // journal-edit checkbox.
	    boolean userHasDTRole = true;
	    out.println ("<INPUT TYPE=hidden NAME=\"" + NCWUserManager.NCW_DT + "\" VALUE=\"" + userHasDTRole + "\">");
	    out.println("<table border=0 width=100% cellpadding=1 cellspacing=0 class=\"\">");
	    out.println("<tr><td class=\"\">");
	    out.println ("<TABLE BORDER=0 class=\"\" ");

	    out.println ("<TR><TD align=left class=\"\" ><label for=\"prompt_user_name\" >" + translator.str("prompt.user.name", "User name:") + "</label></TD>");
	    String escapedUsername = StringEscapeUtils.escapeHtml(username);
	    // The hidden "username" field is what doModifyUser reads back to find which user is being
	    // saved.
	    out.println("<TD class=\"text-normal\">" + escapedUsername + "<INPUT TYPE=hidden NAME=\"username\" id=\"prompt_user_name\" VALUE=\"" + escapedUsername + "\"></TD></TR>");
		if( operation == OP_MOD ){
			printPreferences (username, out, locale, userHasDTRole);
		}
		out.println ("</td></TR>");
		out.println ("</TABLE>");

		out.println("<div class=\"isc-section-header\"></div><br>");

		out.println ("<table border=0>");
		out.println ("<tr><td align=Left class=\"\"><INPUT TYPE=button VALUE=\"" + basebutton);
		// Save submits only when both isRefreshTimeAllowed() and isMinRefreshTimeAllowed() return
		// true. Otherwise the click does nothing.
		out.println ("\" onclick=\"document.forms[0].elements['Op'].value='" + Users.modifyingUserValue + "'; "
				+ "if (isRefreshTimeAllowed() && isMinRefreshTimeAllowed()) { submit(); } \">");
	    out.println("</TD>");
	    out.print ("<TD align=Left class=\"\"><INPUT TYPE=button VALUE=\"" + cancelbutton
	    		+ "\" onclick=\"document.forms[0].elements['Op'].value='" + Users.cancelModifyValue + "'; submit();\"></TD>");
	        
	    if ( helpButtonRequired() )
	    {
	        out.println("<td align=Left class=\"\">");
		    if(operation == OP_MOD)
		    {
		    	String helpButtonLink = req.getContextPath() + translator.str("help.button.modify.link", "/help/CHDIIGCB.html");
		    	writeHelpButton(out, helpButtonLink, null, null, translator);
		    }
		    out.println("</td>");
	    }
	    
	    out.println("</tr></table>");
	    out.println("</td></TR>");
	    out.println ("</TABLE>");
	    out.println("</td></TR>");
	    out.println("</TABLE>");
	    out.println("</FORM>");
	    
		// Runs setRefreshRateControls() after the form exists, so the refresh controls start in
		// the state that matches the checkbox.
		out.println (addOnLoadJavaScript());
	    
		out.println ("</BODY></HTML>");
	} //makeUserForm

	/**
	 * Returns the script block that sets up the refresh rate controls on page load.
	 */
	private String addOnLoadJavaScript(){		
		StringBuffer javascriptBuffer = new StringBuffer("<script language=\"JavaScript\">");
		javascriptBuffer.append("setRefreshRateControls();");
		javascriptBuffer.append("</script>");

		return javascriptBuffer.toString();
	}

	/**
	 * Saves the submitted form for the "username" field. A missing name gives a form-read error,
	 * and any exception from processUserPreferences is shown with its message. Only a full success
	 * shows the list page.
	 */
	private void doModifyUser (HttpServletRequest req, HttpServletResponse res)
		   throws javax.servlet.ServletException, IOException
	{
		// get Locale and NCWTranslator...
	    NCWTranslator	translator = _tranFactory.getTranslator( I18NLocale.getLocale(req), "users");

	    String name = req.getParameter ("username");

	    // add an error if name is not present
	    if (name != null)
	    {
	    	try
	    	{
		    	processUserPreferences ( name, req, res);
	    	}
	    	catch (Exception e)
	    	{
	    		errorMessage (req, res,
	    				translator.str("error.while.modifying.user", _errorModify),
	    				e.getMessage());
	    			return;
	    	}
	    	processMainPage (req, res);
	    	return;
	    }
	    errorMessage(req, res,  translator.str("error.while.modifying.user", _errorModify),
	    			translator.str("error.reading.form", "There was a problem reading the form values submitted."));
	}
    
    
    /**
     * Returns true if the filter for the user changed
     * @param userName The User whos preferences are being modified
     * @param userFilter The new User filter
     */
    private boolean hasUserFilterChanged (String userName, String userFilter, HttpServletRequest req, HttpServletResponse res)
    	throws UserException, ServletException, IOException
    {     
        // Both filters are trimmed before comparison, and a null stored filter counts as "". A
        // null submitted filter always gives false. Example: stored null with submitted "  "
        // becomes "" versus "", so false. Stored "a=1" with submitted " a=1 " is also false.
        String oldFilter = userbox.getUserFilter(userName);
	    
	    if (userFilter != null)
	    {
	    	// Old filter can be null
			if(oldFilter != null)				
			{
				oldFilter = oldFilter.trim();
			}
			else
			{
				oldFilter = _emptyString; 
			}
			
			userFilter = userFilter.trim();
			
			if(!userFilter.equals(oldFilter))
			{				
				// User filter had been changed
				return true;
			}
	    } 
	    
	    return false;
    }     

    public String getServletInfo ()
    {
	return "User Preferences Servlet";
    }
	
	/**
	 * Writes the filter row, the home-page row and the event-list option rows, pre-filled from the
	 * user's stored preferences.
	 */
	protected void printPreferences (String userName , PrintWriter out, Locale locale, boolean userHasDTRole) {
		// get Locale and NCWTranslator...
	    UserPreferences userPreferences = userbox.getUserPreferences(userName);
	    NCWTranslator	translator = _tranFactory.getTranslator( locale, "users");
	    
		// OS user filter
	    String filter = userbox.getOSUserFilter(userName);
		boolean hasOSUserFilter = StringUtils.isNotEmpty(filter);
		
		// An OS-level filter takes precedence over the user's own filter property and is shown
		// read-only. Otherwise a missing property or a failure to read it shows an empty field.
		if (!hasOSUserFilter) {
			// Fall back to the user's filter property
			try {
				filter = StringUtils.defaultString(userbox.getUserProperty(userName, "filter"));
			} catch (UserException e) {
				filter = "";
			}			
		}
		
	   	out.println ("<TR><TD class=\"\" aligh=left><label for=\"prompt_filter\" > " +
	    		translator.str("prompt.filter", "User filter: ") + "</label></TD>");
	   	out.println ("<TD class=\"\">" );
	   	// A disabled input is not submitted, so when an OS filter is shown, filterText arrives
	   	// null and hasUserFilterChanged leaves the stored filter untouched.
	   	out.println("<INPUT NAME=\"filterText\" id=\"prompt_filter\" TYPE=\"text\" VALUE=\"" + StringEscapeUtils.escapeHtml(filter) + "\" SIZE=\"30\"");
		
		// Do not allow to change an OS user filter
	   	if (hasOSUserFilter) {
	   		out.println(" class=\"textfield-disabled\" disabled=\"true\"");
	   	} else {
	   		out.println(" class=\"textfield-default\" " );
	   	}
	   	out.println("></TD></TR>");
	   	
	   	// Home page uses the horizontal layout with an empty default. The refresh fields below use
	   	// vertical layout with the literal defaults "60" and "30", not the fields loaded in init.
	   	this.printTextField(userPreferences, "homepage", 
				translator.str("prompt.home.page", "User's home-page:"), "", out, "", 1);
	   		   	
		// Closes the current table and starts a new one under a section header for the event-list
		// options.
		out.println ("</Table><BR><p class=\"isc-section-header\">" + 
				translator.str("event.list.conf.requires.license", "Event List Configuration" )+ "</p>"
				+ "<Table border=0>");	      
          
		  // Allow the use of filters and views
		  this.printCheckbox(userPreferences, "ael_user_properties_allow_filters_and_views_use", 
			   				translator.str("prop.allow.filters.and.views.use", "Allow filter and view Selection"), 
							"setFilterViewAccessOptions()", out, false);

		  // Filter builder access
		  this.printCheckbox(userPreferences, "ael_user_properties_allow_filter_builder_access", 
    				translator.str("prop.allow.filter.builder", "Allow filter builder access"), "", out, false);

		  // View builder access
		  this.printCheckbox(userPreferences, "ael_user_properties_allow_view_builder_access", 
				  translator.str("prop.allow.view.builder", "Allow view builder access"), "", out, false);

		  // Allow preference configuration
		  this.printCheckbox(userPreferences, "ael_user_properties_show_preferences", 
				  translator.str("prop.allow.show.prefs", "Allow preference configuration"), "setPreferenceOptions()", out, false);

		  // Enable autorefresh
	      this.printCheckbox(userPreferences, "ael_user_properties_allow_custom_refresh", 
	    		  translator.str("prop.allow.custom.refresh", "Allow refresh rate configuration"), "setRefreshRateControls()", out, false);
		  
		  // Set the refresh speed
		  this.printTextField(userPreferences, "ael_user_properties_refresh_time", 
				  translator.str("prop.refresh.time", "Refresh rate (seconds):"), "", out, "60", 2);

		  // minimum refresh rate
		   this.printTextField(userPreferences, "ael_user_properties_minimum_refresh_time", 
				  translator.str("prop.min.refresh.time", "Minimum refresh rate (seconds):"), "", out, "30", 2);

		  // Allow selection of events
		  this.printCheckbox(userPreferences, "ael_user_properties_allow_select", 
				  translator.str("prop.allow.select", "Allow event selection"), "setSelectOptions()", out, false);

            // Show basic event info
            this.printCheckbox(userPreferences, "ael_user_properties_show_info", 
  				translator.str("prop.show.info", "Show basic event information"), "", out, false);

            // Show event details
            this.printCheckbox(userPreferences, "ael_user_properties_show_details", 
    				translator.str("prop.show.details", "Show event details"), "", out, false);

            // Show journal entries
            this.printCheckbox(userPreferences, "ael_user_properties_show_journal", 
    				translator.str("prop.show.journal", "Show journals"), "setSelectOptions()", out, false);

            // Edit journal entries
            this.printCheckbox(userPreferences, "ael_user_properties_allow_journal_edit", 
    				translator.str("prop.edit.journal", "Edit journals (read write role)"), "", out, userHasDTRole);
	}

   
	/**
	 * Writes one labelled text input whose name is the preference name and whose id, "l_" plus
	 * that name, links the label to it. If reading the preference throws, the trace is printed and
	 * the value falls back to defaultValue.
	 */
	private void printTextField (UserPreferences userPreferences, String preferenceName, String label, String onclick, PrintWriter out, String defaultValue, int orientation)
	{
		String value = null;
		try
		{
			value = userPreferences.getPreference(preferenceName);
		}
		catch (UserPreferencesException upe)
		{
			Utility.printStackTrace (upe);
		}
	
		// Horizontal puts label and input in adjacent cells of one row. Vertical indents the label
		// with an empty cell and puts the input on a new, equally indented row.
		if(VERTICAL_ORIENTATION != orientation)
		{
			out.println("<TR><TD class=\"\" ALIGN=left>");           		
	    }
		else
		{
		    out.println("<TR><TD /><TD class=\"\" ALIGN=left>");	    
		}

		out.println("<label for=\"l_" + preferenceName + "\" >"+label+"</label>");

		if(VERTICAL_ORIENTATION != orientation)
		{
			out.println ("</TD><TD class=\"\">");
	    }
		else
		{
			out.println ("</TD></TR><TR><TD/><TD class=\"\" ALIGN=\"left\">");
		}

		// Also covers a preference that reads as null, so the field is never rendered with the
		// text "null".
		if( value == null )
			value = defaultValue;
			
		out.println("<INPUT NAME=\""+preferenceName+"\" id=\"l_" + preferenceName + "\" TYPE=\"text\" class=\"textfield-default\"  VALUE=\""+StringEscapeUtils.escapeHtml(value)+"\" SIZE=30");
		
		if(! StringUtils.isEmpty(onclick))
			out.println(" onClick=\""+ onclick + "\"");
		
		out.println ("></TD></TR>");
	}
	
	
	/**
	 * Writes one checkbox row whose value is "true" and whose label links to it by the "l_" id.
	 * defaultValue takes effect only when reading the preference throws.
	 */
	protected void printCheckbox (UserPreferences userPreferences, String preferenceName, String label, String onClick, PrintWriter out, boolean defaultValue)
	{	
		boolean value = defaultValue;
		
		try
		{
			value = userPreferences.getBooleanPreference(preferenceName);
		}
		catch (UserPreferencesException upe)
		{
			Utility.printStackTrace (upe);
		}
		
		out.println("<TR width=\"100%\">");
	    
		String checked = "";
		if( value ) checked = "CHECKED";
		
	    // The id lets the label refer to the checkbox
		out.println("<TD ALIGN=\"right\" class=\"\"><INPUT "+ checked + " NAME=\"" + preferenceName + "\" id=\"l_" + preferenceName+ "\" TYPE=\"checkbox\" class=\"checkbox\" VALUE=\"true\"");
	       
	    // The onClick attribute is added only for a non-empty handler name.
	    if ((onClick != null) && (onClick.length() != 0)) {
	    	out.println (" onClick=\"" + onClick+"\"");
	    }               
        
        out.println("></TD><TD ALIGN=\"left\" class=\"\"><label for=\"l_" + preferenceName + "\" >"+label+"</label></TD>");
   
        out.println ("</TR>");
	}
	
	/**
	 * Copies the submitted form into the user's preferences and saves them once at the end. Any
	 * exception propagates to doModifyUser, which reports it.
	 */
	protected void processUserPreferences (String user, HttpServletRequest req,
			HttpServletResponse resp) throws Exception	{	
		
		UserPreferences userPreferences = userbox.getUserPreferences( user );
		String newFilter = req.getParameter ("filterText");	
		String homePage = req.getParameter ("homepage");
		
		// The untrimmed submitted text is stored, even though the comparison used trimmed values.
		if (hasUserFilterChanged (user, newFilter, req, resp))
			userPreferences.setPreference ("filter"
					,newFilter);

		if( homePage != null )
			userPreferences.setPreference( "homepage" ,homePage);
			
		// Browsers omit unchecked checkboxes, so presence of the parameter means "true" and
		// absence means "false". The submitted value itself is never read.
		String ael_user_properties_allow_filters_and_views_use = req.getParameter ("ael_user_properties_allow_filters_and_views_use") == null ? "false" : "true";
		String ael_user_properties_allow_filter_builder_access = req.getParameter ("ael_user_properties_allow_filter_builder_access") == null ? "false" : "true";
		String ael_user_properties_allow_view_builder_access = req.getParameter ("ael_user_properties_allow_view_builder_access") == null ? "false" : "true";
		// Kept as a boolean because it also decides whether the submitted refresh numbers are
		// read.
		boolean  refreshEnabled = req.getParameter ("ael_user_properties_allow_custom_refresh") != null;
	    String ael_user_properties_allow_select = req.getParameter ("ael_user_properties_allow_select") == null ? "false" : "true";
   	    String ael_user_properties_show_info = req.getParameter ("ael_user_properties_show_info") == null ? "false" : "true";
	    String ael_user_properties_show_details = req.getParameter ("ael_user_properties_show_details") == null ? "false" : "true";
   	    String ael_user_properties_show_journal = req.getParameter ("ael_user_properties_show_journal") == null ? "false" : "true";
	    String ael_user_properties_allow_journal_edit = req.getParameter ("ael_user_properties_allow_journal_edit") == null ? "false" : "true";
	    String ael_user_properties_show_preferences = req.getParameter ("ael_user_properties_show_preferences") == null ? "false" : "true";						

        userPreferences.setPreference( "ael_user_properties_allow_filters_and_views_use", 
    			ael_user_properties_allow_filters_and_views_use);
        userPreferences.setPreference( "ael_user_properties_allow_filter_builder_access", 
    			ael_user_properties_allow_filter_builder_access);
        userPreferences.setPreference( "ael_user_properties_allow_view_builder_access", 
    			ael_user_properties_allow_view_builder_access);
        userPreferences.setPreference( "ael_user_properties_allow_custom_refresh",
        		String.valueOf(refreshEnabled));
        userPreferences.setPreference( "ael_user_properties_allow_select", 
    			ael_user_properties_allow_select);
        userPreferences.setPreference( "ael_user_properties_show_info", 
    			ael_user_properties_show_info);
        userPreferences.setPreference( "ael_user_properties_show_details", 
    			ael_user_properties_show_details);
        userPreferences.setPreference( "ael_user_properties_show_journal", 
    			ael_user_properties_show_journal);
        userPreferences.setPreference( "ael_user_properties_allow_journal_edit", 
    			ael_user_properties_allow_journal_edit);
        userPreferences.setPreference( "ael_user_properties_show_preferences",
	    		ael_user_properties_show_preferences);

        // When custom refresh is off, these defaults are saved and the submitted numbers are
        // ignored.
        int refreshTime = defaultRefresh;
        int minimumRefreshTime = defaultMinimumRefresh;

        if (refreshEnabled)
        {
	        try
	        {		
	            // Integer.parseInt throws NumberFormatException on null as well as on bad text, so
	            // a missing or non-numeric field keeps the default.
	            refreshTime = Integer.parseInt( req.getParameter("ael_user_properties_refresh_time") );            
	        }
	        catch (NumberFormatException nfe)
	        {
	        	Utility.printStackTrace (nfe);
	        }
	        
	        try
	        {		
	            minimumRefreshTime = Integer.parseInt( req.getParameter("ael_user_properties_minimum_refresh_time") );            
	        }
	        catch (NumberFormatException nfe)
	        {
	        	Utility.printStackTrace (nfe);
	        }
	        
        }

        //
        // ensure that minimum refresh time is not greater than the refresh time
        // if so, set it to be the refresh time
        //
        if ( minimumRefreshTime > refreshTime )
        	minimumRefreshTime = refreshTime;
        	
        // By this point the minimum has been capped at the refresh rate. Example: refresh 20 and
        // minimum 45 save as 20 and 20.
        userPreferences.setPreference( "ael_user_properties_refresh_time", ("" + refreshTime ));
        userPreferences.setPreference( "ael_user_properties_minimum_refresh_time", ("" + minimumRefreshTime ));
        
	    userbox.saveUserPreferences (user, userPreferences);
	}
	
	/**
	 * Writes the HTML head and opens the body. The title is "title - section" when both are
	 * present and either one alone otherwise. External scripts come before the inline script, and
	 * the body calls init() on load.
	 */
	public void pageHeading (HttpServletRequest req, PrintWriter out, String title, String section,
			   String script, String [] includeScripts)
	{
		Locale locale = I18NLocale.getLocale( req );
		// The lang and dir attributes come from the request locale, so right-to-left locales get
		// the matching page direction.
		out.println ("<HTML lang=\""+Utility.getLang(locale)+"\" dir=\""+Utility.getPageOrientation(locale)+"\"><head><title>");

		if (StringUtils.isNotEmpty(title))
		{
			out.print( title );
			
			if (StringUtils.isNotEmpty(section))
				out.print(" - ");
		}
		
		if (StringUtils.isNotEmpty(section))
			out.print( section );
			
	    out.println ("</title>");

	    if(includeScripts != null ){
		    for( int i =0;i<includeScripts.length;i++){
		    	 out.println ("<script language=\"JavaScript\" src=\"" + includeScripts[i] + "\">");
		    	 out.println ("</script>");		    	
		    }
	    }
	    if( script != null ){
		    out.println ("<script language=\"JavaScript\">");
		    out.println (script);
		    out.println ("</script>");
	    }
	    out.println( "<link rel=stylesheet TYPE=\"text/css\" href=\""
		    + req.getContextPath() + "/styles/styles.css"
		    + "\" title=\"Default\">" );
		    
	    out.println ("</head>");

	    out.println ("<BODY class=\"base\" onLoad=\"init();\">");
		    
	}	
}
