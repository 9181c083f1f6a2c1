/*
 * Renders the "Rename Menu Item" dialog for a tool menu item. doGet sets UTF-8 request and
 * response encoding and then calls handleRequest. handleRequest chooses a locale and gets a
 * translator. It reads the five named request parameters into an array whose positions are fixed
 * by the index constants, and writes the heading with extra text collected by getAdjustMnemonics.
 * drawFormComponents then writes the form: a hidden index, read-only name, editable label,
 * mnemonic choices, shortcut field, and OK/Cancel buttons. Raw values are kept in the array and
 * entity-encoded only when each one is written into the page.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.menus.MenuDescription;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminChangeToolMenuItemDialog extends AdminChangeMenus {
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
			.getInstance();

	/**
	 * The order of this array fixes each value's position. The index constants below must match
	 * it; for example, _SHORTCUT = 3 selects "shortcut".
	 */
	protected static final String[] _PARAMS = { "toolname", "label",
			"mnemonic", "shortcut", "index" };

	protected static final int _TOOLNAME = 0;

	protected static final int _LABEL = 1;

	protected static final int _MNEMONIC = 2;

	protected static final int _SHORTCUT = 3;

	protected static final int _INDEX = 4;

	/**
	 * doGet method
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// The encoding is set before getParams reads any parameter, so non-ASCII labels are
		// decoded correctly.
		req.setCharacterEncoding("UTF-8");

		res.setContentType("text/html; charset=utf-8");
		handleRequest(req, res);
	}

	/**
	 * Writes the rename menu item dialog.
	 */
	protected void handleRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// getSession(false) never creates a session. Without a session, the JVM default locale is
		// used instead of the locale derived from the request.
		HttpSession session = req.getSession(false);
		Locale locale = null;
		if (session != null) {
			locale = I18NLocale.getLocale(req);
		} else {
			locale = Locale.getDefault();
		}
		NCWTranslator translator = _tranFactory.getTranslator(locale,
				"adminchangetoolmenuitemdialog");

		String[] parameters = getParams(req);
		// cleaning will happen at write time
		PrintWriter out = res.getWriter();

		String[] styleSheets = { req.getContextPath() + "/Admin/stylesheets/menus/menuchange.css", };
		String[] jsfiles = { req.getContextPath() + "/Admin/scripts/menus/edittool.js", };
		String pageTitle = translator.str("handlerequest.renammenuitem",
				"Rename Menu Item");

		StringBuffer connectorBuffer = new StringBuffer();
		// getAdjustMnemonics appends into the buffer, and pageHeading receives the resulting text
		// as its connector argument.
		getAdjustMnemonics(connectorBuffer, req);
		pageHeading(req, out, pageTitle, null, connectorBuffer.toString(),
				jsfiles, null, styleSheets);

		drawFormComponents(out, parameters, translator, locale);

		out.close();

	}

	/**
	 * Reads the request parameters named in _PARAMS; missing ones become "".
	 */
	protected String[] getParams(HttpServletRequest req){

		int i = 0;
		String value = null;
		String[] parameters = new String[_PARAMS.length];

		// Each missing parameter becomes "", so later calls to convertToEntities never receive
		// null from this array. For example, a request with only toolname=Edit yields
		// {"Edit","","","",""}.
		for (i = 0; i < _PARAMS.length; i++) {
			value = req.getParameter(_PARAMS[i]);
			if (value == null) {
				parameters[i] = "";
			} else {
				parameters[i] = value;
			}
		}
		return parameters;
	}

	protected void drawFormComponents(PrintWriter out,String[] parameters,
			NCWTranslator translator,Locale locale){
		out.println("<body onload=\"NCOWebtopInit();\">");
		out.println("<form name=\"menu\" >");
		out.print("<input type=\"hidden\" name=\"index\" value=\"");
		// The index is not shown to the user; it travels in a hidden field so it is posted back
		// with the edited values.
		out.print(Utility.convertToEntities(parameters[_INDEX]));
		out.print("\">");
		// The holding table is opened before the detail rows, because each print method writes
		// whole tr elements into it.
		printHoldingTable(out,null);
		printToolDetails(out, parameters, translator);
		closeForm(out);
		closeHoldingTable(out);
		out.print("<div>");
		out.print("<table width=100% border=0 cellspacing=2>");
		printOKAndCancelButtons(out,null,true,locale);
		out.print("</table>");
		out.print("</div>");
		out.println("</form></body></html>");

	}
	protected void printToolDetails(PrintWriter out,
			String[] parameters,
			NCWTranslator translator){
		printToolName(out, parameters[_TOOLNAME], translator);
		printToolLabel(out, parameters[_LABEL], translator);
		// printMnemonic receives the whole array because it needs the name, label and mnemonic
		// together, while the other rows need only one value each.
		printMnemonic(out, parameters, translator);
		printShortCut(out, parameters[_SHORTCUT],translator);
	}
	protected void printMnemonic(PrintWriter out,String[] parameters,NCWTranslator translator){
		// Builds a MenuDescription from the current name, label and mnemonic so
		// writeMnemonicOptions can draw its choices from those values.
		MenuDescription menu = new MenuDescription( parameters[_TOOLNAME]);

		menu.setLabel( parameters[_LABEL]);
		menu.setMnemonic( parameters[_MNEMONIC]);

		out.println("<tr><td width=\"50%\"><label for=\"printmnemonic_mnemonic\" >");
		out.println(translator.str("printmnemonic.mnemonic","Mnemonic:"));
		out.println("</label></td><td>");
		// The last argument becomes the control's id; it matches the for attribute of the label
		// written above.
		writeMnemonicOptions(out, menu, "108", translator,"printmnemonic_mnemonic");
		out.println("</td></tr>");

	}

	protected void printShortCut(PrintWriter out,String shortCut,NCWTranslator translator){

		out.println("<tr><td width=\"50%\" style=\"width:50%\"><label for=\"printshortcut_shortcut\" >");
		out.println(translator.str("printshortcut.shortcut","ShortCut:"));
		out.println("</label></td><td>");
		out.print("<input class=\"textfield-default\" type=\"text\" size=\"15\" name=\"shortcut\" id=\"printshortcut_shortcut\" value=\"");
		out.print(Utility.convertToEntities(shortCut));
		out.println("\" ></td></tr>");

	}

	protected void printToolName(PrintWriter out, String toolName,NCWTranslator translator) {

		out.println("<tr><td width=\"50%\">");
		out.println("<label>");
		out.println(translator.str("printToolName.name", "Name:"));
		out.println("</label>");
		out.println("</td><td>");
		out.println("<label>");
		// The name is printed as plain text, so it cannot be edited. A hidden toolname field
		// carries the same value so it is still submitted with the form.
		out.print("<input type=\"hidden\" name=\"toolname\" value=\"");
		out.print(Utility.convertToEntities(toolName));
		out.println("\">");
		out.println( Utility.convertToEntities(toolName ));
		out.println("</label></td></tr>");

	}

	protected void printToolLabel(PrintWriter out,String label,NCWTranslator translator){
		out.println("<tr><td width=\"50%\" style=\"width:50%\">");
		out.println("<div class=\"labelLabel\"><label for=\"printToolLabel_label\" >");
		out.println(translator.str("printToolLabel.label","Label:"));
		out.println("</label></div></td><td>");

		// The textfield-required class marks the label as mandatory. Editing the label triggers
		// the adjustMnemonics() script function through onChange.
		out.print("<input class=\"textfield-required\" type=\"text\" size=\"15\" name=\"label\" id=\"printToolLabel_label\" onChange=\"adjustMnemonics();\" value=\"");
		out.print( Utility.convertToEntities( label));
		out.print("\">");

		out.println("</td></tr>");

	}
}
