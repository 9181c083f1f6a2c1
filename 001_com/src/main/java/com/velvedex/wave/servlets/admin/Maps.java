/*
 * Serves the administrator page for listing, creating, modifying, deleting and previewing maps,
 * with every action arriving as a POST whose Op parameter picks the handler in doPost. A GET, a
 * Cancel or a Back shows the main page built by processMainPage. New, Modify and Delete first
 * render a form through makeMapForm, and that form posts back an Op value that routes to
 * doCreateMap, doModifyMap or doDeleteMap; these change the map store through MapBox and then
 * render the next page. doPost rebuilds the static colors array and DEFAULT_MAP_BACKDROPCOLOR from
 * the request locale before dispatching, and makeMapForm and doModifyMap read them afterwards. The
 * JavaScript that printPreviewScript writes into the page head decides whether the embedded editor
 * or the HTML forms are used, and it opens previews.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.abstractmap.VisualColor;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.applets.utils.AppletConstants;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.MapDataException;
import com.velvedex.wave.map.MapExistsException;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves the admin maps page.
 * This page allows existing maps to be modified and new ones created.
 */
public class Maps extends NCOAdminServlet {

    /**
     * Singleton handles obtained once per servlet instance: aclmanager supplies the group names
     * for the forms' ACL lists, and mapbox is the store that every read and change of a map goes
     * through.
     */
    ACLManager aclmanager = ACLManager.getInstance();
    MapBox mapbox = MapBox.getInstance();

    /**
     * Settings written into the editor markup by printPreviewScript. Each can be overridden by the
     * named system property. They are read once, when the class is loaded, so later changes to the
     * properties are not seen.
     */
    protected static String _classid = System.getProperty("plugin.classid", "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93");
    protected static String _iedownload = System.getProperty("plugin.iedownload", "http://java.sun.com/products/plugin/autodl/jinstall-1_4-windows-i586.cab#Version=1,4,0,0");
    protected static String _type = System.getProperty("plugin.type","application/x-java-applet;version=1.4.2");
    protected static String _pluginpage = System.getProperty("plugin.page", "http://java.sun.com/products/plugin/index.jsp");

    /**
     * Operation codes passed to makeMapForm to choose which of its three forms it writes.
     */
    static final int OP_CREATE = 1;
    static final int OP_MOD    = 2;
    static final int OP_DEL    = 3;

    /**
     * Width handed through insertMapEditorApplet to the page's insertEditorApplet call, which puts
     * it into the object or embed markup.
     */
    static final int editorAppletWidth = 235;

    /**
     * Translators come from this factory per request, keyed by the request locale and a bundle
     * name ("maps" or "colors"). The English strings below are the fallbacks passed with each key.
     */
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    private final String _errorCreate = "Error while creating Map";
    private final String _errorModify = "Error while modifying Map";
    private final String _errorDelete = "Error while deleting Map";
    private final String _errorModifyMessage = "No map was selected. Select a map before clicking Modify.";
    private final String _errorDeleteMessage = "No map was selected. Select a Map before clicking Delete.";
    private final String _problemValues = "There was a problem reading the form values submitted.";

    private final String pageTitle = "Configure Maps";
    private final String htmlPageTitle = "Configure Maps";

    /**
     * In this group the English constants double as Op values. The page posts the untranslated
     * text and shows the translated text only as the visible label, so the comparisons in doPost
     * do not depend on the locale.
     */
    private final String errorReturnValue = "Back";
    private final String cancelValue = "Cancel";
    private final String createValue = "New";
    private final String modifyValue = "Modify";
    private final String deleteValue = "Delete";
    private final String previewValue = "Preview";

    private final String createMapLabel = "Submit";
    private final String modifyMapLabel = "Save";
    private final String deleteMapConfirmLabel = "Yes";
    private final String deleteMapNoLabel = "No";

    /**
     * Op values that the form buttons post back to reach doCreateMap, doModifyMap and doDeleteMap.
     * The constants just above are only labels and are never compared.
     */
    private final String createMapValue = "Create This Map";
    private final String modifyMapValue = "Modify This Map";
    private final String deleteMapValue = "Delete This Map";

    /**
     * Opening tag of the form named Maps, posting to this servlet. The generated JavaScript
     * addresses the form by that name, and init registers the same string with the base class.
     */
    private static String pageAction = "<form name=\"Maps\" action=\"./Maps\" method=\"post\">";
    /**
     * Shared by all requests. doPost replaces both on every call with the translations for that
     * request's locale, so they hold the values of the latest POST. makeMapForm and doModifyMap
     * read them, and both are reached only from doPost, after the assignment.
     */
    private static String [] colors;
    private static String DEFAULT_MAP_BACKDROPCOLOR;

    /**
     * Called by the servlet container to indicate to a servlet that the servlet is being placed into service.
     * Registers this servlet as handling the specified page and then processes normally
     * @param   ServletConfig  config     The servlet config for this HttpServlet
     * @throws  ServletException          If the servlet has a problem. See HttpServlet
     * @see     javax.servlet.GenericServlet#init()
     * @see     javax.servlet.Servlet#init(ServletConfig)
     */
    public void init(ServletConfig config )
    throws ServletException {
        // super.init must run first, because GenericServlet stores the config there, and
        // getServletConfig and the calls built on it depend on that.
        super.init( config );
        super.registerAction( pageAction );
    }

    /**
     * <p>Returns information about the servlet.</p>
     * return String containing servlet information
     */
    public String getServletInfo() { return "Maps Admin Servlet"; }

    /** Post method */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        // Two translators for the request locale: "maps" for page text and "colors" for colour
        // names. The colour translator is also assigned to the static VisualColor.translator, a
        // field shared with that class.
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        NCWTranslator colorTranslator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "colors");
        // The default backdrop colour is the localized name for white, falling back to "white"
        // when the bundle has no entry for the key.
        DEFAULT_MAP_BACKDROPCOLOR   = colorTranslator.str("white","white");
        VisualColor.translator = colorTranslator;
        // Twelve localized colour names, in this fixed order, become the options of the create
        // form's colour list.
        colors = new String [] {colorTranslator.str("white","white"),
                                                           colorTranslator.str("red","red"),
                                                           colorTranslator.str("blue","blue"),
                                                           colorTranslator.str("black","black"),
                                                           colorTranslator.str("pink","pink"),
                                                           colorTranslator.str("orange","orange"),
                                                           colorTranslator.str("yellow","yellow"),
                                                           colorTranslator.str("green","green"),
                                                           colorTranslator.str("magenta","magenta"),
                                                           colorTranslator.str("cyan","cyan"),
                                                           colorTranslator.str("lightGray","lightGray"),
                                                           colorTranslator.str("darkGray","darkGray")};
        // The cancel branch below compares against this same translated Back text, so the value
        // registered here and the value dispatched on must use the same key and fallback.
        super.registerErrorValue( translator.str("errormessage.returntomapbrowser",errorReturnValue));

        String value;
        // The encoding must be set before the first getParameter call. Otherwise the container
        // default decodes the parameters and non-ASCII input is garbled.
        req.setCharacterEncoding("UTF-8");
        setNoCache( res );
        // Each guard returns without further output from this method when it fails, so only a
        // request with a valid session from an admin user reaches the dispatch.
        if( !validateSession( req, res ) ) return;
        req.getServletPath();
        String username = getUserName( req, res );
        if( username == null ) return;
        if( !isUserAdmin( req, res ) ) return;
        // Op holds the action, set by the generated forms and button scripts before submitting.
        // Example: with no editor running, the main page's Modify button calls loadHTML, which
        // posts Op=Modify and reaches processModifyMap.
        value = req.getParameter("Op");

        // A POST without any Op, for example one not made from these forms, is reported as a
        // problem reading the form values.
        if( value == null ) {
            errorMessage( req, res, "with form submission", translator.str("errormessage.problemreadingformvals",_problemValues) );
        } else if( value.equals( createValue ) ) {
            processCreateMap( req, res );
        } else if( value.equals( createMapValue ) ) {
            doCreateMap( req, res );
        } else if( value.equals( modifyValue ) ) {
            processModifyMap( req, res );
        } else if( value.equals( modifyMapValue ) ) {
            doModifyMap( req, res );
        } else if( value.equals( deleteValue ) ) {
            processDeleteMap( req, res );
        } else if( value.equals( deleteMapValue ) ) {
            doDeleteMap( req, res );
        } else if( value.equals( returnValue ) ) {
            gotoAdminMenuURL( req, res );
        } else if( value.equals( cancelValue ) ||
                   value.equals( translator.str("errormessage.returntomapbrowser",errorReturnValue) ) ) {
            processMainPage( req, res );
        } else {
            // Problem
            errorMessage( req, res, translator.str("errormessage.fromMapForm","from Map Form"), translator.str("errormessage.gobackresubmit","Please go back and resubmit") );
        }
    }

    /** Get method */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
    IOException {
        // Unlike doPost, this path does not refresh the translators, colors or
        // DEFAULT_MAP_BACKDROPCOLOR. The main page it renders reads none of them.
        req.setCharacterEncoding("UTF-8");
        setNoCache( res );
        if( !validateSession( req, res ) ) return;
        String username = getUserName( req, res );
        if( username == null ) return;
        if( !isUserAdmin( req, res ) ) return;
        processMainPage( req, res );
    }

    /**
     * Prints the standard page header including the preview script
     * @param req The HttpServletRequest
     * @param out The PrintWriter in which to write the information to
     * @param title The page title, maybe null
     * @param section The Section within the title.
     */
    public void pageHeading(HttpServletRequest req, PrintWriter out, String title, String section, String script,NCWTranslator translator ) {
        // Writes the full document head. The language and text direction come from the request
        // locale through Utility. The preview script is written inside the head, so its functions
        // exist before the body calls insertEditorApplet.
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        Locale locale = I18NLocale.getLocale(req);
        out.println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" +
            Utility.getPageOrientation(locale) + "\"><head>");
        out.print("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        printPreviewScript(req, out,translator);

        out.println("<title>");
        // Title text: with both parts given it reads "title - section", with one part it is that
        // part alone, and with neither the title is empty. The main page passes only a title.
        if (title != null) {
            out.print(title);
            if (section != null) out.print(" - ");
        }
        if (section != null) out.print(section);
        out.println("</title>");
        out.println("<link rel=stylesheet TYPE=\"text/css\" href=\"" + NCW_STYLESHEET + "\" title=\"Default\">");
        out.println("</head>");
        out.println("<body>");
    }

    /**
     * Display the main page.
     */
    private void processMainPage(HttpServletRequest req,
                                 HttpServletResponse res)
        throws ServletException, IOException {
        // A fresh translator is looked up here because this method is also entered from doGet,
        // doModifyMap and doDeleteMap, and none of them pass theirs in.
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        res.setContentType("text/html; charset=utf-8");
        /* Use registerErrorValue so that next call to errorMessage will
           default to returning to this page. */
        super.registerErrorValue( translator.str("errormessage.returntomapbrowser",errorReturnValue));
        PrintWriter out = res.getWriter();
        pageHeading(req, out, translator.str("errormessage.mapeditor",pageTitle), null, null,translator);
        out.println( pageAction );
        out.println("<table border=\"0\" cellpadding=\"1\" cellspacing=\"4\" class=\"\">");
        out.println("<tr><td>");
        out.println("<label for=\"maplist\">");
        out.println(translator.str("map.availablemaps.label","Available maps:"));
        out.println("</label>");
        out.println("</td></tr>");
        out.println("<tr><td valign=\"top\" class=\"\">");

        // The list is named MAPS, which is the parameter every handler reads. Its id maplist is
        // what reloadBrowser in the script looks up.
        out.println("<select name=\"MAPS\" size=\"" + getFormSelectSize() + "\"" + "id='maplist' width=\"" + getFormSelectWidth() + "\" style=\"width:" + getFormSelectWidth() + ";\">");
            // Names are sorted for the request locale. A name is listed only if its parsed page
            // exists and is not dynamic. A name MapBox lists but cannot resolve is logged and left
            // out instead of failing the page. The options carry no value attribute, so the text
            // is what MAPS submits.
            String [] maps = Utility.sortStringArray(mapbox.getMaps(),I18NLocale.getLocale(req));
            for (int n = 0; n < maps.length; n++) {
                try {
                    ParsedMapPage pmp=mapbox.getParsedMapPage(maps[n]);
                    if ((pmp!=null) && (!pmp.getDynamic())){
                        I18NLocale.getLocale(req);
                        out.println("<option>" + maps[n]);
                    }
                } catch (NoSuchMapException nsme) {
                    LogFile.println("-------> DEBUG: Maps.java no map called:" + maps[n]);
                }
            }
        out.println("</select>");
        out.println("</td></tr>");
        out.println("<tr><td align=\"center\" valign=\"middle\" class=\"\">");
        //check if applet is enabled
        String cookie = req.getHeader("Cookie");
        // The Cookie header is passed to the client-side insertEditorApplet, which writes it into
        // the embed markup. When the editor is switched off by its system property,
        // insertMapEditorApplet writes nothing.
        insertMapEditorApplet(out, cookie, editorAppletWidth);
        out.println("</td></tr>");
        out.println("</table>");
        out.println("<div class=\"isc-section-header\"></div><br>");
        out.println("<table border=\"0\" cellpadding=\"1\" cellspacing=\"4\" class=\"\">");
        out.println("<tr><td class=\"\">");
        // Empty Op field that the button scripts fill in before they submit the form.
        out.println("<input type=\"hidden\" value=\"\" name=\"Op\" >");
        // These are script buttons, not submit buttons. newMap and modifyMap try the embedded
        // editor first and fall back to posting Op. deleteMap posts the untranslated Delete
        // constant after checking that a map is selected. preview opens a window without posting.
        out.println("<input type=\"button\" class=\"\" value=\""+translator.str("errormessage.createmap",createValue)+"\" name=\"b\" onclick=\"newMap();\" >");

        out.println("<input type=\"button\" class=\"\" value=\""+translator.str("errormessage.modifymap",modifyValue)+"\" name=\"b\" onclick=\"modifyMap();\">");
        out.println("<input type=\"button\" class=\"\" value=\""+translator.str("errormessage.deletemap",deleteValue)+ "\" name=\"b\" onclick=\"deleteMap('"+deleteValue+"');\">");
        out.println("<input type=\"button\" class=\"\" value=\""+translator.str("errormessage.previewmap",previewValue)+"\" name=\"b\" onclick=\"preview()\">");
        // Two help targets are passed so that the script's showHelp can open the editor topic when
        // the editor has reported itself running, and the HTML form topic otherwise.
        if( helpButtonRequired() ) {
             String javaEditorHelp = req.getContextPath() + "/help/CHDCJIGE.html#xF1139404151096";
             String htmlEditorHelp = req.getContextPath() + "/help/CHDFBJHD.html#CHDFBJHD";
              writeMainPageHelpButton(out, javaEditorHelp, htmlEditorHelp, null, "",translator);
        }
        if( returnButtonRequired() )
            writeReturnButton( out );
        else
            out.println( "&nbsp;" );
        out.println("</td></tr>");
        out.println("</table>");
        // Closing the writer ends the response, which is why each caller invokes this method as
        // its last step.
        out.println("</form></body></html>");
        out.close();
    }

    /**
    *  Writes a help button on a screen.
    *  @param out     the printWriter for the  web page
    *  @param javaEditorHelpUrl - the help topic shown when the java editor is available
    *  @param htmlEditorHelpUrl - the help topic shown when only the html editor is available
    *  @param className - the css style class for the button
    *  @param width - the desired width (e.g. width=35) for the button,
    *  as normal html in the browser is sized depending on the button text
    *  @param translator - the translator for the button label
    *  return - <code>true</code> if the button was added <code>false</code> otherwise
    */
    private boolean writeMainPageHelpButton(PrintWriter out, String javaEditorHelpUrl, String htmlEditorHelpUrl, String className, String width,NCWTranslator translator) {
        // Writes a showHelp function next to the button. It reads editorAvailable from the head
        // script when clicked, so the topic follows whether the editor has called appletEnabled by
        // then.
        if( helpButtonRequired() ) {
             out.println("<script language=\"JavaScript\">\n" +
                         "function showHelp(javaEditorHelpTopic, htmlEditorHelpTopic)\n"  +
                         "{\n"+
                         "if (editorAvailable)\n"+
                         "{"+
                         "topic = javaEditorHelpTopic;\n"+
                         "}\n"+
                         "else\n"+
                         "{"+
                         "topic = htmlEditorHelpTopic;\n"+
                         "}\n\n"+
                         "window.open(topic,\"help\");\n"+
                         "}</script>");
             // With a class name the button gets no name attribute. With null or empty, as
             // processMainPage passes, the branch below writes a button named Help. width is
             // inserted as raw attribute text, so callers pass either "" or something like
             // width=35.
             if( className != null && className.length() != 0 ) {
                 out.print( "<INPUT TYPE=button value=\"" );
                 out.print( (translator.str("printbutton.help","Help")));
                 out.print("\" " + width  + " onClick=\"showHelp('" + javaEditorHelpUrl + "','" + htmlEditorHelpUrl + "')\"" + className + "=\"" + className + "\">");
             } else {
                 out.print( "<INPUT TYPE=button class=\"\"  value=\"" + translator.str("printbutton.help","Help") +  "\" name=\"Help\" " + width  + " onClick=\"showHelp('" + javaEditorHelpUrl + "','" + htmlEditorHelpUrl + "')\">");
             }
             // Returns whether anything was written. processMainPage ignores the result because it
             // has already checked helpButtonRequired.
             return true;
        } else {
             return false;
        }

    }
    /**
     * Create a new Map.
     */
    private void processCreateMap(HttpServletRequest req,
                                  HttpServletResponse res)
        throws ServletException, IOException {
        // Shows an empty creation form. Its submit button posts Op=createMapValue to reach
        // doCreateMap, and its cancel button posts cancelValue to return to the main page. The
        // labels are translated; the posted values are not.
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        res.setContentType("text/html; charset=utf-8");
        PrintWriter out = res.getWriter();
        pageHeading(req, out, null, translator.str("errormessage.htmlmapeditor",htmlPageTitle));
        out.println( pageAction );
        makeMapForm(req, OP_CREATE, out, null, createMapValue, translator.str("errormessage.createthismap",createMapLabel),
                    cancelValue , translator.str("errormessage.cancel",cancelValue));
        out.close();
    }

    /**
     * Process form information about new Map.
     */
    private void doCreateMap( HttpServletRequest req, HttpServletResponse res )
        throws ServletException, IOException {
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        String newname = req.getParameter("MAPS");
        String aclname = req.getParameter("ACL");
        String bgImage = req.getParameter("BACKDROPIMAGE");
        String bgColor = req.getParameter("BACKDROPCOLOR");
        String height = req.getParameter("HEIGHT");
        String width = req.getParameter("WIDTH");
        int w;
        int h;
        // Both sizes are parsed before any name check, so a non-numeric size is reported as a form
        // reading problem even when the name is also invalid. Example: WIDTH "abc" throws
        // NumberFormatException and the error page is returned.
        try {
            w = Integer.parseInt(width);
            h = Integer.parseInt(height);
        } catch (NumberFormatException nfe) {
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.problemreadingformvals",_problemValues) );
            return;
        }
        // A null MAPS means the field was absent from the submission. An empty name is present and
        // fails the length check below.
        if( newname != null ) {
          // The checks run in this order and stop at the first failure: space, comma, double
          // quote, length under 2, Utility.validateNameString, then the group. Example: "Road map"
          // has a space at index 4 and is rejected; "x" passes the first three checks and fails
          // the length rule.
          int v = newname.indexOf( " " );
          if( v > 0 ) {
            // Problem, name contains a space
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.Mapnamecannotcontainspace","A Map name cannot contain a space.") );
            return;
          }
          int c = newname.indexOf( "," );
          if( c > -1 ) {
            // Problem, name contains a comma
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.Mapnamecannotcontaincomma","A Map name cannot contain a comma (,).") );
            return;
          }
          int dq = newname.indexOf( "\"" );
          if( dq > -1 ) {
            // Problem, name contains a double quote
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.Mapnamecannotcontainquotes","A Map name cannot contain quotes (\").") );
            return;
          }
          if( newname.length() < 2 ) {
            // Problem, name contains less than 2 character
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.Mapnamemustbemorethan1char","A Map name must be more than 1 character long.") );
            return;
          }
          boolean valid=Utility.validateNameString(newname);
          if(!valid){
            // Problem, name contains illegal characters
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate),translator.str("errormessage.illegalname","A Map name can only contain alpha-numeric, '_' and '.' characters."));
            return;
          }
          // The group is checked only after the name has passed. The create form preselects "*" in
          // its ACL list.
          if(aclname==null){
            // Problem, no group selected
            errorMessage(req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.selectACLformap.","You need to select an group for this map."));
            return;
          }

            try{
                // Width is passed before height here, while the modifyMap call in doModifyMap
                // passes height first.
                mapbox.createMap(newname, bgImage, bgColor, w, h, aclname);
            } catch (MapExistsException e) {
                // The rejected name is passed as the format argument of the translated message,
                // with the exception text as its fallback.
                Object[] namearg = { newname };
                errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.format("errormessage.nameexists",e.getMessage(),namearg) );
                return;
            } catch (IOException e) {
                errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), e.getMessage() );
                return;
            }catch (MapDataException md){
                // we dont care about this in here!
            }
            // After a successful create, the modify form for the same map is shown, because MAPS
            // still holds the new name; the map data is entered there. A MapDataException from
            // createMap also continues to this call.
            processModifyMap(req, res);
        } else {
            // Problem, no Map name.
            errorMessage( req, res, translator.str("errormessage.creatingmaps",_errorCreate), translator.str("errormessage.problemreadingformvals",_problemValues) );
        }
    }

    /**
     * Modify an Map.
     */
    private void processModifyMap( HttpServletRequest req,
                                   HttpServletResponse res )
        throws ServletException, IOException {
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        String name = req.getParameter("MAPS");
        // A list with nothing selected submits no MAPS value at all, so a missing selection
        // arrives here as null.
        if( name == null ) {
            errorMessage( req, res, translator.str("errormessage.modifyingmaps",_errorModify), translator.str("errormessage.noMapformodification",_errorModifyMessage) );
            return;
        }

        res.setContentType("text/html; charset=utf-8");
        PrintWriter out = res.getWriter();
        pageHeading(req, out, null, translator.str("errormessage.htmlmapeditor",htmlPageTitle));
        out.println( pageAction );
        // OP_MOD reads the stored map and fills in the form. Its Save button posts modifyMapValue
        // to reach doModifyMap.
        makeMapForm(req, OP_MOD, out, name, modifyMapValue, translator.str("errormessage.modifythismap",modifyMapLabel), cancelValue, translator.str("errormessage.cancel",cancelValue));
        out.close();
    }

    /**
     * Process form information about modified Map.
     */
    private void doModifyMap(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        // MAPS comes from the modify form's hidden field, so the map is saved under the name it
        // was opened with; the form offers no way to rename it.
        String mapname = req.getParameter("MAPS");
        req.getSession();
        Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator  = _tranFactory.getTranslator(locale, "maps");
        if (mapname == null){
            errorMessage( req, res, translator.str("errormessage.modifyingmaps",_errorModify), translator.str("errormessage.noMapformodification",_errorModifyMessage) );
            return;
        }

        req.getParameter("ORGNAME");
        String aclname = req.getParameter("ACL");
        String backdropimage = req.getParameter("BACKDROPIMAGE");
        String backdropcolor = req.getParameter("BACKDROPCOLOR");
        String str_height = req.getParameter("HEIGHT");
        String str_width = req.getParameter("WIDTH");
        int height;
        int width;
        try {
            // Height is parsed before width. If either fails, the form reading error is shown and
            // nothing is saved.
            height = Integer.parseInt(str_height);
            width = Integer.parseInt(str_width);
        } catch (NumberFormatException nfe) {
            errorMessage( req, res, translator.str("errormessage.modifyingmaps",_errorModify), translator.str("errormessage.problemreadingformvals",_problemValues) );
            return;
        }
        // MAPDATA is the contents of the modify form's text area and is passed unchanged to
        // modifyMap.
        String mapdata = req.getParameter("MAPDATA");

        try {
            // A missing or empty colour becomes the localized white set by doPost.
            if(backdropcolor==null || backdropcolor.equals("")) {
                backdropcolor = DEFAULT_MAP_BACKDROPCOLOR;
            } else {
                // The colour parsed from a string that names no colour is the reference for an
                // unrecognized value. A submitted value that parses to the same colour is kept
                // only if it is literally that string; otherwise the localized default is stored.
                // Any other value is stored as its canonical colorString. Example: if "blurple"
                // parses to the reference, its text differs, so the default is stored.
                String defaultVisualColorStr = VisualColor.parseColorString("thisisjustrubbishtogetdefaultcolor").colorString();
                String backdropVisualColorStr = VisualColor.parseColorString(backdropcolor).colorString();
                if(backdropVisualColorStr.equals(defaultVisualColorStr)) {
                    if(!backdropcolor.equals(defaultVisualColorStr)){
                        backdropcolor = DEFAULT_MAP_BACKDROPCOLOR;
                    }else{
                        backdropcolor = VisualColor.parseColorString(backdropcolor).colorString();
                    }
                } else {
                    backdropcolor = VisualColor.parseColorString(backdropcolor).colorString();
                }
            }
            // modifyMap also receives the request locale. If it throws MapDataException, the
            // exception's message is shown on the error page and the main page is not rendered.
            mapbox.modifyMap(mapname, aclname, backdropimage, backdropcolor,
                               height, width, mapdata, locale);
        } catch (MapDataException e) {
            errorMessage( req, res, translator.str("errormessage.modifyingmaps",_errorModify), e.getMessage() );
            return;
        }
        // On success the main page is rendered. processMainPage closes the writer, so nothing may
        // follow this call.
        processMainPage( req, res );
    }

    /**
     * Delete a Map
     */
    private void processDeleteMap(HttpServletRequest req,
                                  HttpServletResponse res) throws ServletException, IOException {
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        // Shows a confirmation page instead of deleting anything. Yes posts deleteMapValue to
        // reach doDeleteMap; No posts cancelValue to return to the main page.
        String name = req.getParameter("MAPS");
        if( name == null ) {
            errorMessage( req, res, translator.str("errormessage.deletingmaps",_errorDelete), translator.str("errormessage.notselectedMapfordeletion",_errorDeleteMessage) );
            return;
        }
        res.setContentType("text/html; charset=utf-8");
        PrintWriter out = res.getWriter();
        writeMessageHeader(req, out, translator.str("maps.title","Map Editor"), null);
        out.println( pageAction );
        makeMapForm(req, OP_DEL, out, name, deleteMapValue, translator.str("maps.button.yes",deleteMapConfirmLabel), cancelValue, translator.str("maps.button.no",deleteMapNoLabel) );
        out.close();
    }

    /**
     * Process form information about  deleted Map.
     */
    private void doDeleteMap(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");
        // The name comes from the confirmation page's hidden MAPS field. It is written there
        // HTML-escaped, and the browser decodes it again when submitting.
        String name = req.getParameter("MAPS");
        if (name != null) {
            try {
                // The main page is rendered only after deleteMap returns, so its list no longer
                // holds the map. An IOException shows the resource-file message with the exception
                // detail appended.
                mapbox.deleteMap(name);
                processMainPage( req, res );
            } catch (IOException ioe) {
                errorMessage( req, res, translator.str("errormessage.deletingmaps",_errorDelete), translator.str("errormessage.problemaccesssingresourcefiles","A problem has occurred accesssing the resource files ")+ioe.getMessage() );
            } catch(MapDataException md){
                // we dont care about this in here!
            }

        } else {
            errorMessage( req, res, translator.str("errormessage.deletingmaps",_errorDelete), translator.str("errormessage.notselectedMapfordeletion",_errorDeleteMessage) );
        }
    }

    /**
    * Generates a form for Map information.
    */
    private void makeMapForm(HttpServletRequest req,
                             int operation,
                             PrintWriter out,
                             String mapname,
                             String basebutton,
                             String basebuttonlabel,
                             String cancelbutton,
                             String cancelbuttonlabel)
    throws IOException, ServletException {
          NCWTranslator translator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "maps");

        // Each branch ends with buttons that write their Op value into this hidden field and then
        // submit the page's first form.
        out.println("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");
        if (operation == OP_CREATE) {
            out.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=4>");
            out.println("<TR><TD class=\"\"><label for=\"printlabel_mapname\" >"+translator.str("printlabel.mapname","Map name:")+"</label></TD>");
            out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"MAPS\" id=\"printlabel_mapname\" VALUE=\"\">");
            out.println("</TD></TR>");
            out.println("<TR><TD valign=top class=\"\"><label for=\"printlabel_aclname\" >"+translator.str("printlabel.aclname","Group name:")+"</label></TD>");
            // ACL list: "*" is listed first and preselected, ahead of the groups from ACLManager.
            out.println("<TD class=\"\"><SELECT SIZE=5 NAME=\"ACL\" id=\"printlabel_aclname\" width=\"200\" style=\"width:200;\" >");
            out.println("<OPTION VALUE=\"*\" selected>*");
            String [] acls = aclmanager.getAcls();
            for (int n = 0; n < acls.length; n++)
                out.println("<OPTION VALUE=\""+acls[n]+"\">"+acls[n]);
            out.println("</SELECT>");
            out.println("</TD></TR>");
            out.println("<TR><TD class=\"\"><label for=\"maps_background_color\" >"+translator.str("maps.background.color","Background color:")+"</label></TD>");
            out.println("<TD class=\"\"><SELECT NAME=\"BACKDROPCOLOR\" id=\"maps_background_color\" VALUE=\"\" width=\"200\" style=\"width:200;\" >");
            // Each option takes its value from colors, already translated in doPost. Its text
            // comes from a second lookup that uses that translated name as the key and falls back
            // to it unchanged.
            for (int n = 0; n < colors.length; n++) {
                 NCWTranslator colorTranslator  = _tranFactory.getTranslator(I18NLocale.getLocale(req), "colors");
                 out.println("<OPTION VALUE=\""+colors[n]+"\">"+colorTranslator.str(colors[n], colors[n]));
            }
            out.println("</SELECT></TD></TR>");
            out.println("<TR><TD class=\"\"><label for=\"maps_background_image\" >"+translator.str("maps.background.image","Background image:")+"</label></TD>");
            out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"BACKDROPIMAGE\" id=\"maps_background_image\" VALUE=\"\">");
            out.println("</TD></TR>");
            out.println("<TR><TD class=\"\"><label for=\"printlabel_height\" >"+translator.str("printlabel.height","Height:")+"</label></TD>");
            // Height and width start at 256 each; doCreateMap parses them as integers.
            out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"HEIGHT\" id=\"printlabel_height\" VALUE=\"256\">");
            out.println("</TD></TR>");
            out.println("<TR><TD class=\"\"><label for=\"printlabel_width\" >"+translator.str("printlabel.width","Width:")+"</label></TD>");
            out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"WIDTH\" id=\"printlabel_width\" VALUE=\"256\">");
            out.println("</TD></TR>");
            // MAPDATA is sent empty on create; the map data is entered later in the modify form.
            out.println("<INPUT TYPE=HIDDEN NAME=\"MAPDATA\" VALUE=\"\">");
            out.println("</TD></TR>");
            out.println("</table>");
            out.println("<div class=\"isc-section-header\"></div><br>");
            out.println("<table border=\"0\">");
            out.println("<TR><TD class=\"\">");
            // basebutton is the untranslated Op value (createMapValue here) and basebuttonlabel
            // the translated label, so the same dispatch in doPost serves every locale.
            out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + basebuttonlabel  +"\" onclick=\"document.forms[0].elements['Op'].value='" + basebutton + "'; submit();\"  >");
            out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + cancelbuttonlabel +"\" onclick=\"document.forms[0].elements['Op'].value='" + cancelbutton + "'; submit();\" >");
            if( helpButtonRequired() ) {
                 writeHelpButton(out, req.getContextPath() + "/help/CHDFBJHD.html#xF1239744802", null, "",translator);
            }
            out.println("</TD></TR>");
            out.println("</table>");
        } else if (operation == OP_MOD){
            try  {
                req.getSession();
                I18NLocale.getLocale( req );
                // The group list and the stored group, backdrop, height and width are read before
                // the table is written; the map data is read later, while the text area is
                // written.
                String [] acls = aclmanager.getAcls();
                String mapacl = mapbox.getMapACL(mapname);
                String mapbackimage = mapbox.getMapBackdropImage(mapname);
                String mapbackcolor = mapbox.getMapBackdropColor(mapname);
                // A map with no stored colour shows the localized white.
                if(mapbackcolor==null || mapbackcolor.equals("")){
                    mapbackcolor = DEFAULT_MAP_BACKDROPCOLOR;
                }
                int height = mapbox.getMapHeight(mapname);
                int width = mapbox.getMapWidth(mapname);
                out.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=4 CLASS=\"\">");
                out.println("<TR><TD class=\"\"><label for=\"maps_mapname\" >"+translator.str("maps.map.name","Map name:")+"</label></TD>");
                String escapedName = escapeHtml(mapname);
                // The name is shown as text and sent back in a hidden MAPS field, escaped in both
                // places.
                out.println("<TD class=\"textfield-default\"><INPUT TYPE=HIDDEN NAME=\"MAPS\" id=\"maps_mapname\" VALUE=\"" + escapedName + "\">" + escapedName );
                out.println("</TD></TR>");
                out.println("<TR><TD VALIGN=top class=\"\"><label for=\"maps_acl_name\" >"+translator.str("maps.acl.name","Group name:")+"</label></TD>");
                out.println("<TD VALIGN=TOP class=\"\"><SELECT SIZE=5 NAME=\"ACL\" id=\"maps_acl_name\" width=\"200\" style=\"width:200;\" >");
                // The option equal to the map's stored group is written SELECTED, so saving
                // without touching the list keeps the group.
                if (mapacl.equals("*"))
                    out.println("<OPTION SELECTED VALUE=\"*\">*");
                else
                    out.println("<OPTION VALUE=\"*\">*");
                for (int n = 0; n < acls.length; n++) {
                    if (mapacl.equals(acls[n]))
                        out.println( "<OPTION SELECTED VALUE=\"" + acls[n] + "\">" + acls[n]);
                    else
                        out.println("<OPTION VALUE=\"" + acls[n] + "\">" + acls[n]);
                }

                out.println("</SELECT>");
                out.println("</TD>");
                out.println("</TR><TR>");
                out.println("<TD class=\"\"><label for=\"map_backgroundimage\" >"+translator.str("map.backgroundimage","Background image:")+"</label></TD>");
                out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"BACKDROPIMAGE\" id=\"map_backgroundimage\" VALUE=\"" + escapeHtml(mapbackimage) + "\">");
                out.println("</TD></TR>");
                out.println("<TR><TD class=\"\"><label for=\"map_backgroundcolor\" >"+translator.str("map.backgroundcolor","Background color:")+"</label></TD>");
                // Here the colour is a free text field, not the list used by the create form;
                // doModifyMap normalizes whatever is typed.
                out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"BACKDROPCOLOR\" id=\"map_backgroundcolor\" VALUE=\"" + mapbackcolor + "\">");
                out.println("</TD></TR>");
                out.println("<TR><TD class=\"\"><label for=\"map_mapheight\" >"+translator.str("map.mapheight","Height:")+"</label></TD>");
                out.println("<TD><INPUT TYPE=text class=\"textfield-default\"  NAME=\"HEIGHT\" id=\"map_mapheight\" VALUE=\"" + height + "\">");
                out.println("</TD></TR>");
                out.println("<TR><TD class=\"\"><label for=\"map_mapwidth\" >"+translator.str("map.mapwidth","Width:")+"</label></TD>");
                out.println("<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\"  NAME=\"WIDTH\" id=\"map_mapwidth\" VALUE=\"" + width + "\">");
                out.println("</TD></TR>");
                // The text area named MAPDATA is what doModifyMap passes to modifyMap. It is
                // filled with the stored map data.
                out.println("<TR><TD COLSPAN=4 class=\"\"><TEXTAREA COLS=80 ROWS=10 NAME=MAPDATA title=\""+translator.str("errormessage.htmlmapeditor",htmlPageTitle)+"\" WRAP=\"OFF\">");
                out.println(mapbox.getMapData(mapname));
                out.println("</TEXTAREA>");
                out.println("</TD></TR></TABLE>");
                out.println("<div class=\"isc-section-header\"></div><br>");
                out.println("<TABLE border=\"0\">");
                out.println("<TR><TD class=\"\">");
                out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + basebuttonlabel   + "\" onclick=\"document.forms[0].elements['Op'].value='" + basebutton + "'; submit();\" >");
                out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + cancelbuttonlabel + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelbutton + "'; submit();\" >");
                if( helpButtonRequired() ) {
                       writeHelpButton( out, req.getContextPath() + "/help/CHDFBJHD.html#xF1223541202", null, "" , translator);
                   }
                   out.println("</TD></TR>");
                   out.println("</TABLE>");
            } catch (Exception e){
                // errors while reading the map are ignored and the page is left unfinished
                return;
            }
        } else if (operation == OP_DEL) {
            // The confirmation text is formatted with the escaped name as its argument, and the
            // fallback text embeds the same escaped name.
            String heading = translator.str("maps.delete.confirmmessage.heading","Delete Map");
            String safeName = escapeHtml(mapname);
            String[] args = { safeName };
            String message = translator.format("maps.delete.confirmmessage.text","Are you sure you want to delete map" + safeName + ".",args);
            showMessage(req, out, NCOHandlerServlet.MessageType.CONFIRM, heading, message);
            out.println("<center>");
            out.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=4 CLASS=\"\" >");
            // The hidden MAPS field carries the name to doDeleteMap when Yes is pressed.
            out.println("<INPUT TYPE=HIDDEN NAME=\"MAPS\" id=\"maps_mapname\" VALUE=\"" + safeName + "\">");
            out.println("<TR><TD class=\"\">");
            out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + basebuttonlabel   + "\" onclick=\"document.forms[0].elements['Op'].value='" + basebutton + "'; submit();\" >");
            out.print(  "<INPUT TYPE=button class=\"\"  VALUE=\"" + cancelbuttonlabel + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelbutton + "'; submit();\" >");
            if( helpButtonRequired() ) {
                writeHelpButton(out,
                                req.getContextPath() + "/help/CHDFBJHD.html#xF1351337452",
                                null,
                                "",translator);
            }
            out.println("</td></TR></TABLE>");
            out.println("</center>");
        }
        // Closes the form that the caller opened with pageAction, and the page itself.
        out.println("</FORM></BODY></HTML>");
    }

    // Escapes the HTML special characters of a value written into the page
    private static String escapeHtml(String value) {
        // A null value is returned as null.
        if (value == null) {
            return null;
        }
        // The & character is replaced first so that the & of entities added by later replacements
        // is not escaped again. Example: "a<b" becomes "a&lt;b"; replacing & last would turn it
        // into "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Print the preview methods. This is done here as the context path and preview Text need to be set prior to printing.
     * @param req The HttpServletRequest
     * @param out The PrintWriter in which to write the information to
     */
    private void printPreviewScript(HttpServletRequest req, PrintWriter out,NCWTranslator translator){
        // Name of the parameter written into each kind of editor markup when the portal system
        // property is "true"; it defaults to NCO.
        String portalPrependParamName = AppletConstants.get(AppletConstants.PORTAL_PREFIX_PARAMETER, "NCO");
        out.println("<script language=\"JavaScript\" src=\"" +  req.getContextPath() + "/scripts/sniffer.js\">");
        out.println("</script>");
        out.println("<script language=\"JavaScript\" >");
        // Page-wide script state. useHTML is set when no editor markup suits the browser.
        // editorAvailable becomes true only through appletEnabled. selectedMapName keeps the last
        // name chosen for Modify.
        out.println("var useHTML = false;");
        out.println("var editorAvailable = false;");
        out.println("var prefix = 'IBM_'");
        out.println("var selectedMapName;");
        // Opens the selected map in a named window, so repeated previews reuse the same window.
        // The address comes from getUrl followed by the encoded map name.
        out.println("function preview()");
        out.println("{");
        out.println(" var maps= document.forms[\"Maps\"].elements[\"MAPS\"]");
        out.println(" var selectedIndex = maps.selectedIndex;");
        out.println(" if (selectedIndex != -1)");
        out.println(" {");
        out.println("  var map = maps[selectedIndex].text;");
        out.println("  var url = getUrl(); ");
        out.println("  var displayParams = \"directories=no,location=no,number=no,toolbar=no,status=yes,resizable=yes,scrollbars=yes,width=650,height=450\";");
        out.println("  newWindow  = window.open (url + encodeURI(map), \"MapPreviewWindow\", displayParams,true);");
        out.println(" }");
        out.println(" else {");
        out.println("  alert(\"" + translator.str("errormessage.selectMapPreview","No map was selected. Select a map before clicking Preview.") + "\")");
        out.println(" }");
        out.println("}");
        out.println(" function getUrl()");
        out.println(" {");
        out.println("  //var baseLoc = window.location;");
        out.println("  //var base = baseLoc.protocol + \"//\" + baseLoc.host; ");
        // Cuts the current location at "/Admin" and appends "/Map/". Example: a page at
        // /ctx/Admin/Maps gives /ctx/Map/, to which preview appends the map name.
        out.println("  var context = \"\" + document.location; ");
        out.println("  context = context.substring(0, context.indexOf(\"/Admin\")); ");
        out.println("  return context + \"/Map/\";");
        out.println(" }");

        // reloadBrowser is also reachable as a property of document. It adds a name that is not
        // yet listed, sorts the option texts with ignoreCase and selects that name. Only the texts
        // are rewritten, which is enough because the options have no separate values.
        out.println("document.reloadBrowser=reloadBrowser;");
        out.println("function reloadBrowser(mapname)");
        out.println("{");
        out.println("if(mapname==null || mapname=='')\nreturn;");
        out.println("var obj=document.getElementById('maplist');");
        out.println("len=obj.options.length;");
        out.println("var flag=false;");
        out.println("for(i=0;i<len;i++)");
        out.println("{");
        out.println("if(obj.options[i].text==mapname)");
        out.println("return;");
        out.println("else");
        out.println("flag=true;\n}");
        out.println("if(flag==true)\n{");
        out.println("obj.options.length=len+1;");
        out.println("obj.options[len].text=mapname;\n}");
        out.println("var arr=new Array()");
        out.println("var arr1=new Array()");
        out.println("for(i=0;i<obj.options.length;i++)");
        out.println("arr[i]=obj.options[i].text;");
        out.println("arr1=arr.sort(ignoreCase);");
        out.println("for(i=0;i<arr1.length;i++)");
        out.println("obj.options[i].text=arr1[i];");
        out.println("obj.selectedIndex=getMapIndex(arr1,mapname);");
        out.println(" }");
       // Comparator for Array.sort that compares lowercased texts, giving a case-insensitive
       // order.
       out.println("function ignoreCase(a, b){");
        out.println("a = a.toLowerCase();");
        out.println("if(b==null || b=='') return;");
        out.println("b = b.toLowerCase();");
        out.println("if (a.valueOf()>b.valueOf())");
        out.println("return 1;");
        out.println("if (a.valueOf() <b.valueOf())");
        out.println("return -1;");
        out.println("return 0;");
        out.println("}");
        // Returns the index of mapname, or arr.length when the name is absent.
        out.println("function getMapIndex(arr,mapname)");
        out.println("{i=0; for (;i<arr.length;i++){if(arr[i]==mapname)break;}return i;}");
        // The only place editorAvailable becomes true; newMap, modifyMap and showHelp all read it.
        out.println("function appletEnabled( running )\n{");
        out.println("editorAvailable = running;");
        out.println("\n}");
        // loadHTML and newHTML post the untranslated Modify and New values, which doPost matches
        // against modifyValue and createValue.
        out.println("function loadHTML()");
        out.println("{");
        out.println("document.forms[\"Maps\"].elements[\"Op\"].value = \"Modify\";");
        out.println("document.forms[\"Maps\"].submit();");
        out.println("return true;\n}");
        out.println("function newHTML()");
        out.println("{");
        out.println("document.forms[\"Maps\"].elements[\"Op\"].value = \"New\";");
        out.println("document.forms[\"Maps\"].submit();");
        out.println("return true;\n}");
        // Posts the Op value it is given only when a map is selected. The main page passes the
        // untranslated Delete constant, which doPost routes to the confirmation page.
        out.println("function deleteMap( opvalue )\n{");
        out.println("var mapsObj = document.forms[0].MAPS;");
        out.println("var mapName = null;");
        out.println("if(mapsObj.selectedIndex != -1) {");
        out.println("document.forms[\"Maps\"].elements[\"Op\"].value = opvalue;");
        out.println("document.forms[\"Maps\"].submit();");
        out.println("} else {");
        out.println("alert(\"" + translator.str("errormessage.notselectedMapfordeletion",_errorDeleteMessage) + "\");");
        out.println("return;");
        out.println("}");
        out.println("}");
        // Chooses the editor markup by the IsBrowser flags from sniffer.js. isNav6orNewer and
        // isNav4 get insertEmbed, and isIE4orNewer gets insertObject. Any other browser sets
        // useHTML, so the buttons use the HTML forms.
        out.println("function insertEditorApplet( cookie, width )");
        out.println("{");
        out.println("editorAvailable = false;");
        out.println(" var browser = new IsBrowser()");
        out.println("if( browser.isNav6orNewer )");
        out.println("{");
        out.println("insertEmbed( cookie, width );");
        out.println("}");
        out.println("else if( browser.isNav4 )");
        out.println("{");
        out.println("insertEmbed( cookie, width );");
        out.println("}");
        out.println("else if( browser.isIE4orNewer )");
        out.println("{");
        out.println("insertObject( width );");
        out.println("}");
        out.println("else");
        out.println("{");
        out.println("useHTML = true;");
        out.println("}");
        out.println("}");
        // Writes applet-tag markup for the editor; unlike insertObject and insertEmbed, its poll
        // parameter is false.
        out.println("function insertApplet()");
        out.println("{");
        out.println("  document.write( \"<applet name=\\\"editor\\\" height=\\\"75\\\" align=\\\"baseline\\\" code=\\\"com.ibm.tivoli.ncw.applets.MapEditor.class\\\" codebase=\\\"" + req.getContextPath() + "/classes/\\\" archive=\\\"" + req.getContextPath() + "/classes/nova.jar, " + req.getContextPath() + "/classes/maplet.jar, " + req.getContextPath() + "/classes/ael.jar, " + req.getContextPath() + "/classes/editor.jar, "+ req.getContextPath() + "/classes/icu4j-3_6.jar, "+ req.getContextPath() + "/classes/jcelementsK.jar, "+ req.getContextPath() + "/classes/version.jar\\\" mayscript=\\\"true\\\" MAYSCRIPT > \");");
        out.println("  document.write( \"<param name=\\\"poll\\\" value=\\\"false\\\">\" );");
        out.print("  document.write( \"<param name=\\\"type\\\" value=\\\"");
        out.print(_type);
        out.println("\\\">\" );");
        out.println("  document.write( \"<param name=\\\"mayscript\\\" value=\\\"true\\\">\" );");
        // The portal parameter is added, with an empty value, only when the system property reads
        // "true". The same check is repeated for the object and embed markup.
        if(System.getProperty("netcool.portal.enabled", "false").equals("true")) {
        	out.println("  document.write( \"<param name=\\\"" + portalPrependParamName +"\\\" value=\\\"\\\"> \");");
        }

        out.println("  document.write( \"</applet> \");");
        out.println("}");
        String codebasePage = new String(_iedownload);
        if( req.isSecure() && _iedownload.startsWith("http://") && _iedownload.length() > 7) {
            codebasePage = new String("https://" +_iedownload.substring(7));
        }

        // width arrives at run time from insertEditorApplet, so the script, not this servlet,
        // joins it into the markup. The height is fixed at 75.
        out.println ("function insertObject( width )");
        out.println("{");
        out.println("  document.write( \"<object classid=\\\"" +_classid + "\\\" codebase=\\\"" + codebasePage + "\\\" width=\\\"\"+width+\"\\\" height=\\\"75\\\" align=\\\"baseline\\\"> \");");
        out.println("  document.write( \"<param name=\\\"code\\\"  value=\\\"com.ibm.tivoli.ncw.applets.MapEditor\\\">\");");
        out.println("  document.write( \"<param name=\\\"java_codebase\\\" value=\\\"" + req.getContextPath() + "/classes/\\\"> \");");
        out.println("  document.write( \"<param name=\\\"archive\\\" value=\\\"" + req.getContextPath() + "/classes/editor.jar, " + req.getContextPath() + "/classes/maplet.jar, " + req.getContextPath() + "/classes/ael.jar, " + req.getContextPath() + "/classes/jcelementsK.jar, " + req.getContextPath() + "/classes/icu4j-3_6.jar, " + req.getContextPath() + "/classes/nova.jar, " + req.getContextPath() + "/classes/version.jar\\\">\");");
        out.println("  document.write( \"<param name=\\\"mayscript\\\" value=\\\"true\\\">\" );");
        out.print  ("  document.write( \"<param name=\\\"type\\\" value=\\\""); out.print(_type); out.println("\\\">\" );");
        out.println("  document.write( \"<param name=\\\"poll\\\" value=\\\"true\\\">\" );");
        if(System.getProperty("netcool.portal.enabled", "false").equals("true")) {
        	out.println("  document.write( \"<param name=\\\"" + portalPrependParamName +"\\\" value=\\\"\\\"> \");");
        }
        out.println("  document.write( \"</object> \");");
        out.println(" }");
     // The page's Cookie header is written as the embed's Set-Cookie attribute, with its quotes
     // written separately around it. The plugins page is the context path followed by _pluginpage.
     out.println("function insertEmbed( cookie, width )");
        out.println("{");
        out.println(" document.write(\"<embed type=\\\"" + _type + "\\\" width=\\\"\"+width+\"\\\" height=\\\"75\\\" align=\\\"baseline\\\" code=\\\"com.ibm.tivoli.ncw.applets.MapEditor.class\\\" codebase=\\\"" + req.getContextPath() + "/classes/\\\" archive=\\\"" + req.getContextPath() + "/classes/nova.jar, " + req.getContextPath() + "/classes/jcelementsK.jar, " + req.getContextPath() + "/classes/maplet.jar, " + req.getContextPath() + "/classes/ael.jar, "+ req.getContextPath() + "/classes/editor.jar,"+ req.getContextPath() + "/classes/icu4j-3_6.jar," + req.getContextPath() + "/classes/version.jar\\\" poll=\\\"true\\\" mayscript=\\\"true\\\" MAYSCRIPT \");");
        if(System.getProperty("netcool.portal.enabled", "false").equals("true")){
        	out.println(" document.write(\"" + portalPrependParamName + "=\\\"\\\"\");");
        }
        out.println(" document.write(\"Set-Cookie=\\\"\");");
        out.println(" document.write( cookie );");
        out.println(" document.write( \"\\\" \");");
        out.println(" document.write( \"pluginspage=\\\"" + req.getContextPath() + _pluginpage + "\\\"></embed>\");");
        out.println("}");
        out.println();
        // Returns the first applet when the object markup is in use, and the first embed
        // otherwise, matching the choice made in insertEditorApplet.
        out.println("function getJavaObject() {");
        out.println("\tvar browser = new IsBrowser();");
        out.println("\tif(browser.isIE4orNewer) {");
        out.println("\t\tobj = eval('document.applets[0]');");
        out.println("\t} else {");
        out.println("\t\tobj = eval('document.embeds[0]');");
        out.println("\t}");
        out.println("\treturn obj;");
        out.println("}");
        out.println();
        // Falls back to the HTML creation form when no editor is running or the call into it
        // throws.
        out.println("function newMap() {");
        out.println("\tvar obj;");
        out.println("");
        out.println("\ttry\t{");
        out.println("\t\tif(useHTML || !editorAvailable) {");
        out.println("\t\t\tnewHTML();");
        out.println("\t\t\treturn;");
        out.println("\t\t} else {");
        out.println("\t\t\tobj = getJavaObject();");
        out.println("\t\t\tobj.newMap();");
        out.println("\t\t}");
        out.println("\t} catch (error) {");
        out.println("\t\tnewHTML();");
        out.println("\t}");
        out.println("}");
        out.println();
        // Alerts if nothing is selected. Otherwise it hands the editor the name with the fixed
        // prefix prepended, and falls back to loadHTML when there is no editor or the call throws.
        out.println("function modifyMap()");
        out.println("{");
        out.println("\tvar mapsObj = document.forms[0].MAPS;");
        out.println("\tvar obj;");
        out.println("\tvar mapName = null;");
        out.println("\tif(mapsObj.selectedIndex != -1) {");
        out.println("\t\tmapName = mapsObj[mapsObj.selectedIndex].text");
        out.println("\t\tselectedMapName = mapName;");
        out.println("\t} else {");
        out.println("\t\talert(\"" + translator.str("errormessage.noMapformodification",_errorModifyMessage) + "\")");
        out.println("\t\treturn;");
        out.println("\t}");
        out.println("\t");
        out.println("\ttry {");
        out.println("\t\tif(useHTML || !editorAvailable) {");
        out.println("\t\t\tloadHTML();");
        out.println("\t\t\treturn;");
        out.println("\t\t} else {");
        out.println("\t\t\tobj = getJavaObject();");
        out.println("\t\t\tobj.setMap(prefix+mapName);");
        out.println("\t\t}");
        out.println("\t} catch (error) {");
        out.println("\t\tloadHTML();");
        out.println("\t}");
        out.println("\t");
        out.println("}");
            out.println("</script>");
    }

 // This function is used to insert the Map editor
      private void insertMapEditorApplet(PrintWriter out, String cookie, int width) {
        // Any value of admin.mapeditor.applet other than "true" omits the call. editorAvailable
        // then stays false and every button uses the HTML forms.
        String enabled = System.getProperty("admin.mapeditor.applet", "true");
                if ("true".equals(enabled)) {
                    out.print("<script>\ninsertEditorApplet(\"");
                    out.print(cookie);
                    out.print("\", ");
                    out.print(width);
                    out.print(");\n</script> ");
                }
    }

}
