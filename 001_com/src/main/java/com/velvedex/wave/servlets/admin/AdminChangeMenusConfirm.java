/*
 * Serves a confirmation page that asks an administrator whether to save changes made to a menu.
 * doGet hands the request to doPost. doPost sets the request encoding, checks admin access, and
 * then calls servePage. servePage writes the heading with the stylesheets and a script that
 * depends on the "createnew" parameter, then the confirm message, then the body through
 * printPageBody. printPageBody writes the body in three steps: the opening body tag, a form
 * holding the menu name and the Yes/No/Cancel buttons, and the closing body tag. The buttons do
 * not submit anything; each one calls a NCOWebtopDo script function on the page.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminChangeMenusConfirm extends AdminMenus {
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
			.getInstance();

	/**
	 * Fallback title used when the translator has no entry for the title key. The START and END
	 * variants are built to wrap a quoted menu name, but servePage uses only this base form.
	 */
	protected static final String _PAGE_TITLE_EDIT_BASE = "Do you wish save the changes to this menu?";
	protected static final String _PAGE_TITLE_EDIT_START = "Do you wish save the changes to menu &quot;";

	protected static final String _PAGE_TITLE_EDIT_END = "&quot;?";

	/**
	 * English fallback for the confirm text. servePage and printMessage both pass it as the
	 * default for the same translation key.
	 */
	protected static final String _MESSAGE = "The changes you have made have not been saved, would you like to save the changes?";

	public AdminChangeMenusConfirm() {
		super();
	}

	/**
	 * Servlet doGet method, handled the same way as a post.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * Servlet doPost method
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// This must run before any getParameter call, because the encoding only applies to
		// parameters decoded after it is set; otherwise non-ASCII menu names would be decoded
		// wrongly.
		req.setCharacterEncoding("UTF-8");

		// check admin privs.
		if (!adminPageValidate(req, res, super.printFailureMessage)) {
			return;
		}

		servePage(req, res);
	}

	/**
	 * Writes the save-changes confirmation page.
	 */
	protected void servePage(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
    Locale locale = I18NLocale.getLocale(req);
    // Every lookup below passes an English default, so a key missing from the translation set
    // still produces readable text.
    NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangemenusconfirm" );

		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();
		String pageTitle = null;
		String[] styleSheets = { NCW_STYLESHEET,
				req.getContextPath() +  "/Admin/stylesheets/menus/menuchange.css" };
		String[] scripts = new String[1];
		// Only an absent parameter keeps menuconfirm.js. Any value, even an empty one, selects the
		// new-menu script; for example, ?createnew= loads newmenuconfirm.js.
		String createNew = req.getParameter("createnew");
		if (createNew == null) {
			scripts[0] = req.getContextPath() + "/Admin/scripts/menus/menuconfirm.js";
		} else {
			scripts[0] = req.getContextPath() +  "/Admin/scripts/menus/newmenuconfirm.js";
		}
		
		String menuName = req.getParameter("menuname");

		pageTitle = translator.str("adminchangemenusconfirm.wishtosavechangestothismenu",_PAGE_TITLE_EDIT_BASE);

		// pageHeading receives the stylesheets and the chosen script. It is called before the
		// body, whose onload calls NCOWebtopInit and whose buttons call the NCOWebtopDo handlers.
		pageHeading(req, out, pageTitle, null, null, scripts, null, styleSheets);

    String message = translator.str("admin.changemenus.confirm.save", _MESSAGE);
		showMessage(req, out, NCOHandlerServlet.MessageType.CONFIRM, "", message);

		printPageBody(req,menuName, out, pageTitle,translator);

		// Closing the writer ends the response, so nothing may be written after this point.
		out.close();
	}

	protected void printPageBody(HttpServletRequest req,String menuName,PrintWriter out,
			String pageTitle,NCWTranslator translator)
	throws ServletException,
			IOException{


		// Each part is a separate protected method, so a subclass can override one part without
		// rewriting the others.
		printBodyHead(out);
		printBodyBody(out,menuName,pageTitle,translator);
		printBodyTail(out);

	}

	protected void printBodyHead(PrintWriter out){
		out.println("<body onload=\"NCOWebtopInit();\">");

	}

	protected void printBodyBody(PrintWriter out,String menuName,String pageTitle,NCWTranslator translator){
		out.println("<form name=\"confirm\">");
		// The menu name is entity-encoded before it goes into the value attribute, so quotes or
		// angle brackets in the name cannot break out of the attribute.
		out.println("<input type=\"hidden\" name=\"menuname\" value=\""+
		(menuName == null ? menuName : Utility.convertToEntities(menuName))+
		"\">");
		out.println("<table width=\"100%\" style=\"width:100%;\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\" >");
		out.println("<tr><td align=\"center\">");
		// These are type="button" inputs and the form has no action, so the user's choice is acted
		// on by the onclick script functions, not by a form submit.
		printYesNoCancel(out, translator);
		out.println("</td></tr>");
		out.println("</table>");
		out.println("</form>");

	}

	protected void printYesNoCancel(PrintWriter out,NCWTranslator translator) {
		String yesName="YesButton";
		String noName="NoButton";
		String cancelName="CancelButton";
		out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"2\">");
		out.println("<tr>");
		printButton(out, translator.str("yesnocancel.yes", "Yes"), yesName, "NCOWebtopDoYes();",
				"yesNoCancelButton", "width:120;>");
		printButton(out, translator.str("yesnocancel.no", "No"), noName, "NCOWebtopDoNo();",
				"yesNoCancelButton", "width:120;>");
		printButton(out, translator.str("yesnocancel.cancel", "Cancel"), cancelName, "NCOWebtopDoCancel();",
				"yesNoCancelButton", "width:120;>");
		
		out.println("</tr>");
		out.println("</table>");
	}
	/**
		Prints an empty spacer cell.
		@param out
	*/
	protected void printTableSpacer(PrintWriter out){
		out.println("<td>&nbsp;</td>");
	}
	/**
	 * Writes one centred table cell holding a non-submitting button. The label and onClick text
	 * are printed exactly as given, so callers must pass markup-ready text.
	 */
	protected void printButton(PrintWriter out,String label,String name,String onClick,
			String ssClass,String style){
		out.println("<td align=\"center\">");
		out.print("<input type=\"button\" value=\"");
		out.print(label);
		out.print("\" name=\"");
		out.print(name);
		out.print("\" onclick=\"");
		out.print(onClick);
		out.println("\" >");
		out.println("</td>");
	}

	/**
	 * Writes the same translated confirm text as a plain div, as an alternative to the showMessage
	 * call in servePage.
	 */
	protected void printMessage(PrintWriter out,String menuName,NCWTranslator translator){
		out.println("<div class=\"message\">");
    out.println(translator.str("admin.changemenus.confirm.save",_MESSAGE));
		out.println("</div>");

	}

	protected void printBodyTail(PrintWriter out){
		out.println("</body>");
	}

	protected void printPageTail(PrintWriter out){
		out.println("</html>");
	}



}
