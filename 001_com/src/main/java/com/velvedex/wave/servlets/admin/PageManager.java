/*
 * Runs an admin-only web page for browsing and changing the files under a base directory read from
 * the file.base property. GET and POST both check the session, the user name and admin rights
 * before doing anything. POST parses a multipart body and matches the submitted "Op" button text
 * against each translated button label to choose a handler. Most handlers build a File by joining
 * rootdir, the posted Directory and a chosen name as plain strings, check its canonical path with
 * isSecure, act, and then usually redraw the listing through mainPage. Pages carry the current
 * Directory and Parent in hidden fields, so the next POST keeps the same position; rootdir and
 * tmppagedir are set once in init and shared by all requests.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Uses several inherited methods for session checks, page headings and buttons: validateSession,
 * getUserName, isUserAdmin, pageHeading, writeHelpButton, writeReturnButton and buildRedirectURL.
 */
public class PageManager extends NCOAdminServlet {

	/**
	 * Each request asks the factory for a translator for the "pagemanager" bundle in the request's
	 * locale.
	 */
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
			.getInstance();

	/**
	 * Default English heading for upload errors, passed as the fallback text to translator.str.
	 */
	private String _errorUpload = "while uploading File";

	private static final String _errorCreate = "";

	private static final String _errorModify = "";

	private static final String _errorDelete = "";

	private static final String _validPath = "guifoundation/webapps/webtop";

	private String pageTitle = "File Manager";

	/**
	 * Opening form tag printed on every page, so every button posts a multipart form back to this
	 * servlet and arrives in doPost.
	 */
	private static String pageAction = "<FORM action=./PageManager ENCTYPE=\"multipart/form-data\" METHOD=POST>";

	/**
	 * Label for the error page's return button; init hands it to the parent servlet.
	 */
	private String errorReturnValue = "Return to Document Root";

	/**
	 * These labels are fallbacks for translator.str. doPost compares the submitted Op against the
	 * same key and fallback pairs, so a button only works if the page that draws it and doPost use
	 * the same key and default text.
	 */
	private String returnValue = "Return to Administration Menu";

	private String addValue = "Add File to Dir";

	private String subdirValue = "Create Sub Directory";

	private String previewFValue = "View File";

	private String deleteFValue = "Delete File";

	private String confirmFDelete = "Confirm Delete";

	private String previewDValue = "View Dir";

	private String recurseDelValue = "Recursively Delete This Directory";

	private String deleteDValue = "Remove Dir";

	private String backValue = "Go back";

	private String upValue = "Parent Directory";

	private static final String pathSep = File.separator + "";

	/**
	 * Prefix of every path built here; the "/" default is replaced in init.
	 */
	private String rootdir = "/";

	/**
	 * Staging directory for uploads; doPost creates it if it is missing.
	 */
	private String tmppagedir = "/tmp";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		super.registerAction(pageAction);
		super.registerErrorValue(errorReturnValue);

		// Directory values are appended straight onto rootdir, so it is expected to end with a
		// separator, for example "/opt/web/" + "docs/".
		rootdir = WebtopProps.getInstance().getFileProperty("file.base");
		Utility.debug(8, "Root dir is " + rootdir);
		// Built from rootdir before the trim below, so a rootdir of "/opt/web//" gives
		// "/opt/web//tmp/" here.
		tmppagedir = rootdir + "tmp" + File.separator;
		Utility.debug(8, "Path Separator is " + File.separator);

		// Removes only one separator when the value ends with two, so "/opt/web//" becomes
		// "/opt/web/".
		if (rootdir.endsWith(File.separator + File.separator))
			rootdir = rootdir.substring(0, rootdir.length() - 1);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Set before any parameter is read, so query values are decoded as UTF-8.
		req.setCharacterEncoding("UTF-8");

		setNoCache(res);

		// When the parent's session check fails, the method stops and writes nothing more here.
		if (!validateSession(req, res))
			return;

		NCWTranslator translator = _tranFactory.getTranslator(
				I18NLocale.getLocale(req), "pagemanager");

		String username = getUserName(req, res);

		if (username == null) {
			// no valid username found which means no session, so just return
			return;
		}

		// Only admin users get past this point.
		if (!isUserAdmin(req, res))
			return;

		String dirvalue = req.getParameter("Directory");
		String value = req.getParameter("Op");

		// GET only ever draws the listing for Directory; every change to the file system goes
		// through POST.
		mainPage(req, res, dirvalue, translator);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String pathInfo = null;
		String value = null;

		NCWTranslator translator = _tranFactory.getTranslator(
				I18NLocale.getLocale(req), "pagemanager");

		// Set before the body is parsed; multi below takes its header encoding from this value.
		req.setCharacterEncoding("UTF-8");

		setNoCache(res);

		if (!validateSession(req, res))
			return;

		// Makes sure the repository directory for the multipart parser exists before parsing
		// starts.
		File tmpdir = new File(tmppagedir);

		if (!tmpdir.exists())
			tmpdir.mkdirs();

		pathInfo = req.getServletPath();

		String username = getUserName(req, res);

		if (username == null) {
			// no valid username found which means no session, so just return
			return;
		}

		if (!isUserAdmin(req, res))
			return;

		String ct = req.getContentType();

		// Form fields in a multipart/form-data body are not available through req.getParameter, so
		// every field below is read from this parser.
		MultipartRequestHandler multi = new MultipartRequestHandler();

		multi.setHeaderEncoding(req.getCharacterEncoding());
		// A threshold of 0 with tmppagedir as the repository path; processAdd later reads each
		// upload back as a File through multi.getFile.
		multi.setSizeThreshold(0);
		multi.setRepositoryPath(tmppagedir);
		multi.setSizeMax(-1);

		try {
			multi.parseRequest(req);
		} catch (FileUploadException fue) {
			// Releases the parser before the failure is rethrown as an IOException with the upload
			// error's message added.
			multi.destroy();

			throw new IOException("Error while parsing the multipart request."
					+ fue.getMessage());
		}

		value = multi.getParameter("Op");
		String dirvalue = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		// A null Op means the body had no submit button value, so an error page is shown with the
		// posted Directory and Parent.
		if (value == null) {
			errorMessage(
					req,
					res,
					translator
							.str("multipartreq.fromform", "From form"),
					translator.str("multipartreq.gobackandresub",
							"please go back and resubmit."), dirvalue,
					parentdir, null);
			multi.destroy();
			return;
		}

		// Dispatch works on the visible button text. For example, in an English locale, clicking
		// "View Dir" posts Op=View Dir, which equals translator.str("pagemanager.viewdir", "View
		// Dir") and goes to processGoto. The page and the POST must therefore resolve to the same
		// locale.
		if (value.equals(translator.str("pagemanager.goback", backValue)))
			mainPage(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.addfiletodir",
				addValue)))
			processAdd(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.parentdir", upValue)))
			processUp(req, res, multi, translator);
		else if (value.equals(translator
				.str("pagemanager.viewdir", previewDValue)))
			processGoto(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.removedir",
				deleteDValue)))
			processRemove(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.viewfile",
				previewFValue)))
			processPreview(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.deletefile",
				deleteFValue))) {
			// Delete File only shows a confirmation page; the file is removed later, when "Confirm
			// Delete" posts back with a hidden File field and reaches processDelete.
			String filename = multi.getParameter("File");

			deleteFilesMessage(req, res, filename, dirvalue, parentdir);
		} else if (value.equals(translator.str("pagemanager.recursivedelthisdir",
				recurseDelValue)))
			processRecurseRemove(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.createsubdir",
				subdirValue)))
			processSubDir(req, res, multi, translator);
		else if (value.equals(translator.str("pagemanager.returntoadminmenu",
				returnValue)))
			gotoAdminMenuURL(req, res);
		else if (value.equals(translator.str("pagemanager.confirmdelete",
				confirmFDelete)))
			processDelete(req, res, multi, translator);
		else
			errorMessage(
					req,
					res,
					translator
							.str("multipartreq.fromresourceform",
									"From resource form"),
					translator.str("multipartreq",
							"please go back and resubmit."), dirvalue,
					parentdir, null);

		// Releases the parser after the chosen handler has written its response.
		multi.destroy();
	}

	/**
	 * Reads Directory from the multipart body for handlers that only hold the parser.
	 */
	public void mainPage(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {
		String dirvalue = multi.getParameter("Directory");

		mainPage(req, res, dirvalue, translator);
	}

	/**
	 * Draws two lists for one directory: subdirectories in the left select named "Dir", and files
	 * in the right select named "File". It also draws the buttons, a text field for a new
	 * subdirectory and a file upload field. dirvalue is relative to rootdir unless it already
	 * starts with rootdir.
	 */
	public void mainPage(HttpServletRequest req, HttpServletResponse res,
			String dirvalue, NCWTranslator translator) throws ServletException,
			IOException {
		Utility.debug(8, "Entered Main Page - dirvalue is " + dirvalue);

		// Null means the root. Any value containing ".." is replaced with "/", which shows the
		// root.
		if (dirvalue == null)
			dirvalue = "";
		else if (dirvalue.indexOf("..") != -1) {
			// Dir has ../ in it so we'll just default back to the root
			dirvalue = "/";
		}

		String tmpdirname;

		// Drops one trailing separator before the File is built, so "docs/" becomes "docs".
		if (dirvalue.endsWith(File.separator))
			tmpdirname = dirvalue.substring(0, dirvalue.length() - 1);
		else
			tmpdirname = dirvalue;

		File dir = null;

		// A value already under rootdir is used as it is. Otherwise it is prefixed: with rootdir
		// "/opt/web/", "docs" becomes "/opt/web/docs".
		if (tmpdirname.startsWith(rootdir))
			dir = new File(tmpdirname);
		else
			dir = new File(rootdir + tmpdirname);

		// Turns the parent into a path relative to rootdir. For "/opt/web/docs/a" the parent
		// "/opt/web/docs" loses the "/opt/web/" prefix and becomes "docs". For "/opt/web/docs" the
		// parent "/opt/web" does not start with "/opt/web/", but rootdir starts with it, so it
		// becomes "", which is the root.
		String parentdir = dir.getParent();

		if (parentdir == null)
			parentdir = rootdir;

		if (parentdir.startsWith(rootdir))
			parentdir = parentdir.substring(rootdir.length());

		if (rootdir.startsWith(parentdir))
			parentdir = "";

		// For a path that is not a directory, only the error page is written and no listing is
		// produced.
		if (!dir.isDirectory()) {
			errorMessage(
					req,
					res,
					translator.str("multipartreq.invaliddir",
							"Invalid directory"),
					translator.format("multipartreq.nosuchdir",
							"No Such Directory - {0}.",
							new Object[] { htmlEncode(dirvalue) }), dirvalue, parentdir,
					null);
			return;
		}

		res.setContentType("text/html; charset=utf-8");

		PrintWriter out = res.getWriter();

		pageHeading(req, out,
				translator.str("pagemanager.pagemanager", pageTitle), null);

		out.println(pageAction);

		Utility.debug(8, "rootdir is " + rootdir);
		Utility.debug(8, "dirvalue is " + dirvalue);
		Utility.debug(8, "parentdir is " + parentdir);

		// The hidden fields carry the current and parent directory into the next POST, where every
		// handler reads them back.
		out
				.println("<INPUT TYPE=HIDDEN NAME=\"Directory\" VALUE=\""
						+ htmlEncode(dirvalue) + "\">");
		out.println("<INPUT TYPE=HIDDEN NAME=\"Parent\" VALUE=\""
				+ htmlEncode(parentdir) + "\">");
		out.println("<CENTER>");
		out
				.println("<TABLE border=0 cellpadding=1 cellspacing=0 class=\"\">");
		out.println("\t<TR>");
		out.println("\t\t<TD class=\"\">");
		out
				.println("\t\t<TABLE border=0 class=\"\" cellpadding=1 cellspacing=4>");
		out.println("\t\t\t<TR>");
		out
				.println("\t\t\t\t<TD ALIGN=CENTER COLSPAN=2 class=\"\">");

		// Shows the directory with a leading separator whether or not dirvalue already has one.
		if (dirvalue.startsWith(File.separator)) {

			out.println(translator.str("pageheading.currentdir",
					"Current Directory"));
			out.println("- " + htmlEncode(dirvalue));
		} else {
			out.println(translator.str("pageheading.currentdir",
					"Current Directory"));
			out.println("- " + File.separator + htmlEncode(dirvalue));
		}

		out.println("\t\t\t\t</TD>");
		out.println("\t\t\t</TR>");
		out.println("\t\t\t<TR>");
		out
				.println("\t\t\t\t<TD ALIGN=CENTER COLSPAN=2 class=\"\">");
		out
				.println("<INPUT TYPE=SUBMIT class=\"submitViaHrefCmdButton\"  NAME=\"Op\" WIDTH=\"150\" style=\"width:150\" VALUE=\""
						+ translator.str("pagemanager.parentdir", upValue)
						+ "\">");
		out.println("\t\t\t\t</TD>");
		out.println("\t\t\t</TR>");
		out.println("\t\t\t<TR>");
		out.println("\t\t\t\t<TD class=\"light\">");
		out.println("\t\t\t\t<TABLE BORDER=0 class=\"light\">");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TH ALIGN=CENTER>");
		out.println("\t\t\t\t\t\t");
		out.println(translator.str("pageheading.directories", "Directories"));
		out.println("\t\t\t\t\t\t</TH>");
		out.println("\t\t\t\t\t</TR>\t");
		out.println("\t\t\t\t\t<TR>");
		out.println("\t\t\t\t\t\t<TD>");
		out.println("\t\t\t\t\t\t\t<TABLE >");
		out.println("\t\t\t\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t\t\t\t<TD VALIGN=TOP>");
		out
				.println("\t\t\t\t\t\t\t\t\t\t<TABLE BORDER=0 class=\"light\">");
		out.println("\t\t\t\t\t\t\t\t\t\t\t<TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t<TD>");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"150\" style=\"width:150\" VALUE=\""
						+ translator.str("pagemanager.viewdir", previewDValue)
						+ "\" NAME=\"Op\">");
		out
				.println("\t\t\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t<TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t<TD>");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"150\" style=\"width:150\" VALUE=\""
						+ translator
								.str("pagemanager.removedir", deleteDValue)
						+ "\" NAME=\"Op\">");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t</TABLE>");
		out.println("\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t<TD VALIGN=TOP>");
		out
				.println("<SELECT SIZE=10 NAME=\"Dir\" title=\""
						+ translator.str("pageheading.directories",
								"Directories") + "\" WIDTH=\"150\" style=\"width:150\" >");

		// dir.list() is called only after isDirectory passed above. Names are sorted for the
		// request's locale.
		String[] files = Utility.sortStringArray(dir.list(), I18NLocale
				.getLocale(req));

		for (int n = 0; n < files.length; n++) {
			// Uses the raw dirvalue, which may leave doubled separators in the path; java.io.File
			// collapses those when it is built.
			File file = new File(rootdir + dirvalue + File.separator
					+ files[n]);
			// WEB-INF is left out of the directory list. Directory options carry a trailing
			// separator, so processGoto can append the chosen value directly ("img" is posted as
			// "img/"). Entries that are neither a file nor a directory are shown with [?], and
			// regular files are skipped here because the second list shows them.
			if (!"WEB-INF".equals(file.getName())) {
				if (file.isDirectory())
					out
							.println("<OPTION VALUE=\""
									+ escapeDoubleQuotes(files[n])
									+ File.separator + "\">" + htmlEncode(files[n])
									+ " [Dir]");
				else if (!file.isFile())
					out.println("<OPTION VALUE=\""
							+ escapeDoubleQuotes(files[n]) + "\">"
							+ htmlEncode(files[n]) + " [?]");
			}
		}

		out.println("</SELECT>");
		out.println("\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t</TABLE>");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TD ALIGN=CENTER>");
		out
				.println("<INPUT TYPE=TEXT  class=\"textfield\" WIDTH=\"200\" style=\"width:200\" NAME=\"SubDir\" title=\""
						+ translator.str("pagemanager.createsubdir",
								subdirValue) + "\" >");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>\t");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TD ALIGN=CENTER>");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"200\" style=\"width:200\" VALUE=\""
						+ translator.str("pagemanager.createsubdir",
								subdirValue) + "\" NAME=\"Op\">");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>\t");
		out.println("\t\t\t\t</TABLE>\t\t");
		out.println("\t\t\t</TD>");
		// Files
		out.println("\t\t\t<TD class=\"lighter\">");
		out.println("\t\t\t\t<TABLE BORDER=0 class=\"lighter\">");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TH ALIGN=CENTER>");
		out.print(translator.str("mainpage.files", "Files"));
		out.println("\t\t\t\t\t\t</TH>");
		out.println("\t\t\t\t\t</TR>\t");
		out.println("\t\t\t\t\t<TR>");
		out.println("\t\t\t\t\t\t<TD class=\"lighter\">");
		out.println("\t\t\t\t\t\t\t<TABLE>");
		out.println("\t\t\t\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t\t\t\t<TD VALIGN=TOP class=\"lighter\">");
		out
				.println("<SELECT SIZE=10 NAME=\"File\" title=\""
						+ translator.str("mainpage.files", "Files")
						+ "\" WIDTH=\"150\" style=\"width:150\" >");

		// The same directory is listed again for the file box. Every entry that is not a directory
		// appears there, and the WEB-INF name filter is not applied.
		files = Utility
				.sortStringArray(dir.list(), I18NLocale.getLocale(req));

		for (int n = 0; n < files.length; n++) {

			File file = new File(rootdir + dirvalue + File.separator
					+ files[n]);
			if (!file.isDirectory()) {
				if (file.isFile())
					out.println("<OPTION VALUE=\""
							+ escapeDoubleQuotes(files[n]) + "\">"
							+ htmlEncode(files[n]) + " [File]");
				else
					out.println("<OPTION VALUE=\""
							+ escapeDoubleQuotes(files[n]) + "\">"
							+ htmlEncode(files[n]) + " [?]");
			}
		}

		out.println("</SELECT>");
		out.println("\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t<TD VALIGN=TOP class=\"lighter\">");
		out.println("\t\t\t\t\t\t\t\t\t\t<TABLE BORDER=0 class=\"light\">");
		out.println("\t\t\t\t\t\t\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t\t\t\t\t\t\t<TD class=\"lighter\">");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"150\" style=\"width:150\" VALUE=\""
						+ translator.str("pagemanager.viewfile", previewFValue)
						+ "\" NAME=\"Op\">");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t\t\t\t\t\t\t<TD class=\"lighter\">");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"150\" style=\"width:150\" VALUE=\""
						+ translator
								.str("pagemanager.deletefile", deleteFValue)
						+ "\" NAME=\"Op\">");
		out.println("\t\t\t\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t\t\t</TABLE>");
		out.println("\t\t\t\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t\t\t\t</TABLE>");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TD ALIGN=CENTER>");
		// Upload field whose content processAdd stores in the directory currently shown.
		out
				.println("<INPUT TYPE=FILE WIDTH=\"200\" style=\"width:200\" NAME=\"File\" title=\""
						+ translator.str("pagemanager.addfiletodir",
								"Add file to Dir") + "\" >");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>");
		out.println("\t\t\t\t\t<TR>");
		out
				.println("\t\t\t\t\t\t<TD ALIGN=CENTER>");
		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  WIDTH=\"200\" style=\"width:200\" VALUE=\""
						+ translator
								.str("pagemanager.addfiletodir", addValue)
						+ "\" NAME=\"Op\">");
		out.println("\t\t\t\t\t\t</TD>");
		out.println("\t\t\t\t\t</TR>\t");
		out.println("\t\t\t\t</TABLE>\t\t");
		out.println("\t\t\t</TR>\t");
		out.println("\t\t\t<TR>");
		out
				.println("\t\t\t\t<TD colspan=2 align=center class=\"\">");
		out.println("\t\t\t\t\t&nbsp;<br>");

		// The help page path is fixed relative to the context path.
		if (helpButtonRequired()) {
			writeHelpButton(out, req.getContextPath() + "/help/CCHIGJJI.html",
					null, 150, translator);
		} // END if helpButtonRequired

		out.println("\t\t\t\t</TD>\t");
		out.println("\t\t\t</TR>");

		if (returnButtonRequired()) {
			out.println("<tr><td class=\"\">&nbsp");
			out.println("</td></tr>");

			out.println("<tr><td align=\"center\" colspan=\"2\">");
			writeReturnButton(out);
			out.println("</td></tr>");
		} // END if returnButtonRequired

		out.println("\t\t</TABLE>");
		out.println("\t\t</TD>");
		out.println("\t</TR>");
		out.println("</TABLE>");
		out.println("</FORM></CENTER></BODY></HTML>");
		// Closing the writer ends the response, so nothing else can be written after mainPage
		// returns.
		out.close();

	}

	/**
	 * Only turns '"' into &quot; for use inside attribute values; null is returned unchanged.
	 * Visible option text goes through htmlEncode instead.
	 */
	private String escapeDoubleQuotes(String strValue) {
		if (strValue != null) {
			if (strValue.indexOf("\"") != -1) {
				strValue = strValue.replaceAll("\"", "&quot;");
			}
			return strValue;
		}
		return strValue;
	}

	/**
	 * Replaces the five characters &, <, >, " and ' with entities, so "a<b" becomes "a&lt;b". Null
	 * is returned as null, and all other characters are copied unchanged.
	 */
	private String htmlEncode(String strValue) {
		if (strValue == null)
			return strValue;
		StringBuffer sb = new StringBuffer(strValue.length());
		for (int i = 0; i < strValue.length(); i++) {
			char c = strValue.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens the subdirectory selected in the "Dir" list. The selected value already ends with a
	 * separator, so Directory "docs/" and Dir "img/" lead to mainPage("docs/img/").
	 */
	public void processGoto(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		String newdir = multi.getParameter("Dir");
		// Joining a null Dir gives the text "null" in the path, but the first branch below handles
		// a null Dir before the path is used.
		String dirname = rootdir + dir + newdir;

		File newDir = new File(dirname);

		if (newdir == null) {
			errorMessage(req, res, translator.str("newdir.notadir",
					"not a Directory"), translator.str("newdir.selectdir",
					"Select a Directory to View<br>or<br>Choose 'View File' to view a file."),
					dir, parentdir, null);
		} else if (newDir == null || !isSecure(newDir.getCanonicalPath())) {
			errorMessage(
					req,
					res,
					translator.str("pagemanager.error.accessdenied",
							"Access Denied"),
					translator.str("pagemanager.error.dir.view",
							"Directories outside the Netcool/Webtop root directory cannot be viewed."),
					dir, parentdir, null);
		} else {
			mainPage(req, res, dir + newdir, translator);
		}
	}

	/**
	 * Moves to the directory named by the hidden Parent field, which is relative to rootdir; ""
	 * means the root. Parent "docs" leads to mainPage("docs/"), which adds the trailing separator
	 * that later joins need.
	 */
	public void processUp(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {
		String parent = multi.getParameter("Parent");
		String directory = multi.getParameter("Directory");

		if (parent == null)
			parent = "";

		if (directory == null)
			directory = "";

		File newDir = new File(rootdir + parent);

		// The isDirectory check runs first, so a missing parent shows the "missing parent info"
		// page before the root check in the next branch.
		if (!newDir.isDirectory())
			errorMessage(req, res, translator.str("newdir.missingparentinfo",
					"missing parent info"), translator.str("newdir.chooseviewfile",
					"Choose 'View file' to view a file."), directory, parent,
					null);
		else if (newDir == null || !isSecure(newDir.getCanonicalPath())
				|| !newDir.isDirectory()) {
			errorMessage(
					req,
					res,
					translator.str("pagemanager.error.accessdenied",
							"Access Denied"),
					translator.str("pagemanager.error.dir.view",
							"Directories outside the Netcool/Webtop root directory cannot be viewed."),
					directory, parent, null);
		} else
			mainPage(req, res, parent + File.separator, translator);
	}

	/**
	 * Moves each uploaded temp file into rootdir + Directory + file name. Any failure shows an
	 * error page and stops the loop, except a rename failure, which continues on to mainPage after
	 * writing its error.
	 */
	public void processAdd(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {
		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		// Each name the parser reports is handled in turn, and the target is checked against the
		// root before the temp file is moved.
		Iterator fileNamesIterator = multi.getFileNames().iterator();

		while (fileNamesIterator.hasNext()) {
			String name = (String) fileNamesIterator.next();

			// name     is the uploaded file's name
			// tmpFile	is a temporary File object containing the
			// 			content of the uploaded file
			File tmpFile = multi.getFile(name);

			// Rejects a null, missing or empty temp file before any move is tried.
			if (tmpFile == null || !tmpFile.exists()
					|| tmpFile.length() == 0) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.whileuploadingfile",
								_errorUpload),
						translator.str("newdir.havenotspecfiletoupload",
								"You have not specified a file to upload."),
						dir, parentdir, null);
				return;
			}

			if (!tmpFile.isFile()) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.whileuploadingfile",
								_errorUpload),
						translator.str("newdir.havenotspecfiletoupload",
								"You have not specified a file to upload."),
						dir, parentdir, null);
				return;
			}

			if (tmpFile.length() == 0) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.whileuploadingfile",
								_errorUpload),
						translator.str("newdir.specifiedfilezerobytes",
								"The specified file is zero bytes in length."),
						dir, parentdir, null);
				return;
			}

			// The target name is the uploaded file's name that getFileNames returned, joined directly
			// to Directory.
			File realfile = new File(rootdir + dir + name);

			// The canonical target must lie under the root and must not contain WEB-INF; otherwise
			// nothing is moved.
			if (realfile == null || !isSecure(realfile.getCanonicalPath())) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.error.accessdenied",
								"Access Denied"),
						translator.str("pagemanager.error.file.upload",
								"Files cannot be uploaded to directories outside the Netcool/Webtop root directory."),
						dir, parentdir, null);
				return;
			} else {
				try {
					// On success the temp file is moved into place and the move is logged.
					Utility.renameFile(tmpFile, realfile);
					LogFile.println("Moved uploaded file from "
							+ tmpFile.getPath() + " to " + realfile.getPath());
				} catch (IOException ioe) {
					LogFile.println("Failed to uploaded file from "
							+ tmpFile.getPath() + " to " + realfile.getPath());
					errorMessage(
							req,
							res,
							translator.str("pagemanager.whileuploadingfile",
									_errorUpload),
							translator
									.str("newdir.trytouploadfileagain",
											"Please try and upload file again."),
							dir, parentdir, null);
				}
			}
		}
		// Redraws the directory the upload was made into.
		mainPage(req, res, dir, translator);
	}

	/**
	 * Shows one file from the "File" list inside a PRE block, or as an IMG tag for image suffixes.
	 * A link to the file and a Go back button follow.
	 */
	public void processPreview(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		String file = multi.getParameter("File");
		String dirname = rootdir + dir;

		// A null File means no entry was selected in the file list.
		if (file == null) {
			errorMessage(
					req,
					res,
					translator.str("processpreview.canonlypreviewfiles",
							"Only files can be previewed."),
					translator.str("processpreview.selectfiletopreview",
							"Select a file to preview<br>or<br>Choose 'View Dir' to view directories."),
					dir, parentdir, null);
		} else {
			String contenttype = "text/html";
			// The charset comes from the html.charset system property and defaults to UTF-8.
			String charset = System.getProperty("html.charset", "UTF-8");
			contenttype += ";charset=" + charset;
			res.setContentType(contenttype);

			File newfile = new File(dirname + file);

			// Checks the canonical path before the file is opened; a failed check writes only the
			// Access Denied page.
			if (newfile == null || !isSecure(newfile.getCanonicalPath())) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.error.accessdenied",
								"Access Denied"),
						translator.str("pagemanager.error.file.view",
								"Files in directories outside the Netcool/Webtop root directory cannot be viewed."),
						dir, parentdir, null);
				return;
			}

			// The reader is opened even for images; it is closed once the content is written.
			BufferedReader reader = new BufferedReader(new FileReader(newfile));

			res.setContentType("text/html; charset=utf-8");

			PrintWriter out = res.getWriter();

			pageHeading(req, out,
					translator.str("pagemanager.pagemanager", pageTitle),
					translator.str("newfile.previewfile", "Preview File"));
			out.println(pageAction);
			out.println("<CENTER>");
			out.println(translator.str("newfile.filecode", "File Code"));
			out.println("</CENTER><HR>");
			out.println("<PRE>");

			String line;

			// Images are shown through a URL that buildRedirectURL makes from "/" + Directory +
			// File, rather than from the bytes read by this reader.
			if (isImage(file))
				out.println("<IMG SRC=\"" + htmlEncode(buildRedirectURL(req, "/" + dir
						+ file)) + "\">");
			else {
				// Reads lines while the reader reports input ready. convert escapes each line so
				// that markup in the file appears as text.
				while (reader.ready()) {
					line = reader.readLine();
					line = convert(line);
					out.println(line);
				}
			}

			reader.close();

			out.println("</PRE><CENTER><HR>");
			out.println(translator
					.str("reader.endfilecode", "End File Code"));
			out.println("<HR><P>");
			// The link uses the same URL as the image preview, encoded for the attribute.
			out
					.println("<A HREF=\""
							+ htmlEncode(buildRedirectURL(req, "/" + dir + file))
							+ "\" alt=\""
							+ translator.str("pagemanager.imagepreview",
									"Image Preview") + "\">");
			out
					.println(translator.str("reader.linktofile",
							"link to the file"));
			out.println("</A><P>");
			out.println("<TABLE>");
			out.println("<TR><TD ALIGN=CENTER>");
			out.println("<INPUT TYPE=HIDDEN NAME=\"Directory\" VALUE=\""
					+ htmlEncode(dir) + "\">");
			out.println("<INPUT TYPE=HIDDEN NAME=\"Parent\" VALUE=\""
					+ htmlEncode(parentdir) + "\">");
			out.println("<table>");
			out.println("<tr><td align=\"center\">");
			out
					.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  width=\"150\" style=\"width:150\" VALUE=\""
							+ translator.str("pagemanager.goback", backValue)
							+ "\" NAME=\"Op\"></td>");

			if (helpButtonRequired()) {
				out.println("<td align=\"center\">");
				writeHelpButton(out, req.getContextPath()
						+ "/help/CCHIGJJI.html", null, 150, translator);
				out.println("</td>");
			} // END if helpButtonRequired

			out.println("</tr></table>");

			if (returnButtonRequired()) {
				out.println("or ");
				writeReturnButton(out);
				out.println("<P></CENTER>");
			} // END if returnButtonRequired

			out.println("</TD></TR></TABLE></CENTER>");
			out.println("</BODY></HTML>");
			out.close();
		}
	}

	/**
	 * Deletes the file named by the hidden File field on the confirmation page, relative to
	 * Directory, and then redraws that directory.
	 */
	public void processDelete(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		String file = multi.getParameter("File");
		String dirname = rootdir + dir;

		File newfile = new File(dirname + file);

		// A null File means the confirmation form was posted without a file name.
		if (file == null) {
			errorMessage(
					req,
					res,
					translator.str("procdel.canonlydelfiles",
							"Only files can be deleted."),
					translator.str("procdel.choosefiletodel",
							"Choose file to delete<br>or<br>Use 'Remove Dir' to remove directories."),
					dir, parentdir, null);
		} else if (newfile == null
				|| !isSecure(newfile.getCanonicalPath())) {
			errorMessage(
					req,
					res,
					translator.str("pagemanager.error.accessdenied",
							"Access Denied"),
					translator
							.str("pagemanager.error.file.delete",
									"Files outside the Netcool/Webtop root directory cannot be deleted."),
					dir, parentdir, null);
			return;
		} else {
			// delete() returns false instead of throwing, so a failure is reported here with the
			// general "Unable to delete file" message.
			if (!newfile.delete())
				errorMessage(req, res, null, translator.str(
						"procdel.unabletodel", "Unable to delete file."),
						dir, parentdir, null);
		}
		mainPage(req, res, dir, translator);
	}

	/**
	 * Removes the directory selected in the "Dir" list, but only when it is empty. For a non-empty
	 * directory, an error page lists its entries and offers a recursive delete button.
	 */
	public void processRemove(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		String file = multi.getParameter("Dir");
		String dirname = rootdir + dir;

		if (file == null) {
			errorMessage(
					req,
					res,
					translator.str("procrem.canonlyremdir",
							"Only directories can be removed."),
					translator
							.str("procrem.seldirtorem",
									"Select a Directory to remove<br>or<br>Choose 'Delete File' to delete a file."),
					dir, parentdir, null);
		} else {

			File newfile = new File(dirname + file);
			String canonicalPath = newfile.getCanonicalPath();

			// A canonical path ending with the root's canonical path means the selection resolves
			// to the root itself, for example "/opt/web", which is refused.
			if (canonicalPath.endsWith(getWebtopCanonicalPath())) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.error.accessdenied",
								"Access Denied"),
						translator
								.str("pagemanager.error.subdir.delete",
										"Sub-directories outside the Netcool/Webtop root directory cannot be deleted."),
						dir, parentdir, null);
				return;
			}

			if (newfile == null
					|| (!isSecure(canonicalPath))) {
				errorMessage(
						req,
						res,
						translator.str("pagemanager.error.accessdenied",
								"Access Denied"),
						translator
								.str("pagemanager.error.subdir.delete",
										"Sub-directories outside the Netcool/Webtop root directory cannot be deleted."),
						dir, parentdir, null);
				return;
			}

			// Sorted without a locale; the names are used only for the message below.
			String[] filelist = Utility.sortStringArray(newfile.list());

			if (filelist.length == 0) {
				if (!newfile.delete()) {
					errorMessage(req, res, null, translator.str("procrem.cantremdir",
							"Cannot remove directory."), dir, parentdir, null);
				}
			} else {
				// Entry names are HTML-encoded because errorMessage prints this text as HTML.
				String err = new String(
						translator.str("procrem.dircontainsfiles",
								"Directory contains the following files<P>"));

				for (int n = 0; n < filelist.length; n++)
					err += htmlEncode(filelist[n]) + "<BR>";

				err += translator
						.str("procrem.delbeforeremdir",
								"<P>Please delete before removing the directory<BR>or<BR> Using Recursive Remove below (Dangerous).");
				// The hidden Directory is set to the target (Directory + Dir) and Parent to the
				// current directory. The recursive delete button then posts the target as
				// Directory, and processRecurseRemove shows the containing directory afterwards.
				errorMessage(
						req,
						res,
						translator.str("procrem.cantremdir",
								"cannot remove directory"), err, dir + file,
						dir, translator.str("pagemanager.recursivedelthisdir",
								recurseDelValue));
			}
		}
		mainPage(req, res, dir, translator);
	}

	/**
	 * Reached from the recursive delete button on processRemove's error page. Directory is the
	 * directory to delete, with a trailing separator, and Parent is the directory that contains
	 * it.
	 */
	public void processRecurseRemove(HttpServletRequest req,
			HttpServletResponse res, MultipartRequestHandler multi,
			NCWTranslator translator) throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");

		if (dir == null)
			dir = "";

		_recurseRemove(req, res, multi, parentdir, dir, translator);

		// After the removal, the listing returns to the containing directory.
		mainPage(req, res, parentdir, translator);
	}

	/**
	 * Deletes depth-first: files directly, subdirectories by recursion with dir + name +
	 * separator, and the directory itself last. dirname must end with a separator for the joins,
	 * so "docs/old/" and "a.txt" give rootdir + "docs/old/a.txt".
	 */
	private void _recurseRemove(HttpServletRequest req,
			HttpServletResponse res, MultipartRequestHandler multi,
			String parentdir, String dir, NCWTranslator translator)
			throws ServletException, IOException {

		String dirname = rootdir + dir;

		File directory = new File(dirname);
		String canonicalPath = directory.getCanonicalPath();

		// The same root check as processRemove, repeated on every level of the recursion.
		if (canonicalPath.endsWith(getWebtopCanonicalPath())) {
			errorMessage(
					req,
					res,
					translator.str("pagemanager.error.accessdenied",
							"Access Denied"),
					translator
							.str("pagemanager.error.subdir.delete",
									"Sub-directories outside the Netcool/Webtop root directory cannot be deleted."),
					dir, parentdir, null);
			return;
		}
		if (directory == null
				|| !isSecure(canonicalPath)) {
			errorMessage(
					req,
					res,
					translator.str("pagemanager.error.accessdenied",
							"Access Denied"),
					translator
							.str("pagemanager.error.subdir.delete",
									"Sub-directories outside the Netcool/Webtop root directory cannot be deleted."),
					dir, parentdir, null);
		} else {
			String[] filelist = Utility.sortStringArray(directory.list());

			// A null list returns without deleting the directory.
			if (filelist == null)
				return;

			for (int n = 0; n < filelist.length; n++) {
				File delfile = new File(dirname + filelist[n]);

				if (delfile.isFile()) {
					// A file that cannot be deleted gets an error message, and the loop still
					// moves on to the next entry.
					if (!delfile.delete())
						errorMessage(
								req,
								res,
								null,
								translator.format("recremove.cantdelfilein",
										"Cannot delete file {0} in {1}",
										new Object[] { htmlEncode(filelist[n]), htmlEncode(dir) }), dir,
								parentdir, null);
				} else if (delfile.isDirectory())
					_recurseRemove(req, res, multi, dir, dir + filelist[n]
							+ File.separator, translator);
				else
					errorMessage(req, res, null, translator.format(
							"recremove.cantremdir",
							"Cannot remove directory {0} {1}.", new Object[] {
									htmlEncode(dir), htmlEncode(dirname) }), dir, parentdir, null);
			}

			// The directory is removed only after its entries have been processed; delete() fails
			// if anything is left in it.
			if (!directory.delete())
				errorMessage(
						req,
						res,
						null,
						translator.str("recremove.cantremdir",
								"Cannot remove directory ")
								+ htmlEncode(dir) + " " + htmlEncode(dirname) + ".", dir, parentdir,
						null);
		}
	}

	/**
	 * Creates one directory named by the SubDir text field inside Directory. Directory "docs/" and
	 * SubDir "new" give rootdir + "docs/new".
	 */
	public void processSubDir(HttpServletRequest req, HttpServletResponse res,
			MultipartRequestHandler multi, NCWTranslator translator)
			throws ServletException, IOException {

		String dir = multi.getParameter("Directory");
		String parentdir = multi.getParameter("Parent");
		String subdir = multi.getParameter("SubDir");

		if (dir == null)
			dir = "";

		// A null or empty name writes only the error page, and the listing is not redrawn.
		if (subdir == null || subdir.length() == 0)
			errorMessage(
					req,
					res,
					translator.str("procsubir.nodirname",
							"no directory name entered"),
					translator.str("procsubdir.enterdirname",
							"Please enter a directory name."), dir, parentdir,
					null);
		else {
			String dirname = rootdir + dir;
			File newfile = new File(dirname + subdir);

			if (newfile == null || !isSecure(newfile.getCanonicalPath()))
				errorMessage(
						req,
						res,
						translator.str("pagemanager.error.accessdenied",
								"Access Denied"),
						translator
								.str("pagemanager.error.subdir.create",
										"Sub-directories cannot be created outside the Netcool/Webtop root directory."),
						dir, parentdir, null);
			else {
				// Refuses to create the directory when a file or directory of that name already
				// exists.
				if (newfile.exists())
					errorMessage(
							req,
							res,
							translator.str("procsubdir.fileordirexists",
									"file or directory exists"),
							translator.str("procsubdir.chooseunusedfilename",
									"Choose an unused filename."), dir,
							parentdir, null);
				else if (!newfile.mkdir())
					errorMessage(req, res, null, translator.str("procsubdir.cantmakedir",
							"Cannot make directory."), dir, parentdir, null);

				mainPage(req, res, dir, translator);
			}
		}
	}

	/**
	 * Writes the confirmation page for a file delete. The hidden Directory, Parent and File fields
	 * let "Confirm Delete" reach processDelete with the same values. A null dirvalue becomes "/",
	 * and a null parentdir becomes "".
	 */
	public void deleteFilesMessage(HttpServletRequest req,
			HttpServletResponse res, String filename, String dirvalue,
			String parentdir) throws ServletException, IOException {
		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale,
				"pagemanager");

		if (dirvalue == null)
			dirvalue = "/";

		if (parentdir == null)
			parentdir = "";

		res.setContentType("text/html; charset=utf-8");

		PrintWriter out = res.getWriter();

		// A null filename writes the error page instead of the confirmation page.
		if (filename == null)
			errorMessage(
					req,
					res,
					translator.str("procdel.canonlydelfiles",
							"Can only delete files"),
					translator.str("procdel.choosefiletodel",
							"Choose file to delete<br>or<br>Use 'Remove Dir' to remove directories."),
					dirvalue, parentdir, null);
		else {
			pageHeading(
					req,
					out,
					translator
							.str("pagemanager.confirmDelete",
									"Are you sure you wish to delete the following file?"),
					null);
			out.println("<CENTER><H2><B>");
			out.println(htmlEncode(filename));
			out.println("</B></H2></CENTER>");

			out.println(pageAction);
			out.print("<HR><CENTER>");
			out.println("<TABLE>");
			out.println("<TR><TD ALIGN=CENTER>");
			out
					.println("<INPUT TYPE=HIDDEN NAME=\"Directory\" VALUE=\""
							+ htmlEncode(dirvalue) + "\">");
			out
					.println("<INPUT TYPE=HIDDEN NAME=\"Parent\" VALUE=\""
							+ htmlEncode(parentdir) + "\">");
			out
					.println("<INPUT TYPE=HIDDEN NAME=\"File\" VALUE=\""
							+ htmlEncode(filename) + "\">");
			out
					.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  width=\"230\" style=\"width:230\" VALUE=\""
							+ translator.str("pagemanager.confirmdelete",
									confirmFDelete)
							+ "\" NAME=\"Op\"><P>");
			out
					.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  width=\"230\" style=\"width:230\" VALUE=\""
							+ translator.str("pagemanager.goback", backValue)
							+ "\" NAME=\"Op\"><P>");
			out.println("</TD></TR></TABLE>");
			out.println("</FORM></CENTER></BODY></HTML>");
		}

		out.close();
	}

	/**
	 * Writes an error page with a Go back button and the same hidden Directory and Parent fields,
	 * so Go back redraws that directory. heading becomes the subtitle in pageHeading. error is
	 * written as HTML, which is why callers pass "<br>" markup and encode file names themselves. A
	 * non-null addtlButton adds an extra Op button, which processRemove uses for recursive delete.
	 */
	public void errorMessage(HttpServletRequest req, HttpServletResponse res,
			String heading, String error, String dirvalue, String parentdir,
			String addtlButton) throws ServletException, IOException {

		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale,
				"pagemanager");

		// With no directory given, Go back returns to the root.
		if (dirvalue == null)
			dirvalue = "/";

		if (parentdir == null)
			parentdir = "";

		res.setContentType("text/html; charset=utf-8");

		PrintWriter out = res.getWriter();

		pageHeading(req, out, translator.str("pagemanager.error", "Error"),
				heading);
		out.println("<CENTER><H2><B>" + error + "</B></H2></CENTER>");
		out.println(pageAction);
		out.print("<HR><CENTER>");
		out.println("<TABLE>");
		out.println("<TR><TD ALIGN=CENTER>");
		out.println("<INPUT TYPE=HIDDEN NAME=\"Directory\" VALUE=\""
				+ htmlEncode(dirvalue) + "\">");
		out.println("<INPUT TYPE=HIDDEN NAME=\"Parent\" VALUE=\"" + htmlEncode(parentdir)
				+ "\">");

		if (addtlButton != null) {
			out
					.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  width=\"230\" style=\"width:230\" VALUE=\""
							+ addtlButton + "\" NAME=\"Op\"><P>");
		}

		out
				.println("<INPUT TYPE=submit class=\"submitViaHrefCmdButton\"  width=\"230\" style=\"width:230\" VALUE=\""
						+ translator.str("pagemanager.goback", backValue)
						+ "\" NAME=\"Op\"><P>");

		if (returnButtonRequired()) {
			writeReturnButton(out);
			out.println("<P>");
		}

		out.println("</TD></TR></TABLE>");
		out.println("</FORM></CENTER></BODY></HTML>");
		out.close();
	}

	public String getServletInfo() {
		return "Resource Admin Servlet";
	}

	/**
	 * Escapes &, < and > in that order. Escaping & first keeps the entities added later from being
	 * escaped again, so "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c".
	 */
	private String convert(String in) {
		int Index = 0, count = 0;

		for (;;) {
			count = in.indexOf("&", Index);
			if (count >= Index) {
				in = in.substring(0, count) + "&amp;" + in.substring(count + 1);
				// Searching restarts just after the replaced '&', which skips the "amp;" it added.
				Index = count + 1;
			} else
				break;
		}

		Index = 0;
		count = 0;

		for (;;) {
			count = in.indexOf("<", Index);
			if (count >= Index) {
				in = in.substring(0, count) + "&lt;" + in.substring(count + 1);
				// Index stays at count, which is safe because the replacement "&lt;" holds no '<'
				// and the next search finds the following one.
				Index = count;
			} else
				break;
		}

		Index = 0;
		count = 0;

		for (;;) {
			count = in.indexOf(">", Index);
			if (count >= Index) {
				in = in.substring(0, count) + "&gt;" + in.substring(count + 1);
				// As with '<', the search restarts at the replacement, which contains no '>'.
				Index = count;
			} else
				break;
		}
		return in;
	}

	/**
	 * The suffix check is case-sensitive, so "logo.PNG" is treated as text.
	 */
	private boolean isImage(String file) {
		return (file.endsWith(".gif") || file.endsWith(".jpg")
				|| file.endsWith(".jpeg") || file.endsWith(".png") || file
				.endsWith(".bmp"));
	}

	/**
	 * Returns true only when the canonical path equals the root's canonical path, or starts with
	 * it followed by a separator, and the path contains no "WEB-INF". With root "/opt/web",
	 * "/opt/webx/a" fails because the separator is required, and "/opt/web/WEB-INF/x" fails as
	 * well. A null root rejects every path.
	 */
	private boolean isSecure(String path) {
		String webtopCanonicalPath = getWebtopCanonicalPath();

		if (path == null || webtopCanonicalPath == null
				|| !(path.equals(webtopCanonicalPath) || path
						.startsWith(webtopCanonicalPath + File.separator))
				|| path.indexOf("WEB-INF") != -1)
			return false;
		else
			return true;
	}

	/**
	 * The root is the page manager's own root, file.base (the web app's folder).
	 */
	private String getWebtopCanonicalPath() {
		try {
			// The canonical form is worked out again on each call rather than stored. It resolves
			// ".." and symbolic links, so the comparisons in isSecure use real locations.
			File filePath = new File(rootdir);

			if (filePath == null)
				return null;
			else
				return filePath.getCanonicalPath();
		} catch (IOException ioe) {
			// On failure the method returns null, so isSecure rejects every path; the endsWith
			// checks in processRemove and _recurseRemove would fail on that null.
			ioe.printStackTrace();

			return null;
		}
	}
}
