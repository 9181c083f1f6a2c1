/*
 * Shared base for the administration servlets. It checks that a request comes from an
 * authenticated administrator, writes common HTML page heads, help and OK/Cancel buttons, and
 * builds client-side scripts. Subclasses call adminPageValidate before writing a page, then
 * pageHeading or writeMessageHeader to open the document, and the button helpers inside it. The
 * select sizes are static and read from system properties in init, so every subclass sees the same
 * values. pageAction and errorReturnValue are per-instance and feed the short errorMessage
 * overloads.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.servlets.Inserter;
import com.velvedex.wave.servlets.NCOServletConstants;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *  This class provides some common functions used by the Administration servlets.
 */
public class NCOAdminServlet extends Inserter implements NCOServletConstants
{
  /**
   * Shared translator factory; each page asks it for a translator for the request locale and a
   * named bundle, such as "ncoadminservlet".
   */
  protected NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
      .getInstance();

  /**
   * Return label handed to the full errorMessage overload; registerErrorValue replaces it for all
   * later requests on this servlet instance.
   */
  String errorReturnValue = "Return to Administration";
  String returnValue = "Return to Administration Menu";

  /**
   * Form opening tag handed to the full errorMessage overload; registerAction replaces it, and the
   * new value applies to every later request on this instance.
   */
  String pageAction = "<FORM ACTION=../Login METHOD=POST>";
  /**
   * Static, so every admin servlet shares one value, set again by each init from the same system
   * property.
   */
  private static int _formSelectWidth;
  private static int _formSelectSize;

  private static final int DEFAULT_SELECT_WIDTH = 200;

  private static final int DEFAULT_SELECT_SIZE = 20;

  /**
   * Calls the parent init first, then logs the servlet context attribute names at debug level 0
   * and loads the select sizes.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    // Init the list of attribute names
    Enumeration listNames = config.getServletContext().getAttributeNames();
    Utility.debug(0, "NCOAdminServlet Listing out Attribute Names");
    while (listNames.hasMoreElements())
    {
      Utility.debug(0, listNames.nextElement());
    }
    Utility.debug(0, "NCOAdminServlet Finished listing out Attribute Names");

    // Get the default sizes for dynamic (user-specified) tables.
    _formSelectWidth = Integer.getInteger("html.form.select.width",
        DEFAULT_SELECT_WIDTH).intValue();
    // Integer.getInteger falls back to the default when the property is absent or not a valid
    // integer, so an unset property gives width 200 and size 20.
    _formSelectSize = Integer.getInteger("html.form.select.size",
        DEFAULT_SELECT_SIZE).intValue();
  }

  /**
   * Return default select tag width
   */
  public int getFormSelectWidth()
  {
    return _formSelectWidth;
  }

  /**
   * Return default select tag size
   */
  public int getFormSelectSize()
  {
    return _formSelectSize;
  }

  /**
   * Delegates to the parent and returns the same response so a caller can chain it.
   */
  public HttpServletResponse setNoCache(HttpServletResponse res)
  {
    // Setup the servlet so that the cached version of jsp and
    // html pages are not displayed.

    super.setNoCache(res);

    return res;
  }

  public void registerAction(String action)
  {
    pageAction = action;
  }

  /**
   * Use this methos when a page is dependant on the originating page being in
   * a certain status. Usage. if( adminPageValidate( req, res, true) ) { }
   * @return true if user is an autheticated admin, otherwise return false and
   *         if requested print the administration error page.
   */
  public boolean adminPageValidate(HttpServletRequest req,
      HttpServletResponse res, boolean printFailureMessage)
      throws ServletException, IOException
  {
    // Cache headers are set before any check so that failure pages are not cached either.
    setNoCache(res);

    // When session validation fails, this method writes nothing itself and returns false.
    if (!validateSession(req, res)) return false;

    String username = getUserName(req, res);

    if (username == null)
    {
      // With no user name the error page is printed only when the caller asked for it.
      if (printFailureMessage) printAdminError(req, res);

      return false;
    }

    if (isUserAdmin(req, res)) return true;

    // An authenticated non-admin reaches here; the result is false whether or not the page is
    // printed.
    if (printFailureMessage) printAdminError(req, res);

    return false;
  }

  /**
   * Writes the page heading followed by a closing table and a rule, for
   * failure pages.
   */
  protected void pageHeadingFail(HttpServletRequest req, PrintWriter out,
      String title, String section)
  {
    pageHeading(req, out, title, section);
    out.println("</TR></TABLE>");
    out.println("<HR>");
  }

  /**
   * Sets the content type and takes the writer, but writes and closes the page only when
   * isUserAdmin is false; for an admin the response stays empty.
   */
  private void printAdminError(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    Locale locale = I18NLocale.getLocale(req);
    NCWTranslator translator = _tranFactory.getTranslator(locale,
        "ncoadminservlet");

    res.setContentType("text/html; charset=utf-8");
    PrintWriter out = res.getWriter();

    if (!isUserAdmin(req, res))
    {
      // not an admin, so write the error page

      String pageTitle = Identity.getProductRegHTML()
          + translator.str("pageheading.serveradministration",
              " Server Administration");

      pageHeadingFail(req, out, pageTitle, null);
      // Each translator.str call passes the English text as the fallback for a missing key.
      out.println(translator.str("useradmin.adminonlyavaliabletosu",
          "Administration is only available to superusers"));
      out.println("<P>");
      out.println(translator.str("useradmin.backtofrontpage",
          "Back to the <a href=\"" + req.getContextPath()
              + "\">Front Page</A>"));
      out.println("<HR>");
      out.println("</BODY></HTML>");
      // Closing the writer ends the response, so the caller must not write more after this.
      out.close();
      return;
    }

    // user has been authenticated so continue.
  }

  public void registerErrorValue(String errorvalue)
  {
    errorReturnValue = errorvalue;
  }

  /**
   * Stores the current servlet path in the session under the given property
   * name. Does nothing if there is no session.
   */
  protected void setSessionRequestURL(HttpServletRequest req,
      String propertyName) throws ServletException, IOException
  {
    // getSession(false) never creates a session, so the request path is stored only when one
    // already exists.
    HttpSession session = req.getSession(false);
    if (session == null) return;

    // The servlet path excludes the context path and query string.
    String servname = req.getServletPath();
    session.putValue(propertyName, servname);
    return;
  }

  /**
   * this method gets the admin menu url from the session, then redirects the
   * user to that url. If one isn't found, redirect to the main admin page.
   */
  public void gotoAdminMenuURL(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    HttpSession session = req.getSession(false);
    // Reads the value that setSessionRequestURL stores when called with the name "admin.menuurl".
    String servname = (String) session.getValue("admin.menuurl");

    if (servname == null)
    {
      // With no stored URL the user goes to the Admin folder under the current context, for
      // example "/webtop/Admin/".
      res.sendRedirect(req.getContextPath() + "/Admin/");
      return;
    }

    res.sendRedirect(servname);
  }

  /**
   * Opens a message page: html with locale language and text direction, the title, both style
   * sheets and the correctPNG script, then the body tag.
   */
  protected void writeMessageHeader(HttpServletRequest req, PrintWriter out,
      String title, String section)
  {
    Locale locale = I18NLocale.getLocale(req);

    out
        .println("<HTML lang=\"" + Utility.getLang(locale) + "\" dir=\""
            + Utility.getPageOrientation(locale) + "\"><head><TITLE>");

    // Title and section join as "title - section"; with only a section the title is just the
    // section, and with neither it is empty.
    if (title != null)
    {
      out.print(title);
      if (section != null) out.print(" - ");
    }

    if (section != null) out.print(section);

    out.println("</TITLE>");

    // Write the style sheet
    out.println("<link rel=stylesheet TYPE=\"text/css\" href=\""
        + NCW_STYLESHEET + "\" title=\"Default\">");
    out.println("<link rel=stylesheet TYPE=\"text/css\" href=\""
        + NCW_MESSAGES_STYLESHEET + "\" title=\"Default\">");

    // Only defines correctPNG; the page body must call it for the images to be replaced.
    writeErrorPageScript(out);

    out.println("</head>");
    out.println("<body>");
  }

  /**
   * Writes a script function that replaces PNG images with spans using the
   * AlphaImageLoader filter, so PNG transparency shows in IE 5.5 and 6.
   */
  private void writeErrorPageScript(PrintWriter out)
  {
    // The browser version is the number after "MSIE" in appVersion, and the replacement runs only
    // at version 5.5 or above when document.body.filters exists.
    out.println("<script language=\"JavaScript\">");
    out
        .println("function correctPNG() // correctly handle PNG transparency in Win IE 5.5 & 6.");
    out.println("{");
    out
        .println("var arVersion = navigator.appVersion.split(\"MSIE\")");
    out.println("var version = parseFloat(arVersion[1])");
    out
        .println("if ((version >= 5.5) && (document.body.filters)) ");
    out.println("{");
    out.println("for(var i=0; i<document.images.length; i++)");
    out.println("{");
    out.println("var img = document.images[i]");
    out.println("var imgName = img.src.toUpperCase()");
    // The check is on the last three letters of the upper-cased source, so both "a.png" and
    // "A.PNG" match.
    out
        .println("if (imgName.substring(imgName.length-3, imgName.length) == \"PNG\")");
    out.println("{");
    out
        .println("var imgID = (img.id) ? \"id='\" + img.id + \"' \" : \"\"");
    out
        .println("var imgClass = (img.className) ? \"class='\" + img.className + \"' \" : \"\"");
    out
        .println("var imgTitle = (img.title) ? \"title='\" + img.title + \"' \" : \"title='\" + img.alt + \"' \"");
    out
        .println("var imgStyle = \"display:inline-block;\" + img.style.cssText ");
    out
        .println("if (img.align == \"left\") imgStyle = \"float:left;\" + imgStyle");
    out
        .println("if (img.align == \"right\") imgStyle = \"float:right;\" + imgStyle");
    out
        .println("if (img.parentElement.href) imgStyle = \"cursor:hand;\" + imgStyle");
    out
        .println("var strNewHTML = \"<span \" + imgID + imgClass + imgTitle");
    out
        .print("+ \" style=\\\"\" + \"width:\" + img.width + \"px; height:\" + img.height + \"px;\" + imgStyle + \";\"");
    out.print("+ \"filter:progid:DXImageTransform.Microsoft.AlphaImageLoader\"");
    out
        .println(" + \"(src=\\'\" + img.src + \"\\', sizingMethod='scale');\\\"></span>\" ");
    out.println("img.outerHTML = strNewHTML");
    // Replacing outerHTML removes the image from document.images, so the index steps back to visit
    // the image that shifted into this slot.
    out.println("i = i-1");
    out.println("}");
    out.println("}");
    out.println("}    ");
    out.println("}");
    out.println("</script>");
  }

  public void errorMessage(HttpServletRequest req, HttpServletResponse res,
      String heading, String message) throws ServletException, IOException
  {
    // Defaults to showing the back button.
    errorMessage(req, res, heading, message, true);
  }

  public void errorMessage(HttpServletRequest req, HttpServletResponse res,
      String heading, String message, boolean backButtonRequired)
      throws ServletException, IOException
  {
    // Passes this instance's registered form action and return label to the full overload in the
    // parent.
    errorMessage(req, res, heading, message, backButtonRequired, pageAction,
        errorReturnValue);
  }

  public void pageHeading(HttpServletRequest req, PrintWriter out, String title,
      String section)
  {
    pageHeading(req, out, title, section, null);
  }

  /**
   * Writes the page head with the given title logic, an optional inline script, the fixwidth.js
   * include and the main style sheet, then opens the body.
   */
  public void pageHeading(HttpServletRequest req, PrintWriter out, String title,
      String section, String script)
  {
    Locale locale = I18NLocale.getLocale(req);

    out
        .println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\""
            + Utility.getPageOrientation(locale) + "\"><head><title>");

    if (title != null)
    {
      out.print(title);
      if (section != null) out.print(" - ");
    }

    if (section != null) out.print(section);

    out.println("</TITLE>");

    if (script != null)
    {
      out.println("<script language=\"JavaScript\">");
      out.println(script);
      out.println("</script>");
    }

    out
        .println("<script language=\"JavaScript\" src = \"/ibm/console/webtop/scripts/fixwidth.js\"></script>");
    // Write the style sheet
    out.println("<link rel=stylesheet TYPE=\"text/css\" href=\""
        + NCW_STYLESHEET + "\" title=\"Default\">");
    out.println("</head>");
    // The onload handler passes the elements with ids available_entities_label and
    // current_dependencies_label to set_width.
    out
        .println("<body onload = \"set_width(document.getElementById('available_entities_label'),document.getElementById('current_dependencies_label'));\" class=\"base\">");
  }

  /**
   * <P>
   * writeReturnButton - Writes nothing and returns false by default. Override
   * this method to write a return button.
   * </P>
   */
  protected boolean writeReturnButton(PrintWriter out)
  {
    return false;
  }

  /**
   * <P>
   * returnButtonRequired - returns false by default.
   * </P>
   */
  protected boolean returnButtonRequired()
  {
    return false;
  }

  /**
   * <P>
   * writeHelpButton - Writes the help button for pages if it is required.
   * Returns true if the button was written.
   * </P>
   */
  protected boolean writeHelpButton(PrintWriter out, String helpurl,
      String className, int width, NCWTranslator translator)
  {
    // Turns the width into attributes; width 80 becomes width="80" style="width:80;".
    return writeHelpButton(out, helpurl, className, "width=\"" + width
        + "\" style=\"width:" + width + ";\"", translator);
  }

  /**
   * <P>
   * writeHelpButton - Writes the help button for pages if it is required.
   * Returns true if the button was written.
   * </P>
   */
  protected boolean writeHelpButton(PrintWriter out, String helpurl,
      String className, String additionalAttributes, NCWTranslator translator)
  {
    if (helpButtonRequired())
    {
      // The showHelp function is written on every call that shows the button, so two buttons on
      // one page define it twice.
      out
          .println("<script language=\"JavaScript\">\nfunction showHelp(topic)\n{\nwindow.open(topic,\"help\");\n}</script>");

      // A non-empty className selects the first layout; null or empty writes a plain button named
      // "Help".
      if (className != null && className.length() != 0)
      {
        out.print("<INPUT TYPE=button value=\"");
        out.print(translator.str("printbutton.help", "Help"));
        out.print("\" " + additionalAttributes + " onClick=\"showHelp('"
            + helpurl + "')\"" + className + "=\"" + className + "\">");
      }
      else
      {
        out.print("<INPUT TYPE=button value=\""
            + translator.str("printbutton.help", "Help")
            + "\" name=\"Help\" " + additionalAttributes
            + " onClick=\"showHelp('" + helpurl + "')\">");
      }
      return true;
    }
    return false;
  }

  /**
   * <P>
   * writeHelpButton - Writes the help button for pages if it is required.
   * Returns true if the button was written.
   * </P>
   */
  protected boolean writeHelpButton(PrintWriter out, String helpurl,
      String className, int width)
  {
    // Same as the translator overload, except that the label is always the literal "Help".
    if (helpButtonRequired())
    {
      out
          .println("<script language=\"JavaScript\">\nfunction showHelp(topic)\n{\nwindow.open(topic,\"help\");\n}</script>");

      if (className != null && className.length() != 0)
      {
        out.print("<INPUT TYPE=button value=\"Help\" width=\"" + width
            + "\" style=\"width:" + width + ";\" onClick=\"showHelp('"
            + helpurl + "')\"" + className + "=\"" + className + "\">");
      }
      else
      {
        out.print("<INPUT TYPE=button value=\"Help\" name=\"Help\" width=\""
            + width + "\" style=\"width:" + width + ";\" onClick=\"showHelp('"
            + helpurl + "')\">");
      }
      return true;
    }
    return false;
  }

  /**
   * <P>
   * helpButtonRequired - returns true if the help button is required.
   * </P>
   */
  protected boolean helpButtonRequired()
  {
    // Only the exact, case-sensitive value "true" shows the button; "TRUE", "yes" or an unset
    // property give false.
    String target = System.getProperty("admin.showhelpbutton", "false");
    if (target != null && target.length() > 0)
    {
      if (target.equals("true")) return true;
    }

    return false;
  }

  /**
   * Writes one table row, so it must be called inside an open table; the buttons call
   * NCOWebtopDoOK and NCOWebtopDoCancel, which the page has to define.
   */
  protected void printOKAndCancelButtons(PrintWriter out, NCWTranslator translator)
  {
    out.println("<tr>");
    out.println("<td align=\"left\">");

    out.println("<div class=\"isc-section-header\"></div><br>");

    out.println( "<table border=\"0\" cellpadding=\"2\">" );
    out.println( "<tr>" );
    out.println( "<td align=\"left\">" );
    out.println( "<input type=\"button\" name=\"okButton\" value=\"" + translator.str("printbutton.ok", "Ok") + "\" width=\"120\"  onclick=\"NCOWebtopDoOK();\">" );
    out.println( "</td>" );
    out.println( "<td valign=\"center\" align=\"left\" >" );
    out.println( "<input type=\"button\" name=\"cancelButton\" value=\"" + translator.str("printbutton.cancel", "Cancel") + "\" onclick=\"NCOWebtopDoCancel();\" width=\"120\">" );
    out.println( "</td>" );
    out.println( "</tr>" );
    out.println( "</table></td></tr>" );
  }

  /**
   * Builds a script with one array per data source, holding the sorted alerts.status field names,
   * plus swapOptions and setOptionText, which fill a select with the fields of the data source
   * chosen in another select.
   */
  public static String getDataSourceSwapScript(String formName,
      String selectOSName, String selectFieldName, String selectFieldId,
      HttpServletRequest req)
  {

    StringBuffer sb = new StringBuffer();

    // get a list of the current sources
    Collection dataSources = NCWDataSourceFactory.getInstance()
        .getDataSourcesList();

    // create array of valid fields names

    NCWTableReference tableRef = new NCWTableReference("alerts", "status");

    Iterator it = dataSources.iterator();

    while (it.hasNext())
    {

      // The data source name becomes a script variable name, and swapOptions later evals the
      // selected option value to find it, so option values must equal these names.
      NCWDataSource dataSource = (NCWDataSource) it.next();
      String osName = dataSource.getName();
      try
      {
        // Any exception here, including a cast failure on a non-relational source, is caught below
        // and that source gets no array.
        String[] fields = ((NCWRelationalDataSource) dataSource)
            .getFieldNames(tableRef);
        // sort it
        fields = Utility.sortStringArray( fields, I18NLocale.getLocale( req ) );

        // create js
        sb.append("\nvar ");
        sb.append(osName);
        sb.append("= new Array (");

        // Each field becomes a text and value pair. With fields Node and Agent the output is var
        // NAME= new Array (new Array("Agent","Agent"),new Array("Node","Node")); and the comma is
        // skipped after the last pair.
        for (int i = 0; i < fields.length; i++)
        {
          sb.append("new Array(\"");
          sb.append(fields[i]);
          sb.append("\",\"");
          sb.append(fields[i]);
          sb.append("\")");

          // insert commas
          if (i != (fields.length - 1))
          {
            sb.append(",");
          }
        }
        sb.append(");\n");
      }
      catch (Exception ex)
      {
        if (Utility.debug()) Utility.printStackTrace(ex);
      }
    }
    // write swap function

    sb.append("\nfunction swapOptions()");
    sb.append("\n{");
    sb.append("\nvar index = document.forms[ \"" + formName + "\" ].elements[ \""
        + selectOSName + "\" ].options.selectedIndex;");
    sb.append("\nvar the_array_name = document.forms[ \"" + formName + "\" ].elements[ \""
                  + selectOSName + "\" ].options[ index ].value;");
    sb.append("\nvar numbers_select = window.document.forms[\"" + formName
        + "\"].elements[\"" + selectFieldName + "\"];");
    sb.append("\nvar the_array = eval(the_array_name);");
    sb.append("\nsetOptionText(the_array);");
    sb.append("\n}");
    sb.append("\nfunction setOptionText(the_array)");
    sb.append("\n{");

    // Setting the select length to the array length first makes the options exist before the loop
    // sets their text and value.
    sb.append("\ndocument.getElementById( \"" + selectFieldId + "\" ).length = the_array.length;");
    sb.append("\nfor (loop=0; loop < the_array.length; loop++)");
    sb.append("\n{");
    sb.append("\ndocument.getElementById( \"" + selectFieldId + "\" ).options[loop].text = the_array[loop][0];");
    sb.append("\ndocument.getElementById( \"" + selectFieldId + "\" ).options[loop].value = the_array[loop][1];");
    sb.append("\n}");
    sb.append("\n}");

    return sb.toString();
  }

}
