/*
 * Renders the administration start page for superusers. init reads the system directory into the
 * inherited _fileBase, and when the property server.mode is "1" it switches the static page name
 * to the RAD page. doPost delegates to doGet, which checks the session and user and then sends
 * non-superusers a short page with a link to their home page. For superusers it serves a
 * locale-resolved file when one exists and otherwise prints a built-in table of admin links. The
 * pageHeading, pageHeadingFail and printTitle overloads share one header layout: printTitle leaves
 * a table row open, and the callers finish it, defaulting to an en-us locale when none is given.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminMenu extends NCOAdminServlet {

  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

   /**
    * This field is static, so the switch made in init applies to every instance of this class.
    * Nothing here ever sets it back to the default.
    */
   private static String _pageName = "adminindex.html"; // see init
   //In some cases we want to serve a different introductory page than
   //the standard one.
   //To use that page set server.mode=1

   // tags for all the entities
   private String _users1 = "<A HREF=\"./Users\">";
   private String _users2t = "User Editor";
   private String _users3 = "</A>";

   private String _ACL1 = "<A HREF=\"./ACL\">";
   private String _ACL2t = "Groups Editor";
   private String _ACL3 = "</A>";

   private String _views1 = "<A HREF=\"./Views\">";
   private String _views2t = "View Editor";
   private String _views3 = "</A>";

   private String _maps1 = "<A HREF=\"./Maps\">";
   private String _maps2t = "Map Editor";
   private String _maps3 = "</A>";

   private String _resources1 = "<A HREF=\"./Resources\">";
   private String _resources2t = "Resource Manager";
   private String _resources3 = "</A>";

   private String _entity1 = "<A HREF=\"./Entities\">";
   private String _entity2t = "Entity Editor";
   private String _entity3 = "</A>";

   private String _page1 = "<A HREF=\"./PageManager\">";
   private String _page2t = "File Manager";
   private String _page3 = "</A>";

   private String _userMon1 = "<A HREF=\"./UserStatus\">";
   private String _userMon2t = "User Monitor";
   private String _userMon3 = "</A>";

   private String _menus1 = "<A HREF=\"./menus/\">";
   private String _menus2t = "Menus";
   private String _menus3 = "</A>";

   private String _tools1 = "<A HREF=\"./tools/\">";
   private String _tools2t = "Tools";
   private String _tools3 = "</A>";

   private String _cgi1 = "<A HREF=\"./cgi/\">";
   private String _cgi2t = "CGI";
   private String _cgi3 = "</A>";

   private String _workbench1 = "<A HREF=\"./SqlBench/\">";
   private String _workbench2t = "SQL Workbench";
   private String _workbench3 = "</A>";

   private String _entityGenerator1 = "<A HREF=\"./EntityGenerator/\">";
   private String _entityGenerator2t = "Entity Generator";
   private String _entityGenerator3 = "</A>";

   private String _userImporter1 = "<A HREF=\"./UserImporter/\">";
   private String _userImporter2t = "User Importer";
   private String _userImporter3 = "</A>";

   private String _goFrontPage1 = "<A HREF=\".\">";
   private String _goFrontPage2t  = "Go back to the Home page";
   private String _goFrontPage3 = "</A>";

   private String _smartPage1 = "<A HREF=\"./admin/smartpage.html\">";
   private String _smartPage2t  = "SmartPage Commands";
   private String _smartPage3 = "</A>";

   private String _logout1 = "<A HREF=\"../Logout\">";
   private String _logout2t = "Logout from {0}";
   /**
    * This is the product HTML with a leading space, substituted as {0} into the "Logout from {0}"
    * text by printDefaultPage.
    */
   private String _logout3 = " " + Identity.getProductRegHTML();

   private static final String RAD_ADMIN_PAGE = "radadminindex.html";

   public AdminMenu() {
   }

/*************************/
/** Prepares for running.***/
/*************************/

   @Override
   public void init(ServletConfig c) throws ServletException {
      super.init(c);
      _fileBase = WebtopProps.getInstance().getFileProperty("system.directory");
      // Only the exact string "1" selects the RAD page. A missing property or any other value
      // keeps adminindex.html.
      if ("1".equals(WebtopProps.getInstance().getProperty("server.mode")))
         _pageName = RAD_ADMIN_PAGE;
   }

/*************************/
/** Handles post requests.***/
/*************************/

   public void doPost(HttpServletRequest req, HttpServletResponse res) throws
           ServletException, IOException {

      doGet(req, res);
   }

   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws
           ServletException, IOException {

      setNoCache(res);
      // Both checks return without writing anything more, leaving the response to whatever
      // validateSession or getUserName has already written.
      if (!validateSession(req, res))
         return;
      String username = getUserName(req, res);
      if (username == null)
         return;
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "adminmenu");
      req.setCharacterEncoding("UTF-8");
      // The translated suffix begins with a space in its fallback, so it reads as a continuation
      // of the product HTML in front of it.
      String pageTitle = Identity.getProductRegHTML() + translator.str("pagetitle.serveradmin", " Server Administration");
      setSessionRequestURL(req, "admin.menuurl");
      // The content type is set before getWriter, so the writer encodes in its charset.
      res.setContentType("text/html; charset=utf-8");
      java.io.PrintWriter out = res.getWriter();

// Check that the user is a super user - if not, suggest where they go
      if (!isUserAdmin(req,res)) {
         pageHeadingFail(req, out, pageTitle, null, locale);
         out.println(translator.str("errormessage.adminonlyforSUs", "Administration is only available to superusers"));
         out.println("<P>");
         out.println(translator.str("pageheadingfail.backtoyour", "Back to your "));
         out.print("<a href=\"");
         //Wrap in try catch to ensure we at least print the warning.
         UserBox ub = UserBox.getInstance();
         String urlLine = null;
         try {
           urlLine = ub.getUserProperty(username, "homepage");
         }
         catch (UserException ue) {
           Utility.printStackTrace(ue);
         }
         
         // For example, with context path "/app", a homepage of "/home.html" gives
         // "/app/home.html", and a null or empty homepage gives just "/app".
         if (urlLine == null || urlLine.length() == 0) {
            //dump them on the root of the server
            urlLine = req.getContextPath(); //default
         }
         else {
            urlLine = req.getContextPath() + urlLine;
         }
         
         out.print(urlLine);
         out.println("\">");
         out.println(translator.str("pageheadingfail.homepage", "Home Page"));
         out.println("</A>");
         out.println("<HR>");
         out.println("</BODY></HTML>");
         out.close();
         return;
      }

/*********** First look for a custom page **************/
      
      NCWFileTranslator fileTran = _tranFactory.getFileTranslator(locale, _fileBase);
      // The file translator resolves _pageName against _fileBase for the request locale. The
      // returned File may not exist, which is why exists() is checked before it is used.
      File f = fileTran.getFile(_pageName);
      if (!f.exists()) {

/*********** Otherwise serve the default page ************/

      f = null;

      // The default page uses the locale-aware heading, then printDefaultPage writes the body and
      // closes the HTML.
      pageHeading(req, out, pageTitle, null, locale);

         printDefaultPage(out, translator);
         out.close();
      } else {
         // A custom page is handed to servePage by absolute path with a UTF-8 HTML content type,
         // and nothing else from this method is written around it.
         servePage(req, res, _pageName, f.getAbsolutePath(), "text/html; charset=utf-8");
      }
      f = null;

   }

   /**
    * Writes two link tables of 25%-wide cells: the first holds three rows of four cells, and the
    * second holds three utility links. Each label is looked up by key with the matching field as
    * the English fallback.
    */
   private void printDefaultPage(PrintWriter out, NCWTranslator translator){
     /**************************************/
     /** This is where tables are put     ***/
     /**************************************/

     out.println("<H3>");
     out.println(translator.str("header.sectiondataadmin", "This section contains the main administration pages"));
     out.println("</H3>");
     out.println("<P><TABLE BORDER=0 WIDTH=100% >");
     out.println("<TR>");
     out.print("<TD WIDTH=25% ><LI>");
     out.print(_users1);
     out.print(translator.str("users.usereditor", _users2t));
     out.print(_users3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_entity1);
     out.print(translator.str("entity.entityeditor", _entity2t));
     out.print(_entity3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_page1);
     out.print(translator.str("page.pagemanager", _page2t));
     out.print(_page3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_menus1);
     out.print(translator.str("menus.menus", _menus2t));
     out.print(_menus3);
     out.println("<BR><BR></TD>");

     out.println("</TR>");
     out.println("<TR>");
     out.print("<TD WIDTH=25% ><LI>");
     out.print(_ACL1);
     out.print(translator.str("acl.acleditor", _ACL2t));
     out.print(_ACL3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_views1);
     out.print(translator.str("views.vieweditor", _views2t));
     out.print(_views3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_resources1);
     out.print(translator.str("resources.resourcemanager", _resources2t));
     out.print(_resources3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_tools1);
     out.print(translator.str("tools.tools", _tools2t));
     out.print(_tools3);
     out.println("<BR><BR></TD>");

     out.println("</TR>");
     out.println("<TR>");
     out.print("<TD WIDTH=25% ><LI>");
     out.print(_userMon1);
     out.print(translator.str("usermon.usermon", _userMon2t));
     out.print(_userMon3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_maps1);
     out.print(translator.str("maps.mapeditor", _maps2t));
     out.print(_maps3);
     out.println("<BR><BR></TD>");

     // This empty cell keeps the CGI link in the fourth column, so the third row also fills four
     // cells.
     out.println("<TD WIDTH=25%><BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_cgi1);
     out.print(translator.str("cgi.cgi", _cgi2t));
     out.print(_cgi3);
     out.println("<BR><BR></TD>");

     out.println("</TR>");
     out.println("</TABLE>");
     out.println("<HR>");
     out.println("<H3>");
     out.println(translator.str("header.sectionadvutils", "This section contains advanced utilities"));
     out.println("</H3>");

     out.println("<P><TABLE BORDER=0 WIDTH=100% >");
     out.println("<TR>");
     out.print("<TD WIDTH=25% ><LI>");
     out.print(_userImporter1);
     out.print(translator.str("userimporter.userimporter", _userImporter2t));
     out.print(_userImporter3);
     out.println("<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_entityGenerator1);
     out.print(translator.str("entitygenerator.entitygenerator", _entityGenerator2t));
     out.println(_entityGenerator3 + "<BR><BR></TD>");

     out.print("<TD WIDTH=25% ><LI>");
     out.print(_workbench1);
     out.print(translator.str("workbench.sqlworkbench", _workbench2t));
     out.print(_workbench3);
     out.println("<BR><BR></TD>");

     out.println("</TABLE>");
     out.println("<HR>");

     out.println("<P><P>");
     out.println("<LI>");
     out.println(_goFrontPage1);
     out.println(translator.str("gofrontpage.gotohomepage", _goFrontPage2t));
     out.println(_goFrontPage3);
     out.println("<P>");

     out.print("<LI>");
     out.print(_smartPage1);
     out.print(translator.str("smartpage.smartpagecommands", _smartPage2t));
     out.println(_smartPage3);
     out.println("<P>");

     out.print("<LI>");
     out.print(_logout1);
     // format inserts _logout3 as {0}, so the translated text controls where the product name
     // appears.
     out.print(translator.format("logout.logoutfrom", _logout2t, new Object[]{_logout3}));
     out.println("<P>");
     out.println("<HR>");

     out.println("</BODY></HTML>");
  }
  

  @Override
  public String getServletInfo() {
    return "User Admin Servlet";
  }

  /**
   * With no locale given, the heading is rendered for an en-us locale.
   */
  @Override
  public void pageHeading(HttpServletRequest req, PrintWriter out,
                          String title, String section){
    Locale locale = new Locale("en", "us");
    pageHeading(req, out, title, section, locale);
  }

  /**
   * printTitle leaves the header table row open after the left-hand heading cell. This method adds
   * the right-aligned logo cell and then closes the row and the table.
   */
  public void pageHeading(HttpServletRequest req, PrintWriter out,
    String title, String section, Locale locale){
    printTitle(req, out, title, section, locale);
    out.println("<TD ALIGN=RIGHT>");
    out.println("<IMG SRC=\""+req.getContextPath()+"/Resources/__admin/mmlogo.gif\" WIDTH=71 HEIGHT=29>");
    out.println("</TD>");
    out.println("</TR></TABLE>");
    out.println("<HR>");
   }
   
   @Override
   protected void pageHeadingFail(HttpServletRequest req, PrintWriter out, String title, String section) {
      Locale locale = new Locale("en", "us");
      pageHeadingFail(req, out,title, section, locale);
   }
   
   /**
    * This is the same header as pageHeading without the logo cell. It still has to close the row
    * and table that printTitle left open.
    */
   protected void pageHeadingFail(HttpServletRequest req, PrintWriter out, String title, String section,  Locale locale){
     printTitle(req, out, title, section, locale);
     out.println("</TR></TABLE>");
     out.println("<HR>");
   }

  protected void printTitle(HttpServletRequest req, PrintWriter out,
    String title, String section){
    Locale locale = new Locale("en", "us");
    printTitle(req, out, title, section, locale);
  }

  /**
   * Writes the html element with lang and dir taken from the locale, the head with title and admin
   * stylesheet, and the opening body. It then starts a full-width table whose first row holds the
   * left-aligned heading cell.
   */
  protected void printTitle(HttpServletRequest req, PrintWriter out,
    String title, String section, Locale locale){
    NCWTranslator translator = _tranFactory.getTranslator(locale, "adminmenu");
    out.println("<HTML lang=\""+Utility.getLang(locale)+"\" dir=\""+Utility.getPageOrientation(locale)+"\"><HEAD>");
    if(section != null)
      out.print(" - "+section);
    out.println("<TITLE>"+title+"</TITLE>");
    out.println("<link rel=stylesheet TYPE=\"text/css\" href=\""+req.getContextPath()+"/Admin/stylesheets/admin/style.css\" title=\"Default\">");
    out.println("</HEAD>");
    out.println("<body>");
    out.println("<TABLE WIDTH=100%>");
    out.println("<TR><TD ALIGN=LEFT>");
    out.print("<H2>");
    out.print(translator.str("heading.netcoolwebtopserveradmin", "Netcool<SUP>&reg;</SUP>/Webtop  Server Administration"));
    // When a section is given, it is appended to the H2 heading after " - ".
    if(section != null)
      out.print(" - "+section);
    out.println("</H2>");
    out.println("</TD>");    
  }

}
