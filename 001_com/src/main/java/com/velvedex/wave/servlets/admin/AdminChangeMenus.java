/*
 * Shared logic for the admin pages that add and change menus. getMenuDescription copies the posted
 * fields into a MenuDescription. doUpdateRequest checks the label and sends an add or modify
 * request to the shared menu box. handleCallBack then links the saved menu under the menu whose
 * editor opened it. The rest writes the HTML: the form, the inline item script and the page shown
 * after a save. doSuccessfulPage and drawMenuFormComponents both close the writer, so callers must
 * write everything else before calling them.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.menus.AddNewMenuRequest;
import com.velvedex.wave.menus.InvalidMenuLabelException;
import com.velvedex.wave.menus.MenuChangeRequest;
import com.velvedex.wave.menus.MenuChangeResponse;
import com.velvedex.wave.menus.MenuDescription;
import com.velvedex.wave.menus.MenuItem;
import com.velvedex.wave.menus.MenuItemSubMenu;
import com.velvedex.wave.menus.MenuItemTool;
import com.velvedex.wave.menus.ModifyExistingMenuRequest;
import com.velvedex.wave.menus.NoSuchMenuException;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base for the add and modify menu servlets (and the tool item dialog). It turns request
 * parameters into a MenuDescription, sends changes to the shared MenuBox and draws the menu
 * form. The form's items are edited by menuchange.js, which posts them back in the "content"
 * field as the menu's WAVE children (tool(...), menu(...), separator()).
 */
public abstract class AdminChangeMenus extends AdminMenus
{
   /**
    * All translators of this class's pages, under the adminchangemenus bundle, come from this
    * factory.
    */
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   protected static final String _MENU_NAME = "menuname";
   protected static final String _LABEL = "label";
   protected static final String _MNEMONIC = "mnemonic";
   protected static final String _CONTENT = "content";
   protected static final String _CALLBACK_MENU_NAME = "callbackmenuname";
   /**
    * The option value for "no mnemonic"; getMenuDescription turns it back into an empty mnemonic.
    */
   protected static final String _NO_MNEMONIC = "<none>";

   /**
    * The action of doUpdateRequest that adds a menu; any other changes one.
    */
   protected static final int _ACTION_ADD = 0;

   public AdminChangeMenus()
   {
      super();
   }

   /**
    * Builds a MenuDescription from the posted form.
    */
   protected MenuDescription getMenuDescription(HttpServletRequest req)
   {
      // Missing label, mnemonic and content become empty strings, while the name is passed on
      // exactly as posted, null included.
      MenuDescription description = new MenuDescription(req.getParameter(_MENU_NAME));
      String label = req.getParameter(_LABEL);
      String mnemonic = req.getParameter(_MNEMONIC);
      String content = req.getParameter(_CONTENT);

      // Labels are stored URL-encoded, as the menu store keeps them
      description.setEncodeLabel(label == null ? "" : label);
      if (mnemonic == null || _NO_MNEMONIC.equals(mnemonic))
         mnemonic = "";
      description.setMnemonic(mnemonic);
      description.setContent(content == null ? "" : content);
      return description;
   }

   protected MenuDescription getMenuDescription(String menuName) throws NoSuchMenuException
   {
      return _menuBox.getMenuDescription(menuName);
   }

   /**
    * Adds (action 0) or changes (any other action) the menu posted in req.
    */
   protected MenuChangeResponse doUpdateRequest(HttpServletRequest req, int action)
   {
      // The description is built before the check, so even a refused save returns what was posted.
      MenuDescription description = getMenuDescription(req);
      String label = req.getParameter(_LABEL);

      // A missing or blank label is refused before any request reaches the menu box. The response
      // then carries the name, an InvalidMenuLabelException and the description.
      if (label == null || label.trim().length() == 0)
      {
         return new MenuChangeResponse(description.getName(),
                                       new InvalidMenuLabelException("No label given for menu " + description.getName()),
                                       description);
      }

      MenuChangeRequest request = null;
      // Only _ACTION_ADD adds; every other value, including unknown ones, modifies.
      if (action == _ACTION_ADD)
         request = new AddNewMenuRequest(description);
      else
         request = new ModifyExistingMenuRequest(description);

      return _menuBox.handleChangeRequest(request);
   }

   /**
    * After a successful save: when the form came from another menu's editor (parameter
    * callbackmenuname), the saved menu becomes a sub-menu of that menu, unless it is one already.
    */
   protected void handleCallBack(HttpServletRequest req)
   {
      String callBack = req.getParameter(_CALLBACK_MENU_NAME);
      String menuName = req.getParameter(_MENU_NAME);

      // Nothing happens without a calling menu or a saved name, or when a menu would become its
      // own sub-menu.
      if (callBack == null || callBack.length() == 0 || menuName == null || callBack.equals(menuName))
         return;

      try
      {
         // Each sub-item is a Vector with the item's name at 0 and its kind at 1. A "menu" entry
         // with the saved name means the link exists, so no duplicate is added. A tool of the same
         // name does not count.
         Vector items = _menuBox.getSubItems(callBack);
         for (Iterator i = items.iterator(); i.hasNext();)
         {
            Vector item = (Vector) i.next();
            if (item.size() > 1 && menuName.equals(item.get(0)) && "menu".equals(item.get(1)))
               return;
         }
         _menuBox.addSubMenu(callBack, menuName);
      }
      catch (Exception e)
      {
         Utility.printStackTrace(e);
      }
   }

   /**
    * Writes the page shown after a menu was saved: Close (reloading the menu list that opened
    * the editor), Add another menu when addAnother is set, and a way back to the calling menu.
    */
   protected void doSuccessfulPage(HttpServletRequest req, String name, boolean addAnother,
                                   HttpServletResponse res, Locale locale)
      throws ServletException, IOException
   {
      NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangemenus");
      res.setContentType("text/html; charset=utf-8");
      PrintWriter out = res.getWriter();
      // Converted to entities once, for the success message text.
      String convertedName = Utility.convertToEntities(name);
      String callBack = req.getParameter(_CALLBACK_MENU_NAME);
      // The stylesheet path is built from the context path, so it works wherever the application
      // is deployed.
      String[] styleSheets = { req.getContextPath() + "/Admin/stylesheets/menus/menuchange.css" };

      pageHeading(req, out, translator.str("pagetitle.menuseditor", "Menu Editor"), null, null,
                  null, null, styleSheets);
      out.println("<body>");
      showMessage(req, out, NCOHandlerServlet.MessageType.SUCCESS,
                  translator.str("success.heading", "Menu saved"),
                  translator.format("success.message", "The menu \"{0}\" has been saved.",
                                    new Object[] { convertedName }));
      out.println("<form name=\"menusaved\">");
      out.println("<table border=\"0\" cellpadding=\"2\"><tr>");
      // The Add another button goes to the sibling AddMenu page relative to the current URL.
      if (addAnother)
      {
         out.println("<td><input type=\"button\" name=\"addAnother\" value=\""
                     + translator.str("button.addanother", "Add another menu")
                     + "\" onclick=\"location.href='../AddMenu/';\"></td>");
      }
      // The callback name is URL-encoded for the query string and then entity-converted for the
      // attribute. Example: "Main Menu" becomes menuname=Main+Menu.
      if (callBack != null && callBack.length() != 0)
      {
         out.println("<td><input type=\"button\" name=\"backToMenu\" value=\""
                     + translator.format("button.backtomenu", "Back to menu \"{0}\"",
                                         new Object[] { Utility.convertToEntities(callBack) })
                     + "\" onclick=\"location.href='../ModifyMenu/?menuname="
                     + Utility.convertToEntities(encode(callBack)) + "';\"></td>");
      }
      // Close reloads the opening window only when there is one, then closes this window.
      out.println("<td><input type=\"button\" name=\"close\" value=\""
                  + translator.str("button.close", "Close")
                  + "\" onclick=\"if (window.opener) { window.opener.location.reload(); } window.close();\"></td>");
      out.println("</tr></table>");
      out.println("</form></body></html>");
      out.close();
   }

   /**
    * The inline script of the menu pages: the mnemonic functions and the menu's items as the
    * array that menuchange.js loads into the item list.
    */
   protected String getScript(MenuDescription menu, HttpServletRequest req)
   {
      StringBuffer script = new StringBuffer();
      // The mnemonic functions are written first, and the items array follows them in the same
      // script.
      getAdjustMnemonics(script, req);

      script.append("\nvar NCOWebtopMenuItems = new Array();");
      // With no menu or no items, the array is declared but stays empty.
      if (menu != null && menu.getMenuItems() != null)
      {
         List items = menu.getMenuItems();
         for (int i = 0; i < items.size(); i++)
         {
            MenuItem item = (MenuItem) items.get(i);
            // Each item becomes one JavaScript array at its list index. Example: tool ping with
            // label Ping, mnemonic P and a null shortcut gives NCOWebtopMenuItems[0] = new
            // Array("tool", "ping", "Ping", "P", "");.
            script.append("\nNCOWebtopMenuItems[").append(i).append("] = ");
            if (item instanceof MenuItemTool)
            {
               MenuItemTool tool = (MenuItemTool) item;
               script.append("new Array(\"tool\", ").append(jsString(tool.getName())).append(", ")
                     .append(jsString(tool.getLabel())).append(", ")
                     .append(jsString(tool.getMnemonic())).append(", ")
                     .append(jsString(tool.getShortCut())).append(");");
            }
            else if (item instanceof MenuItemSubMenu)
            {
               MenuItemSubMenu subMenu = (MenuItemSubMenu) item;
               script.append("new Array(\"menu\", ").append(jsString(subMenu.getName())).append(", ")
                     .append(jsString(subMenu.getLabel())).append(");");
            }
            else
            {
               script.append("new Array(\"separator\");");
            }
         }
      }
      script.append("\n");
      return script.toString();
   }

   /**
    * Writes the body of the add (add true) or modify form for menu (null for an empty form),
    * with error shown above it when not null, and closes the writer.
    */
   protected void drawMenuFormComponents(HttpServletRequest req, PrintWriter out,
                                         MenuDescription menu, boolean add, String error)
      throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangemenus");
      // A null menu gives an empty form, and a menu with a null name shows an empty name.
      String menuName = (menu == null || menu.getName() == null) ? "" : menu.getName();
      String label = (menu == null) ? "" : menu.getLabel();
      String callBack = req.getParameter(_CALLBACK_MENU_NAME);

      // NCOWebtopInit runs once the body has loaded, so the item list below can be filled from the
      // script's array.
      out.println("<body onload=\"NCOWebtopInit();\">");
      // The error text is passed to showMessage as given, so callers pass ready-made text.
      if (error != null)
      {
         showMessage(req, out, NCOHandlerServlet.MessageType.ERROR,
                     translator.str("error.heading", "The menu was not saved"), error);
      }
      out.println("<form name=\"menu\" action=\"./\" method=\"POST\">");
      out.println("<input type=\"hidden\" name=\"Op\" value=\"\">");
      out.println("<input type=\"hidden\" name=\"operationType\" value=\"\">");
      out.println("<input type=\"hidden\" name=\"editmenuname\" value=\"\">");
      out.println("<input type=\"hidden\" name=\"" + _CONTENT + "\" value=\"\">");
      // The callback name is carried as a hidden field so it comes back with the post for
      // handleCallBack and doSuccessfulPage.
      out.println("<input type=\"hidden\" name=\"" + _CALLBACK_MENU_NAME + "\" value=\""
                  + (callBack == null ? "" : Utility.convertToEntities(callBack)) + "\">");

      printHoldingTable(out, add ? translator.str("heading.addmenu", "New Menu")
                                 : translator.str("heading.modifymenu", "Modify Menu"));

      out.println("<tr><td width=\"30%\"><label for=\"menu_name\">"
                  + translator.str("label.name", "Name:") + "</label></td><td>");
      // On add the name can be typed. On modify it is fixed: it is posted as a hidden field and
      // shown only as a label.
      if (add)
      {
         out.println("<input type=\"text\" class=\"textfield-required\" size=\"30\" name=\"" + _MENU_NAME
                     + "\" id=\"menu_name\" value=\"" + Utility.convertToEntities(menuName) + "\">");
      }
      else
      {
         out.println("<input type=\"hidden\" name=\"" + _MENU_NAME + "\" id=\"menu_name\" value=\""
                     + Utility.convertToEntities(menuName) + "\">");
         out.println("<label>" + Utility.convertToEntities(menuName) + "</label>");
      }
      out.println("</td></tr>");

      out.println("<tr><td><label for=\"menu_label\">" + translator.str("label.label", "Label:")
                  + "</label></td><td>");
      // Any change to the label calls adjustMnemonics, whose script getScript writes, so the
      // mnemonic choices follow the label.
      out.println("<input type=\"text\" class=\"textfield-required\" size=\"30\" name=\"" + _LABEL
                  + "\" id=\"menu_label\" onChange=\"adjustMnemonics();\" value=\""
                  + Utility.convertToEntities(label) + "\">");
      out.println("</td></tr>");

      out.println("<tr><td><label for=\"menu_mnemonic\">" + translator.str("label.mnemonic", "Mnemonic:")
                  + "</label></td><td>");
      writeMnemonicOptions(out, menu, "108", translator, "menu_mnemonic");
      out.println("</td></tr>");

      // the items of the menu and what can be added to them
      out.println("<tr><td valign=\"top\"><label for=\"menu_items\">"
                  + translator.str("label.items", "Menu items:") + "</label></td><td>");
      out.println("<table border=\"0\" cellpadding=\"2\"><tr><td valign=\"top\">");
      // The list is written without options; its entries come from the script side.
      out.println("<select name=\"items\" id=\"menu_items\" size=\"10\" class=\"menuitems\">");
      out.println("</select></td><td valign=\"top\">");
      printItemButton(out, "up", translator.str("button.up", "Move up"), "NCOWebtopMoveItem(-1);");
      printItemButton(out, "down", translator.str("button.down", "Move down"), "NCOWebtopMoveItem(1);");
      printItemButton(out, "edit", translator.str("button.edit", "Edit..."), "NCOWebtopEditItem();");
      printItemButton(out, "remove", translator.str("button.remove", "Remove"), "NCOWebtopRemoveItem();");
      printItemButton(out, "separator", translator.str("button.separator", "Add separator"), "NCOWebtopAddSeparator();");
      out.println("</td></tr>");

      out.println("<tr><td><select name=\"tools\" id=\"menu_tools\" class=\"menuitems\">");
      // Tool names are sorted for the user's locale before they are listed.
      String[] tools = (String[]) ServerToolStoreManager.getInstance().getToolNames().toArray(new String[0]);
      tools = Utility.sortStringArray(tools, locale);
      for (int i = 0; i < tools.length; i++)
      {
         String converted = Utility.convertToEntities(tools[i]);
         out.println("<option value=\"" + converted + "\">" + converted + "</option>");
      }
      out.println("</select></td><td>");
      printItemButton(out, "addTool", translator.str("button.addtool", "Add tool"), "NCOWebtopAddTool();");
      out.println("</td></tr>");

      out.println("<tr><td><select name=\"menus\" id=\"menu_menus\" class=\"menuitems\">");
      // On modify, getMenus is given the edited menu's name; on add, the full list of menus is
      // used.
      String[] menus = add ? _menuBox.getMenus() : _menuBox.getMenus(menuName);
      menus = Utility.sortStringArray(menus, locale);
      for (int i = 0; i < menus.length; i++)
      {
         String converted = Utility.convertToEntities(menus[i]);
         out.println("<option value=\"" + converted + "\">" + converted + "</option>");
      }
      out.println("</select></td><td>");
      printItemButton(out, "addMenu", translator.str("button.addmenu", "Add menu"), "NCOWebtopAddMenu();");
      printItemButton(out, "newMenu", translator.str("button.newmenu", "New sub-menu..."), "NCOWebtopNewSubMenu();");
      out.println("</td></tr></table>");
      out.println("</td></tr>");

      // No help URL is passed, so the menu form never shows a help button.
      printOKAndCancelButtons(out, null, true, locale);
      closeHoldingTable(out);
      closeForm(out);
      out.println("</body></html>");
      // Closes the writer, so nothing can be written after this call.
      out.close();
   }

   private void printItemButton(PrintWriter out, String name, String value, String onClick)
   {
      // The name, label and handler are inserted as given; callers pass fixed names and handlers
      // with translated labels.
      out.println("<input type=\"button\" class=\"itembutton\" name=\"" + name + "\" value=\"" + value
                  + "\" onclick=\"" + onClick + "\"><br>");
   }

   /**
    * Opens the table that holds the form's rows, with title as its first row when not null.
    */
   protected void printHoldingTable(PrintWriter out, String title)
   {
      // The table is left open; closeHoldingTable writes its end tag, and printOKAndCancelButtons
      // with inTable adds a full row to it.
      out.println("<table class=\"holdingtable\" width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");
      if (title != null)
      {
         out.println("<tr><td colspan=\"2\"><p class=\"isc-section-header\">" + title + "</p></td></tr>");
      }
   }

   protected void closeHoldingTable(PrintWriter out)
   {
      out.println("</table>");
   }

   protected void closeForm(PrintWriter out)
   {
      out.println("</form>");
   }

   /**
    * Writes the mnemonic select (named "mnemonic"): none, then each distinct character of the
    * menu's label, the menu's mnemonic selected. width is the select's width in pixels.
    */
   protected void writeMnemonicOptions(PrintWriter out, MenuDescription menu, String width,
                                       NCWTranslator translator, String id)
   {
      String label = "";
      String mnemonic = "";
      if (menu != null)
      {
         label = menu.getLabel();
         if (menu.getMnemonic() != null)
            mnemonic = menu.getMnemonic();
      }

      out.println("<select name=\"" + _MNEMONIC + "\" id=\"" + id + "\" style=\"width:" + width + "px;\">");
      out.println("<option value=\"" + Utility.convertToEntities(_NO_MNEMONIC) + "\">&lt;"
                  + translator.str("mnemonicoption.none", "none") + "&gt;</option>");
      // used holds the characters already offered, so a label like Tools gives the options T, o, l
      // and s, each once. The duplicate check is case-sensitive, so T and t would both appear.
      String used = "";
      boolean selected = false;
      for (int i = 0; i < label.length(); i++)
      {
         String c = label.substring(i, i + 1);
         if (used.indexOf(c) != -1)
            continue;
         used += c;
         String converted = Utility.convertToEntities(c);
         // Example: label "Tot" and mnemonic "t" give options T, o and t, and only T is selected.
         out.print("<option value=\"" + converted + "\"");
         // only the first character that matches the mnemonic (ignoring case) is selected
         if (!selected && c.equalsIgnoreCase(mnemonic))
         {
            out.print(" selected");
            selected = true;
         }
         out.println(">" + converted + "</option>");
      }
      out.println("</select>");
   }

   /**
    * Writes a row holding the OK (NCOWebtopDoOK) and Cancel (NCOWebtopDoCancel) buttons, plus the
    * help button for helpUrl when one is given and wanted; inTable writes it as a table row.
    */
   protected void printOKAndCancelButtons(PrintWriter out, String helpUrl, boolean inTable, Locale locale)
   {
      NCWTranslator translator = _tranFactory.getTranslator(locale, "adminchangemenus");
      // With inTable the buttons fill one two-column row; without it they are written directly.
      if (inTable)
         out.println("<tr><td colspan=\"2\">");
      out.println("<div class=\"isc-section-header\"></div><br>");
      out.println("<input type=\"button\" name=\"okButton\" value=\"" + translator.str("printbutton.ok", "Ok")
                  + "\" onclick=\"NCOWebtopDoOK();\">");
      out.println("<input type=\"button\" name=\"cancelButton\" value=\""
                  + translator.str("printbutton.cancel", "Cancel") + "\" onclick=\"NCOWebtopDoCancel();\">");
      // writeHelpButton runs only for a non-null helpUrl.
      if (helpUrl != null)
         writeHelpButton(out, helpUrl, null, null, translator);
      if (inTable)
         out.println("</td></tr>");
   }

   private static String jsString(String value)
   {
      // Null becomes "". The value is JavaScript-escaped and put in double quotes, so quotes or
      // backslashes in a name stay inside the literal.
      return "\"" + (value == null ? "" : StringEscapeUtils.escapeJavaScript(value)) + "\"";
   }

   private static String encode(String value)
   {
      try
      {
         // Java always supports UTF-8, so the catch returns the raw value only in principle.
         return java.net.URLEncoder.encode(value, "UTF-8");
      }
      catch (java.io.UnsupportedEncodingException uee)
      {
         return value;
      }
   }
}
