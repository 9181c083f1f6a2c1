/*
 * Serves AEL pages over GET after session validation, taking one of three paths: with no query
 * string, the first path segment after the context and servlet path is URL-decoded and used as the
 * entity name for a parsed page. A query string that fails authoriseQuery gets an error page with
 * an optional home link, and any other query string is parsed with no entity name. Parsed output
 * comes from one static CachedAELPage shared by every instance and request. User-visible text
 * comes from a per-locale "aelview" translator, with English fallbacks.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.preferences.UserPreferences;
import com.velvedex.ncw.preferences.UserPreferencesException;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

// ---------------------------------------------------------------------------------------------
/**
 * Servlet which allows AEL documents to be viewed in a browser.
 *
 * When there is no query string the entity name is taken from the first path element
 * after the servlet path, e.g. /aelview/Severity
 *
 * Requests with a query string are passed through unless they carry a 'filter' parameter
 * and the system property 'aelview.queries.enabled' is not set to true.
 */
// ---------------------------------------------------------------------------------------------
public class AELView extends NCOServlet {
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    protected static Object _cacheFileMutex = null;
    protected static CachedAELPage _cachedAELPage = null;

    static {
        // The mutex must exist before the cache is built, because the CachedAELPage constructor
        // receives it.
        _cacheFileMutex = new Object();
        _cachedAELPage = new CachedAELPage(_cacheFileMutex);
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: doGet
    // Description: Extends HttpServlet. This method is called by the servlet container to
    //              process a GET request.
    //-----------------------------------------------------------------------------------------------------------------------
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if(!validateSession(req, res))
            return;
        Locale locale = I18NLocale.getLocale(req);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "aelview");
        setNoCache(res);
        // Set before authoriseQuery reads parameters, since a request encoding only applies to
        // parameters read after it is set.
        req.setCharacterEncoding("UTF-8");
        res.setContentType("text/html; charset=utf-8");
        res.setLocale(locale);        
        String uri = req.getRequestURI();
        String servname = req.getServletPath();
        // The writer is taken after setContentType so that the utf-8 charset applies to it.
        PrintWriter out = res.getWriter();
        String filter = null;
        String line = null;
        if(req.getQueryString() == null) {
            // Skips the context path, the servlet path and the following slash; e.g. context
            // "/app", servlet "/aelview" and URI "/app/aelview/Severity" give pathStart 13, and
            // substring(13) is "Severity". A URI shorter than pathStart yields an empty string and
            // so no tokens.
            int pathStart = (req.getContextPath() + servname).length() + 1;
            StringTokenizer st = new StringTokenizer(uri.length() >= pathStart ? uri.substring(pathStart) : "", "/");
            Vector parameters = new Vector();
            while(st.hasMoreTokens()) {
                parameters.add(st.nextToken());
            }
            // With no entity segment, only the message is written and the method returns at once.
            if(parameters.size() < 1) {
                line = "<center>" + translator.str("doget.noentityspecified", "No entity was specified in the URL.") + "</center>";
                out.println(line);
                return;
            }
            // Only the first segment is used, so "/Severity/x" still selects "Severity". Decoding
            // turns "%20" and "+" into spaces.
            filter = (String)parameters.get(0);
            filter = URLDecoder.decode(filter, "UTF-8");
            AELParseDataSource dataSource = new AELParseDataSource(filter, req);
            String content = _cachedAELPage.getParsedOutput(dataSource, locale);
            out.print(content);
        } else if(!authoriseQuery(req)) {
            out.println("<h2>");
            out.println(translator.str("doget.authorisationfailed", "Authorisation Failed"));
            out.println("</h2>");
            out.println(translator.str("doget.unabletoauthorisequery", "Unable to authorise the query \""));
            // The full requested URL is rebuilt and HTML-escaped before output; the translated
            // text opens the quote and the next line closes it.
            String requestedPage = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + uri + "?" + req.getQueryString();
            out.print(StringEscapeUtils.escapeHtml(requestedPage) + "\"");
            UserBox ub = UserBox.getInstance();
            String user = getUserName(req, res);
            // The home link is offered only when a user name is known.
            if(user != null) {
                line = null;
                try {
                    UserPreferences preferences = ub.getUserPreferences(user);
                    // A null or empty preference falls back to the default homepage property. If a
                    // UserPreferencesException is thrown, its trace is printed and no link is
                    // written unless a homepage was already found.
                    line = preferences.getPreference("homepage");
                    if(StringUtils.isEmpty(line))
                        line = ub.getDefaultProperty("homepage");
                } catch(UserPreferencesException upe) {
                    Utility.printStackTrace(upe);
                }
                if(line != null) {
                    out.println("<p><a href=\"" + line + "\">");
                    out.println(translator.str("doget.home", "Home"));
                    out.println("</a>");
                }
            }
        } else {
            // Passes no entity name, only the request.
            AELParseDataSource dataSource = new AELParseDataSource(null, req);
            String content = _cachedAELPage.getParsedOutput(dataSource, locale);
            out.print(content);
        }
        out.close();
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: authoriseQuery
    // Description: Returns false if the request contains a 'filter' parameter while queries
    //              are not enabled, otherwise true
    // @param req
    //-----------------------------------------------------------------------------------------------------------------------
    protected boolean authoriseQuery(HttpServletRequest req) {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
        // an unset property counts as disabled. For example, with it unset "?filter=x" is refused
        // while "?other=1" is still allowed.
        boolean queriesEnabled = Boolean.getBoolean("aelview.queries.enabled");
        if(!queriesEnabled && req.getParameter("filter") != null)
            return false;
        return true;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: getServletInfo
    // Description: Extends HttpServlet
    //-----------------------------------------------------------------------------------------------------------------------
    public String getServletInfo() {
        return "AELView Servlet";
    }
}
