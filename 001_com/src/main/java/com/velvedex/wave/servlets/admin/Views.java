/*
 * Admin servlet that lets an administrator list, create, modify and delete entity views kept in
 * the shared ViewBox. doGet and doPost both check the session, the user name and admin rights
 * before anything is drawn. doPost then dispatches on the "Op" request parameter, which every form
 * sets from a button's onclick before posting back to ./Views. Creating goes from a blank form
 * (processCreateView) to doCreateView, which validates the name, creates the view with default
 * columns and then opens the editor. Edits return as an encoded "data" parameter that
 * applyViewBuilderModifications applies, and deleting passes through a confirmation form before
 * doDeleteView runs.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.ncoweb.nova.wave.TokenMgrError;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.fvbuilder.ViewBuilderHelper;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.NoSuchViewException;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;
import com.velvedex.wave.view.ViewExistsException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin servlet for creating, modifying and deleting entity views.
 */

public class Views extends NCOAdminServlet {

	/**
	 * Singletons fetched once per servlet instance, so every request works on the same ViewBox,
	 * entity engine, ACL manager and translator factory.
	 */
	ViewBox _viewBox = ViewBox.getInstance();
	EntityEngine entityengine = EntityEngine.getInstance();
	ACLManager aclmanager = ACLManager.getInstance();
	NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
	/**
	 * Fallback heading text passed to translator.str on the create and modify error pages.
	 */
	private String _errorCreate = "Error while creating View";
	/**
	 * One ViewBuilder shared by all requests to this servlet; doPost calls setLocale on it at the
	 * start of each request before any editor page is built.
	 */
	private ViewBuilder _viewBuilder = new ViewBuilder();

	private static String pageTitle = "Entity View Browser";
	private static String pageTitle1 = "Entity View Editor";
	/**
	 * Opening tag for every form this servlet draws; it posts back to ./Views and takes its form
	 * name from ViewBuilder.FORM_NAME, and init passes it to the base class through
	 * registerAction.
	 */
	private static String pageAction = "<FORM action=./Views METHOD=POST NAME=\""
			+ ViewBuilder.FORM_NAME + "\">";
	/**
	 * Default text of the error page's return button; doPost compares Op against its translated
	 * form so that button leads back to the browser page.
	 */
	private String errorReturnValue = "Back";
	/**
	 * Op values matched in doPost. The buttons show translated labels but write these literal
	 * strings into Op, so dispatch does not depend on the locale.
	 */
	private static String createValue = "New";
	private static String modifyValue = "Modify";
	private static String deleteValue = "Delete";
	private static final String modifyViewValue = "Apply";
	/**
	 * The spaces are part of the value; doPost compares with equals, so the delete-confirm button
	 * must send exactly " OK ".
	 */
	private static final String deleteViewValue = " OK ";
	private static final String cancelValue = "Cancel";
	private static final String backValue = "Back";
	private static final String SAVE = "Save";

	private NCWDataSourceFactory _dsFactory = NCWDataSourceFactory.getInstance();

	/**
	 * Selects which dialog makeViewForm draws; it has branches for OP_CREATE and OP_DEL only, so
	 * any other value yields just the form's opening and closing markup.
	 */
	static final int OP_CREATE = 1;
	static final int OP_MOD = 2;
	static final int OP_DEL = 3;

	/**
	 * Runs the parent init first, then hands pageAction to the base class.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		super.registerAction(pageAction);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// The translator is fetched before the access checks because even the first error page
		// needs translated text.
		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");
		// Gives the base class the translated return-button label; the same translated string is
		// matched later in this method so that button redraws the browser page.
		super.registerErrorValue(translator.str(
				"error.return2entityvieweditor", backValue));
		_viewBuilder.setLocale(locale);

		// The encoding has to be set before the first getParameter call, or parameters would
		// already have been decoded with the container default.
		req.setCharacterEncoding("UTF-8");
		// Each guard returns at once when a check fails and writes nothing more here; the
		// base-class methods are given the response.
		if (!validateSession(req, res))
			return;
		String username = getUserName(req, res);
		// Check for User
		if (username == null)
			return;

		// Check for Admin. priviledges
		if (!isUserAdmin(req, res))
			return;
		// Every form sets Op through a button script, so a missing Op means the request did not
		// come from one of these pages.
		String value = req.getParameter("Op");
		if (value == null) {
			errorMessage(req, res, translator.str("errormessage.fromform.label",
					"Error from form"), translator.str(
					"errormessage.gobackandresubmit",
					"please go back and resubmit"));
			return;
		}
		if (value.equals(createValue)) {
			processCreateView(req, res);
			return;
		}
		// Save comes from the create form and leads to doCreateView.
		if (value.equals(SAVE)) {
			doCreateView(req, res);
			return;
		}
		// Modify comes from the browser page and Apply from the editor; both go to
		// doEditExistingView, which tells them apart by whether a "data" parameter is present. A
		// NullPointerException raised while editing becomes a corrupt-data page, with the
		// request's view name escaped before it enters the HTML.
		if ((value.equals(modifyValue)) || (value.equals(modifyViewValue))) {
			try {
				doEditExistingView(req, res);
			} catch (NullPointerException nEx) {
				String viewName = req.getParameter("VIEWS");
				if (viewName != null) {
					errorMessage(req, res, translator.str(
							"errormessage.whilecreatingview.label",
							_errorCreate), "View data corrupt, please check "
							+ "sequence number for <i>" + escapeHtml(viewName) + "</i>");
				} else {
					errorMessage(req, res, translator.str(
							"errormessage.whilecreatingview.label",
							_errorCreate), translator.str(
							"errormessage.corruptsequence",
							"View data corrupt, please check "
									+ "sequence number selected view"));
				}
			}
			return;
		}
		// Delete opens the confirmation form; the confirm button's " OK " then performs the
		// deletion.
		if (value.equals(deleteValue)) {
			processDeleteView(req, res);
			return;
		}
		if (value.equals(deleteViewValue)) {
			doDeleteView(req, res);
			return;
		}
		// returnValue is not declared in this class; when Op matches it, the user goes back to the
		// admin menu.
		if (value.equals(returnValue)) {
			gotoAdminMenuURL(req, res);
			return;
		}
		// Cancel, Back and the translated error-return label all lead to the browser page.
		if ((value.equals(cancelValue))
				|| (value.equals(translator.str(
						"error.return2entityvieweditor", errorReturnValue)))
				|| (value.equals(backValue))) {
			processMainPage(req, res);
			return;
		}
		// Any other Op value gets a generic form error.
		errorMessage(req, res, translator.str(
				"errormessage.fromviewform.label", "Error from view form"),
				translator.str("errormessage.gobackandresubmit",
						"please go back and resubmit"));
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		// Only GET turns off caching, because it is the entry point that shows the current view
		// list.
		setNoCache(res);
		if (!validateSession(req, res))
			return;
		String username = getUserName(req, res);
		if (username == null)
			return;
		// Same three checks as doPost; once they pass, GET always shows the browser page.
		if (!isUserAdmin(req, res))
			return;
		processMainPage(req, res);
	}

	/**
	 * Generates View browser page on GET or POST
	 */
	private void processMainPage(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");
		req.setCharacterEncoding("UTF-8");
		// The content type and charset must be set before getWriter so the writer encodes with
		// UTF-8.
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();

		pageHeading(req, out, translator.str("page.title.entityvieweditor",
				pageTitle), null);

		out.println(pageAction);
		// Starts empty; each button below fills in Op before submitting.
		out.println("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");
		out.println("<TABLE class=\"\" cellspacing=\"0\" cellpadding=\"1\" width=100%>");
		out.println("<tr><td class=\"\"><table border=\"0\" cellspacing=\"4\" "
				+ "cellpadding=\"1\" class=\"\">");
		out.println("<TR><TD class=\"\" >");
		out.println("<label for=\"entity_views\">"
				+ translator.str("entityviews.availableentityviews.label",
						"Available entity views:") + "</label>");
		
		out.println("</TD></TR>");
		out.println("<TR><TD class=\"\" >");
		// The selected option's text is submitted as VIEWS, since the options carry no VALUE
		// attribute; modify and delete both read that parameter.
		out
				.println("<SELECT id=\"entity_views\" NAME=VIEWS title=\""
						+ translator.str("page.title.entityvieweditor",
								pageTitle) + "\" SIZE=\""
						+ getFormSelectSize() + "\" style=\"width:"
						+ getFormSelectWidth() + "\">");
		String[] views = _viewBox.getViews();

		// Names are sorted for the request's locale before being listed.
		views = Utility.sortStringArray(views, I18NLocale.getLocale(req));
		for (int n = 0; n < views.length; n++) {
			out.println("<OPTION>" + views[n]);
		}
		out.println("</SELECT></td>");
		out.println("<td valign=top class=\"\"></TR></TABLE>");
		out
				.println("<BR><div class=\"isc-section-header\"></div><BR>");
		out.println("<TABLE border=0>");
		out.println("<TR><TD>");
		// Each button shows a translated label but stores the literal Op value that doPost
		// matches.
		out
				.println("<INPUT TYPE=button VALUE=\""
						+ translator.str("processcreateview.createview",
								createValue)
						+ "\" onclick=\"document.forms[0].elements['Op'].value='"
						+ createValue + "'; submit();\" >");
		out.println("</TD>");
		out.println("<TD class=\"\">");
		out
				.println("<INPUT TYPE=button VALUE=\""
						+ translator.str("pagetitle.modifyview", modifyValue)
						+ "\" onclick=\"document.forms[0].elements['Op'].value='"
						+ modifyValue + "'; submit();\" >");
		out.println("</TD>");
		out.println("<TD class=\"\">");
		out.println("<INPUT TYPE=button VALUE=\""
				+ translator.str("pagetitle.deleteview", deleteValue)
				+ "\" onclick=\"document.forms[0].elements['Op'].value='"
				+ deleteValue + "'; submit();\" >");
		out.println("</TD>");
		// The help cell is written only when the base class says a help button is required.
		if (this.helpButtonRequired()) {
			out.println("<TD class=\"\">");
			writeHelpButton(out, "../help/BACIAFFB.html", null, null, translator);
			out.print("</TD>");
		}
		
		out.println("</TR>");
		out.println("</TABLE>");
		out.println("</FORM></BODY></HTML>");
		out.close();
	}

	/**
	 * Creates a New View.
	 * 
	 */
	private void processCreateView(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();

		// Passes a null title, so the heading shows only the section text.
		pageHeading(req, out, null, translator.str(
				"processcreateview.createview", "Create Entity View"));

		// Draws the create dialog with no view name; Save writes SAVE into Op, which doPost routes
		// to doCreateView, and Cancel returns to the browser page.
		makeViewForm(OP_CREATE, out, null, translator.str(
				"processcreateview.enterviewdetails", "New Entity View Details"),
				SAVE, translator.str("entityviews.button.save", SAVE),
				cancelValue, translator.str("button.cancel", cancelValue), locale);
		out.close();
	}

	/**
	 * Adds a New View. Executes after _user has confirmed creating the View and
	 * all fields have been filled in for the _user.
	 * 
	 */
	private void doCreateView(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		// VIEWS is the name text field and ACL the group list from the create form.
		String newname = req.getParameter("VIEWS");
		String aclname = req.getParameter("ACL");

		if (newname != null) {

			// The name checks run in order, and the first one that fails shows its error and
			// returns. For example, "my view" gives indexOf 2, which is greater than 0, so it is
			// rejected.
			int v = newname.indexOf(" ");
			if (v > 0) {
				errorMessage(req, res, translator.str(
					"errormessage.whilecreatingview.label", _errorCreate),
					translator.str("errormessage.viewnamecannotcontainspace",
					"A View name cannot contain a space."));
				return;
			}

		        // The test is greater than -1, so a comma anywhere, including the first character,
		        // is rejected; "a,b" gives 1.
		        int c = newname.indexOf(",");
			if (c > -1) {
				errorMessage(req, res, translator.str(
					"errormessage.whilecreatingview.label", _errorCreate),
					translator.str("errormessage.viewnamecannotcontaincomma",
					"A View name cannot contain a comma (,)."));
				return;
			}

		        int dq = newname.indexOf("\"");
			if (dq > -1) {
				errorMessage(req, res, translator.str(
					"errormessage.whilecreatingview.label", _errorCreate),
					translator.str("errormessage.viewnamecannotcontainquotes",
					"A View name cannot contain quotes (\")."));
				return;
			}

			// A one-character name such as "a" fails here, while "ab" passes on to the character
			// check.
			if (newname.length() < 2) {
				errorMessage(req, res, translator.str(
					"errormessage.whilecreatingview.label", _errorCreate),
					translator.str("entityviews.error.emptyname",
					"Type a name in the Name field.") + " "+
					translator.str("entityviews.error.validchars",
					"The name can contain only valid characters and must be more than 1 character long.") + " "+
					translator.str("entityviews.error.validcharlist",
				"For a list of valid characters, refer to the IBM " +
				"Tivoli Netcool/Webtop documentation."));
				return;
			}

			// The final character-set check; after it fails, the method returns with the error
			// page.
			if (Utility.validateNameString(newname) == false) {
				errorMessage(req, res, translator.str(
						"errormessage.whilecreatingview.label", _errorCreate),
				translator
						.str(
								"errormessage.viewnameonlyalphnumericUndrScrandPeriod",
								"A View name can only contain alpha-numeric, '_' and '.' characters."));
				String osName = null;
				try {
					NCWDataSource dataSource = _dsFactory
							.getDefaultDataSource();
					osName = dataSource.getName();
				} catch (Exception e) {
					Utility.printStackTrace(e);
				}
				return;
			}

			// ACL not null
			if (aclname == null) {
				errorMessage(req, res, translator.str(
						"errormessage.whilecreatingview.label", _errorCreate),
				translator.str("errormessage.mustspecifyACL",
						"Must Specify a group"));
				return;
			}

			// Datasource not null
			String osName = null;
			try {
				NCWDataSource dataSource = _dsFactory.getDefaultDataSource();
				osName = dataSource.getName();
			} catch (Exception e) {
				Utility.printStackTrace(e);
			}

			// datasource + aclname not null, ok to proceed.
			if (osName == null) {
				errorMessage(req, res, translator.str(
						"errormessage.whilecreatingview.label", _errorCreate),
				translator.str("errormessage.mustspecifyOS", "Must Specify an OS"));
				return;
			}

			// The view is created with the default data source's name; a ViewExistsException shows
			// a message formatted with the new name as its argument and the exception text as
			// fallback.
			try {
				_viewBox.createView(newname, aclname, osName);

				// Give the new view its default columns.
				setDefaultViewColumns(newname, locale);

			} catch (ViewExistsException e) {

				Object[] nameExistsArgs = { newname };
				errorMessage(req, res, translator.str(
						"errormessage.whilecreatingview.label", _errorCreate),
				translator.format("errormessage.viewexists", e.getMessage(),
						nameExistsArgs));

				return;

			}

			// Edit View Variables
			doEditExistingView(req, res);

		} else {
			errorMessage(req, res, translator.str(
					"errormessage.whilecreatingview.label", _errorCreate),
			translator.str("errormessage.problemreadingvalues",
					"There was a problem reading the form values submitted"));
		}
	}

	/**
	 * displays confirmation screen for deleting _views
	 * 
	 */
	private void processDeleteView(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		// VIEWS is the name selected on the browser page; if nothing was selected the parameter is
		// absent.
		String name = req.getParameter("VIEWS");

		if (name == null) {
			errorMessage(req, res, translator.str(
					"errormessage.whiledeletingview.label",
					"Error while deleting View"), translator.str(
					"errormessage.notselectedviewtodelete",
					"No View was selected. Select a View"
							+ " before clicking Delete."));
			return;
		}
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();

		pageHeading(req, out, null, translator.str(
				"pagetitle.deleteview", "Delete Entity View"));

		// The confirm button writes " OK " into Op so doPost reaches doDeleteView; Cancel returns
		// to the browser page.
		makeViewForm(OP_DEL, out, name, translator.str(
				"makeviewform.deleteviewbelow", "Delete Entity View"), 
				deleteViewValue, translator
				.str("button.deleteok", deleteViewValue), cancelValue, translator.str("button.cancel", cancelValue), locale);

		out.close();
	}

	/**
	 * Deletes a view.
	 * 
	 */
	private void doDeleteView(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		// Here VIEWS comes from the hidden field written by the delete dialog.
		String name = req.getParameter("VIEWS");

		if (name == null) {
			errorMessage(req, res, translator.str(
					"errormessage.whiledeletingview.label",
					"Error while deleting View"), translator.str(
					"errormessage.notselectedviewtodelete",
					"No View was selected. Select a View before "
							+ "clicking Delete."));

		} else {

			try {
				// A NoSuchViewException, for example when another admin has already deleted the
				// view, shows the exception message; on success the browser page is redrawn
				// without that view.
				_viewBox.deleteView(name);
			} catch (NoSuchViewException e) {
				errorMessage(req, res, translator.str(
						"errormessage.whiledeletingAview.label",
						"Error while deleting a View"), e.getMessage());
				return;
			}

			processMainPage(req, res);
		}
	}

	/**
	 * Creates create and delete view dialogs
	 * 
	 * 
	 */
	private void makeViewForm(int operation, PrintWriter out, String viewname,
			String heading, String basebutton, String basebuttonlabel, 
			String cancelbutton, String cancelbuttonlabel, Locale locale) {

		// Callers pass translated labels, but this method still needs a translator for its own
		// field labels.
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		out.println(pageAction);
		out.println("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");

		// Create Form
		if (operation == OP_CREATE) {

			out.println("<TABLE BORDER=0 class=\"\" cellpadding=1 "
					+ "cellspacing=2 width=100%>");
			out.println("<tr><td align=left class=\"\">");
			out.println("<P class=\"isc-section-header\">" + heading + "</P>");
			out.println("<TABLE BORDER=0 "
					+ "class=\"\" cellpadding=1 "
					+ "cellspacing=2 width=\"30%\">"); // 0 TABLE

			out
					.print("<TR>"
							+ "<TD align=left width=\"30%\"><label for=\"heading_viewname\" >");
			out.print(translator.str("heading.viewname", "Name:"));
			out.println("</label></TD>");
			out.println("<TD>");
			out
					.println("<INPUT TYPE=text class=\"textfield-required\" NAME=\"VIEWS\" id=\"heading_viewname\" "
							+ "VALUE=\"\" " + "style=\"width:"
							+ getFormSelectWidth() + ";\"" + ">");
			out.println("</TD></TR>");

			out.print("<TR>"
					+ "<TD align=left class=\"\"><label for=\"printlabel_objectservername\" >");
			out.print(translator.str("printlabel.objectservername",
					"ObjectServer:"));
			out.println("</label></TD>");
			out.println("<TD>");
			out.println("<SELECT NAME=\"datasource\" "
					+ "id=\"printlabel_objectservername\" " + "style=\"width:"
					+ getFormSelectWidth() + ";\"" + ">");
			// The first datasource option has an empty value and stands for the default data
			// source.
			out.println("<OPTION VALUE=\"\">");
			out.println(translator.str("selection.defaultOS", " -- DEFAULT OS --"));
			// Data source names are collected and sorted before any option is written, so a
			// failure while collecting them leaves only the default entry.
			try {
				Collection dataSources = _dsFactory.getDataSourcesList();
				Vector osNamesV = new Vector();
				NCWDataSource dataSource;
				Iterator i = dataSources.iterator();
				while (i.hasNext()) {
					dataSource = (NCWDataSource) i.next();
					osNamesV.add(dataSource.getName());
				}
				String[] osNames = (String[]) osNamesV.toArray(new String[osNamesV
						.size()]);
				osNames = Utility.sortStringArray(osNames, locale);
				for (int k = 0; k < osNames.length; k++) {
					out.println("<OPTION>" + osNames[k]);
				}
			} catch (Exception e) {
				Utility.printStackTrace(e);
			}
			out.println("</SELECT>");

			out.println("</TD></TR>");

			out
					.print("<TR><TD class=\"\" "
							+ "align=left valign=top><label for=\"heading_ACLname\" >");
			out.print(translator.str("heading.ACLname", "Group:"));
			out.println("</label></TD>");
			out
					.println("<TD class=\"\"><SELECT NAME=\"ACL\" id=\"heading_ACLname\" "
							+ "SIZE=5 style=\"width:"
							+ getFormSelectWidth() + ";\">");
			// "*" is preselected ahead of the sorted ACL names, so the group list always has a
			// value.
			out.println("<OPTION VALUE=\"*\" selected>*");

			String[] acls = aclmanager.getAcls();
			acls = Utility.sortStringArray(acls, locale);
			for (int n = 0; n < acls.length; n++) {
				out.println("<OPTION VALUE=\"" + acls[n] + "\">" + acls[n]);
			}
			out.println("</SELECT>");

			out.println("</TD></TR>");

			out.println("</table>");
			out
					.println("<div class=\"isc-section-header\"></div><BR>");
			out.println("<table border=0 align=left>"); // 1 TABLE
			out.println("<TR><TD class=\"\">");
			// basebutton and cancelbutton are the Op values to send, while the matching label
			// arguments are the text shown.
			out.println("<INPUT TYPE=button VALUE=\"" + basebuttonlabel + "\""
					+ " onclick=\"document.forms[0].elements['Op'].value='"
					+ basebutton + "'; submit();\" " + "style=\"width:100%;\">");
			out.println("</TD>");
			out.print("<TD class=\"\">");
			out.println("<INPUT TYPE=button VALUE=\"" + cancelbuttonlabel + "\""
					+ " onclick=\"document.forms[0].elements['Op'].value='"
					+ cancelbutton + "'; submit();\" "
					+ "style=\"width:100%;\">");
			out.println("</TD>");

			if (this.helpButtonRequired()) {
				out.println("<TD class=\"\">");
				writeHelpButton(out, "../help/BACIAFFB.html#xF340197372", null,
						"style=\"width:100%;\"", translator);
				out.print("</TD>");
			}
			
			// Closes the button table, the inner table and the outer layout table opened above.
			out.println("</tr></table></td></TR></table>"); // Close Tables
			out.println("</td></tr></table>");
		} else if (operation == OP_DEL) {

			out.println("<TABLE BORDER=0 class=\"\" cellpadding=1 "
					+ "cellspacing=2 width=100%>");
			out.println("<tr><td align=left class=\"\">");
			out.println("<P class=\"isc-section-header\">" + heading + "</P>");
			out.println("<TABLE BORDER=0 class=\"\" cellpadding=1 "
					+ "cellspacing=4>"); // 0 TABLE
			out.println("<TR>"
					+ "<TD ALIGN=left COLSPAN=2 class=\"\"><label for=\"heading_viewname\" >");
			out.println(translator.str("heading.viewname", "Name:"));
			// The view name is escaped both inside the hidden VIEWS attribute and in the visible
			// label; the hidden field carries the name to doDeleteView.
			out.println(" </label><INPUT TYPE=hidden NAME=\"VIEWS\" " + "VALUE=\""
					+ escapeHtml(viewname) + "\">");
			out.println("<label>" + escapeHtml(viewname) + "</label>");
			out.println("</TD></TR>");

			out.println("<TR><TD COLSPAN=2 ALIGN=left class=\"\">");
			out.println("<label for=\"heading_entitiesusingview\" >"
					+ translator.str("heading.entitiesusingview",
							"Entities Using this View:") + "</label>");
			out.println("</TD></TR>");
			out.println("<TR><TD align=left>");
			// A null result means no entity uses the view. Any non-null array, even an empty one,
			// takes the cannot-delete path below.
			String[] ents = entityengine.getEntitiesByView(viewname);
			out.println("<select size=10 name=\"entitiesusingview\" id=\"heading_entitiesusingview\" "
					+ "style=\"width:100%;\">");
			if (ents != null) {
				for (int n = 0; n < ents.length; n++) {
					out.println("<option value=\"" + ents[n] + "\">" + ents[n]
							+ "</option>");
				}
			}
			out.println("</select>");
			out.println("</TD></TR>");
			out.println("<TR><TD align=left><BR>");

			// A view still used by entities cannot be deleted
			if (ents != null) {
				out.println("<label>"
						+ translator.str("entityviews.cannotdelete.message",
								"This View cannot be deleted.") + "</label>");
				out.println("</TD></TR>");
				out.println("</table>");
				out
						.println("<div class=\"isc-section-header\"></div><BR>");
				out.println("<table border=0 align=left>"); // 1 TABLE
				out.println("<TR><TD ALIGN=CENTER class=\"\">");
				out
						.println("<INPUT TYPE=button VALUE=\"" + cancelbuttonlabel
								+ "\"" + " onclick=\"" +							
								"document.forms[0].elements['Op'].value='"
							+ cancelbutton + "'; submit();\" style=\"width:100%;\">");
				out.println("</TD>");
							
			} else {
				out.println("<label>"
						+ translator.str("entityviews.deleteconfirm.message",
								"Are you sure you want to delete this View?")
						+ "</label>");
				out.println("</TD></TR>");
				out.println("</table>");
				out
						.println("<div class=\"isc-section-header\"></div><BR>");
				out.println("<table border=0 align=left>"); // 1 TABLE
				out.println("<TR><TD class=\"\">");
				out
						.println("<INPUT TYPE=button VALUE=\"" + basebuttonlabel + "\""
								+ " onclick=\"document.forms[0].elements['Op'].value='"
								+ basebutton
								+ "'; submit();\" style=\"width:100%;\">");
				out.println("</TD>");
				out.println("<TD class=\"\">");
				out
						.println("<INPUT TYPE=button VALUE=\"" + cancelbuttonlabel + "\""
								+ " onclick=\"document.forms[0].elements['Op'].value='"
								+ cancelbutton
								+ "'; submit();\" style=\"width:100%;\">");
				out.println("</TD>");				
			}
			
			if (this.helpButtonRequired()) {
				out.println("<TD class=\"\">");
				writeHelpButton(out, "../help/BACIAFFB.html#xF442127208", null,
						"style=\"width:100%;\"", translator);
				out.print("</TD>");
			}

			out.println("</tr></table></td></tr>");
			out.println("</td></tr></table>");			
		}

		// Closes the form and document; the caller closes the writer.
		out.println("</FORM></BODY></HTML>");
	}

	/**
	 * Shows the view builder page for the selected view, or applies the
	 * submitted view builder data.
	 */

	private void doEditExistingView(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		// A "data" parameter means the editor's Save was posted, so the changes are applied
		// instead of drawing the editor again.
		String data = req.getParameter("data");

		if (data != null) {
			applyViewBuilderModifications(data, req, res);
			return;
		}

		String viewName = req.getParameter("VIEWS");
		// osName is absent when coming from the browser page, which has no datasource field, and
		// empty when the create form's default option was chosen.
		String osName = req.getParameter("datasource");

		// An empty string counts as no selection, the same as a missing parameter.
		if ((viewName == null) || (viewName.length() == 0)) {
			errorMessage(req, res, translator.str(
							"errormessage.whilemodifyingview.label",
							"Error while modifying View"), translator.str(
							"entityviews.error.modify",
							"No View was selected. Select a View"
									+ " before clicking Modify."));
			return;
		}
		
		// The script list, inline script and stylesheets from ViewBuilder all go into the page
		// head through printPageHeading.
		String[] scripts = _viewBuilder.getScriptList(req, viewName);
		String script = _viewBuilder.getViewScript(viewName, osName, locale);

		String[] styleSheets = _viewBuilder.getStyleSheetList(req);
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();

		/* Page Title */
		printPageHeading(req, out, null, translator.str(
				"pagetitle.modifyview", pageTitle1), script, scripts,
				styleSheets);
		/* end Page Title */

		out.println(pageAction);

		// ViewBuilder writes the editor body between the form tag and the buttons below.
		_viewBuilder.doEditExistingViewPage(req, out, viewName, osName);

		out.println("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");
		out.println("<TR><TD class=\"\">");
		// Save sets Op to modifyViewValue and calls the page function encodeFormData() before
		// submitting; the post then reaches the apply path above through its "data" parameter.
		out.println("<INPUT TYPE=button VALUE=\""
				+ translator.str("entityviews.button.save", SAVE)
				+ "\" onclick=\"document.forms[0].elements['Op'].value='"
				+ modifyViewValue + "'; encodeFormData(); submit();\" "
				+ "style=\"width:100%;\">");
		out.println("</TD>");
		out.print("<TD class=\"\">");
		// Cancel sends Back, which doPost maps to the browser page, so nothing from the editor is
		// saved.
		out.println("<INPUT TYPE=button VALUE=\""
				+ translator.str("button.cancel", cancelValue)
				+ "\" onclick=\"document.forms[0].elements['Op'].value='"
				+ backValue + "'; submit();\" style=\"width:100%;\">");
		out.println("</TD>");

		if (this.helpButtonRequired()) {
			out.println("<TD class=\"\">");
			writeHelpButton(out, "../help/BACIAFFB.html#xF359530000",
					null, "style=\"width:100%;\"", translator);
			out.print("</TD>");
		}

		// Closes the remaining table, form and document markup.
		out.println("\t    </tr>");
		out.println("\t  </table>");
		out.println("\t</td>");
		out.println("      </td>");
		out.println("      </tr>");
		out.println("    </table>");
		out.println("    </form>");
		out.println("  </body>");
		out.println("</html>");
		out.close();
	}

	private void applyViewBuilderModifications(String data,
			HttpServletRequest req, HttpServletResponse res) throws IOException,
			ServletException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "views");

		try {

			// The data string is parsed only to read viewName; the full unparsed string is then
			// given to the view itself.
			WAVEDataParser dp = new WAVEDataParser();
			Nova dataNova = dp.parseString(data);

			String viewName = (String) dataNova.getProperty("viewName");
			View view = _viewBox.getView(viewName);

			view.modifyFromString(data);

			// The change is persisted only after modifyFromString returns without throwing, and
			// then the browser page is shown.
			_viewBox.saveView(viewName);

			processMainPage(req, res);

		} catch (Exception e) {
			Utility.printStackTrace(e);

			errorMessage(req, res, translator.str(
					"errormessage.whilemodifyingview.label",
					"Error while modifying View"), translator.str(
					"errormessage.problemreadingvalues",
					"There was a problem reading the form values submitted."));
		} catch (TokenMgrError tme) {
			Utility.printStackTrace(tme);
			errorMessage(req, res, translator.str(
					"errormessage.whilemodifyingview.label",
					"Error while modifying View"), translator.str(
					"errormessage.problemreadingvalues",
					"There was a problem reading the form values submitted."));
		}
	}

	/**
	 * Adds the five starting columns in display order and a descending Severity sort, then saves.
	 * Column titles come from ViewBuilderHelper for the given locale.
	 */
	private void setDefaultViewColumns(String viewName, Locale locale) {
		try {
			View view = _viewBox.getView(viewName);
			view.addColumn("Serial", ViewBuilderHelper
					.getDefaultTitleForColumn("Serial", locale), 12, 1, 1);
			view.addColumn("Node", ViewBuilderHelper
					.getDefaultTitleForColumn("Node", locale), 12, 1, 1);
			view.addColumn("Tally", ViewBuilderHelper
					.getDefaultTitleForColumn("Tally", locale), 12, 1, 1);
			view.addColumn("LastOccurrence", ViewBuilderHelper
					.getDefaultTitleForColumn("LastOccurrence", locale), 12, 1,
					1);
			view.addColumn("Summary", ViewBuilderHelper
					.getDefaultTitleForColumn("Summary", locale), 40, 1, 0);
			view.addSort("Severity", "desc");
			_viewBox.saveView(viewName);
		} catch (Exception e) {
			Utility.debug(2,
					"Views.setDefaultViewColumns. Failed to set default "
							+ "columns for " + viewName);
		}
	}

	/**
	 * Writes the html, head and body opening for the editor page, setting lang and dir from the
	 * request locale.
	 */
	public void printPageHeading(HttpServletRequest req, PrintWriter out,
			String title, String section, String script, String[] scripts,
			String[] styleSheets) {

		Locale locale = I18NLocale.getLocale(req);

		out.println("<HTML lang=\"" + Utility.getLang(locale) + "\" "
				+ "dir=\"" + Utility.getPageOrientation(locale) + "\">"
				+ "<head>" + "<TITLE>");

		// Joins title and section with " - " only when both exist; for example "A" and "B" give "A
		// - B", and a null title with "B" gives just "B".
		if (title != null) {
			out.print(title);
			if (section != null)
				out.print(" - ");
		}
		if (section != null)
			out.print(section);
		out.println("</TITLE>");

		// Null or empty arrays write no script or link tags.
		if (scripts != null && scripts.length > 0) {
			for (int i = 0; i < scripts.length; i++)
				out
						.println("<script language=\"JavaScript1.2\" "
								+ "src=\"" + scripts[i] + "\" >\n"
								+ "</script>");
		}

		if (styleSheets != null && styleSheets.length > 0) {
			for (int i = 0; i < styleSheets.length; i++)
				out.println("<link rel=\"stylesheet\" type=\"text/css\" "
						+ "href=\"" + styleSheets[i] + "\" >\n");
		}

		// The inline view script comes after the external scripts, so it can use anything they
		// define.
		if (script != null) {
			out.println("<script language=\"JavaScript\">");
			out.println(script);
			out.println("</script>");
		}

		out.println("</head>");
		// The body tag comes from an overridable method, so a subclass can change the onload call.
		out.println(getBodyLine());
	}

	/**
	 * Protected so that a subclass can replace the body tag; here the page's onload calls
	 * NCOWebtopInit().
	 */
	protected String getBodyLine() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<BODY onload=\"NCOWebtopInit();\" >");

		return buffer.toString();
	}

	// Escapes request text before it is written into the HTML page.
	private static String escapeHtml(String text) {
		// A null input returns null, and Java string concatenation prints that as the text "null".
		if (text == null)
			return null;
		// The five characters that can end an attribute value or start markup are replaced by
		// entities. For example, a"b becomes a&quot;b. All other characters are copied unchanged.
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&#39;");
				break;
			default:
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	// Get Servlet information.
	public String getServletInfo() {
		return "Views Admin Servlet";
	}
}
