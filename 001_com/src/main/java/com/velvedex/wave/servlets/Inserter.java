/*
 * Serves GET requests by mapping a context-relative URI to a file under the configured file base,
 * after checking the session unless the path is the WAAPI DTD or under /public/. The bare context
 * root redirects to the logged-in user's homepage, and directories redirect to a locale-specific
 * index.html. Non-HTML files are streamed as raw bytes. HTML files are copied line by line unless
 * the line after an optional DOCTYPE is the smart-page marker; then each following line goes
 * through insert(), which replaces "<!-- INSERT:NAME[data] -->" comments with generated HTML
 * gathered in an InserterPage. init() must run before any request, since it sets the file base
 * that every served path is checked against.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.StreamCopier;
import com.velvedex.wave.utility.TimeZoneConstants;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// –––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
public class Inserter extends NCOHandlerServlet implements InserterConstants {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    // i18n code
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    /**
     * MessageFormat-style pattern for a malformed command; {0} is filled with the source text that
     * follows "<!--", and the "&lt;!-- " prefix restores the start of the comment as visible text.
     */
    private static final String _badInsertCommandFound = "<P>Bad Insert Command Found</P>Line is<BR> <I>&lt;!-- {0} </I><P>";
    /**
     * These English strings are passed as defaults together with a translation key, so they appear
     * when the "inserter" bundle has no entry for the locale.
     */
    private static final String errorPage = "Error Page";
    private static final String errorFileNotFound = "Error - File Not Found";
    private static final String errorFileNotReadable = "IO Error - File Not readable";

    /**
     * Directory searched, per locale, for the not-found page; it is separate from _fileBase, so
     * the error page need not sit among the served files.
     */
    protected static final String _systemFileBase = WebtopProps.getInstance().getFileProperty("system.directory");
    protected static final String  _fileNotFoundPage = "filenotfound.html";

    /**
     * DTD file name for AEL EditService.
     */
    private static final String _WAAPI_DTD = "waapi.dtd";

    /**
     * Context relative directory for files that do not need authorization.
     */
    private static final String PUBLIC_DIRECTORY = "public";
    /**
     * Path seperator used for processing request URIs.
     */
    private static final String FWD_SLASH = "/";

    /**
     * Shared ACL singleton, consulted only by _validate for VALIDATE lines.
     */
    ACLManager aclmanager = ACLManager.getInstance();
    /**
     * Root that every served file's canonical path must start with. The index-page code treats its
     * last character as the path separator, so the value is expected to end with one.
     */
    protected String _fileBase;

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    public void init(ServletConfig config) throws ServletException {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        super.init(config);
        // Read here rather than at field initialisation, so servePage and fileNotFound depend on
        // init having run first.
        _fileBase = WebtopProps.getInstance().getFileProperty("file.base");
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    /**
    *   HTTP GET request
    */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
                throws ServletException, IOException {


        // The raw request URI still holds the context path and any percent-encoding; both are
        // dealt with below.
        String uri = req.getRequestURI();

        // URI.relativize strips the context path and leaves no leading slash: with context
        // "/webtop", "/webtop/a/b.html" becomes "a/b.html". A request for exactly "/webtop" gives
        // "", which becomes "/" below and selects the homepage branch.
        String relativeURI = URI.create(req.getContextPath())
                                .relativize(URI.create(uri))
                                .toString();

        if(!relativeURI.startsWith(FWD_SLASH)) //this is needed if contextPath == /
        {
            // Example: for a root context, relativizing "/index.html" against "" yields
            // "index.html", and this step turns it back into "/index.html".
            relativeURI = FWD_SLASH + relativeURI;
        }

        // Decodes and removes "." and ".." segments before the public/DTD tests, so
        // "/public/../secret.html" is checked as "/secret.html" and still needs a session. A null
        // result (bad encoding) fails both tests, so the session check runs.
        String checkedURI = normalizedPath(relativeURI);
        // Only the access test uses the normalized path; the file lookup below uses relativeURI,
        // and servePage confines it by canonical path instead.
        if((!isWaapiDtd(checkedURI))
            && (!isPublicAreaRequest(checkedURI))) //we need to let this continue else will get login page
        {
            // On false, the superclass has already produced the response (login page or
            // invalidation), so nothing more may be written here.
            if(!validateSession(req, res))
            {
                //if we are invalid the session will be invalidated
                //and a login/logout page will be handled in superclass.
                return;
            }
        }

        // The same guard wraps each debug call, so its message string is built only when debugging
        // is on.
        if (Utility.debug()) {
            Utility.debug(9, "Inserter Servlet:URI is:-" + uri);
        }

        //if we only want the context itself
        if("/".equals(relativeURI))
        {
            // A null name means nobody is logged in; the request then falls through and "/" is
            // served as a directory, which redirects to the index page.
            String username = getUserName(req, res);

            if(username != null) //logged in
            {
                // The homepage is a per-user property; a lookup failure is only logged, and the
                // request continues as if no homepage were set.
                UserBox ub = UserBox.getInstance();
                String homePage = null;
                try
                {
                    // Example with context "/webtop": homepage "/webtop/home.html" relativizes to
                    // "home.html" and is forwarded internally, while "/other/page.html" comes back
                    // unchanged, equals homePage, and triggers a browser redirect.
                    homePage = ub.getUserProperty(username, "homepage");
                }
                catch (UserException ue)
                {
                    // Logged and swallowed, so a faulty user store still lets the default root
                    // page be served.
                    Utility.printStackTrace(ue);
                }

                // An empty or absent homepage is treated like no homepage.
                if(homePage != null && homePage.length() > 0)
                {
                    //homePage will probably already be a redirect starting with /
                    //just check to be sure

                    relativeURI = URI.create(req.getContextPath()) // i.e. /webtop
                                     .relativize(URI.create(homePage)) // /webtop/index.html
                                     .toString(); // = /index.html

                    //now construct the relativeURI variable so file can be found down there.
                    if(relativeURI.equals(homePage) || relativeURI.startsWith(FWD_SLASH) )
                    {
                        //if homepage is the same string as the relativeURI
                        //then we are well outside the webtop context
                        //if relative url starts with a slash then its not
                        //a context relative uri, so we must not forward.
                        LogFile.println("Inserter Servlet: The users homepage seems not to be a webtop context relative uri, need to send a redirect to '" + relativeURI +"'.");
                        // The value is absolute or outside the context, so the client must request
                        // it itself rather than be forwarded inside this webapp.
                        res.sendRedirect(relativeURI);
                        return;
                    }
                    else
                    {
                        //everything ok use relative uri to forward to page.
                        LogFile.println("Inserter Servlet: The users hompage seems to be a webtop context relative uri, trying to forward to '" + relativeURI + "'.");
                        // doRedirect (in the superclass) receives the context-relative path with
                        // no leading slash.
                        doRedirect(req, res, relativeURI);
                        return;
                    }
                }
            }
        }

        // get Page Name - /es/webtop/pagename
        String pagename = URLDecoder.decode(relativeURI, "UTF-8");

        // pagename is the decoded form, so "%20" in the request matches a space in the file name
        // on disk.
        if (Utility.debug()) {
            Utility.debug(9, "Inserter Servlet:Page Name is:-" + pagename);
        }

        // get real filename
        ServletContext context = getServletContext();
        // getRealPath may yield a path containing ".." segments; servePage resolves it canonically
        // before any access.
        String filename = context.getRealPath(pagename);

        // The filename is logged only at debug level 9, like the other request traces.
        if (Utility.debug())
            Utility.debug(9, "Inserter Servlet:Filename is :-" + filename);


        // get MIME
        String mimetype = context.getMimeType(filename);

        // Unknown extensions are treated as UTF-8 HTML, so files without a registered type go
        // through the smart-page check in servePage.
        if (mimetype == null)
            mimetype = "text/html; charset=utf-8";

        // Logged after the default is applied, so a null container lookup appears as the HTML
        // default.
        if (Utility.debug()) {
            Utility.debug(9, "Inserter Servlet:Mimetype is:-" + mimetype);
        }

        // Only text types are marked uncacheable, since smart pages differ per user and per
        // request; images and other binaries stay cacheable.
        if (mimetype.startsWith("text"))
            setNoCache(res);


        // serve page
        servePage(req, res, pagename, filename, mimetype);
        return;

    }


    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    protected void servePage(HttpServletRequest req, HttpServletResponse res,
                             String pagename, String filename,
                             String mimetype)
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
        throws ServletException, IOException {

        // Every branch in this block returns, so an unmatched path is reported as not found in
        // exactly one place.
        try  {
            // The canonical path resolves "..", "." and symbolic links, so the prefix test below
            // compares the real location on disk.
            File file = new File(filename);
            // getCanonicalPath can throw IOException, which is not caught here and reaches doGet's
            // caller.
            String canonicalPath = file.getCanonicalPath();
            // Read once and reused for both the trailing-separator step and the redirect branch.
            boolean isDirectory = file.isDirectory();

            // A directory's canonical path has no trailing separator. Adding one lets the file
            // base itself pass: with _fileBase "/srv/web/", the base directory's "/srv/web"
            // becomes "/srv/web/".
            if (isDirectory) {
                canonicalPath += File.separatorChar;
            }

            // Containment rule: anything resolving outside _fileBase, for example through ".."
            // segments or a link, gets the not-found page rather than an error revealing the
            // location.
            if (!canonicalPath.startsWith(_fileBase)) {
                // The log line records both paths, which is where a misconfigured file.base shows
                // up.
                LogFile.println(filename + " Not found! needs to start with " + _fileBase);
                // Outside paths get the same not-found page as missing ones, so the client cannot
                // distinguish the two cases.
                fileNotFound(req,res);
                return;
            }

            // Directories are never listed; the client is sent to the directory's index page
            // instead.
            if (isDirectory) {
                 if (pagename.endsWith("/")) {
                     // Dropping one trailing slash avoids a double slash, since indexPage starts
                     // with a separator: "/docs/" becomes "/docs" + "/index.html".
                     pagename = pagename.substring(0, pagename.length() - 1);
                 }

                 // The file translator is rooted at _fileBase, so the index page it resolves may
                 // be a locale-specific variant below that root.
                 NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator(I18NLocale.getLocale(req), _fileBase);
                 // The translated path is a file path under _fileBase: its part from the separator
                 // ending _fileBase on is the context path, e.g. "/index.html" or "/en/index.html".
                 String indexPage = fileTranslator.getPathName("index.html").substring(_fileBase.length() - 1);

                 // pagename + indexPage, for example "/docs/en/index.html", is passed to
                 // doRedirect, not sendRedirect, so the superclass decides how the client reaches
                 // it.
                 doRedirect(req, res, pagename + indexPage);

                 // The debug text repeats the concatenation passed to doRedirect.
                 if(Utility.debug())
                     Utility.debug(9, "Inserter Servlet:Redirecting from:-"
                                    + pagename + " to:-" + pagename + indexPage);
                // No content is written after the redirect.
                return;
            }
            // Covers paths that do not exist and paths that are neither file nor directory; both
            // get the 404 page.
            if(!file.isFile()) {
                // The 404 page is produced by fileNotFound, which also sets the response status.
                fileNotFound(req, res);
                return;
            }

            // doGet already supplies this default; this repeats it for any other caller that
            // passes null.
            if (mimetype == null) {
                mimetype = "text/html; charset=utf-8";
             }

            // Only all-lower or all-upper "text/html" prefixes count as HTML. serveHtmlPage sets
            // its own content type with the charset it decodes with, so it is not set here.
            if (mimetype.startsWith("text/html") || mimetype.startsWith("TEXT/HTML")) {
                serveHtmlPage(req, res, file);
            } else {
               // Set before serveOtherPage, which writes raw bytes and keeps this type unless
               // streaming fails.
               res.setContentType(mimetype);
               // The file's bytes are sent unchanged; no charset is added for non-HTML types.
               serveOtherPage(req, res, file);
            }

            // Normal completion; the catch below handles files that vanish or cannot be opened
            // after the checks above.
            return;

        } catch (FileNotFoundException fnfe) {
           // A file deleted or unreadable between the checks and the open surfaces here and gets
           // the not-found page.
           fileNotFound(req,res);
      }


    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    protected void fileNotFound(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
        // i18n code
        Locale locale = I18NLocale.getLocale(req);
        // Used only for the built-in fallback page below.
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

        // Rooted at the system directory, so the not-found page is chosen per locale from there,
        // not from _fileBase.
        NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator(locale, _systemFileBase);


        // The content type is set before the writer is fetched; some containers ignore a charset
        // set after getWriter, so this order can affect how the page is encoded.
        res.setContentType("text/html; charset=utf-8");
        // After this call the charset can no longer change, so every branch below writes through
        // this UTF-8 writer.
        PrintWriter out = res.getWriter();
        // The status can still be set because nothing has been written yet.
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);

        // The debug message is logged before the page body is written.
        if(Utility.debug())
              Utility.debug(9, "Inserter Servlet:File Not Found");

        try
        {
            // The locale's filenotfound.html is read whole and written as the body; any failure,
            // including a missing file, falls to the built-in page.
            out.println(Utility.readFile(fileTranslator.getFile(_fileNotFoundPage).getAbsolutePath()));
        }
        catch(Exception IOEx)
        {
            // The logged name is the translated path, which identifies the locale variant that
            // could not be read.
            LogFile.println("Unable to process '" + fileTranslator.getPathName(_fileNotFoundPage) + "' page");
            // i18n code
            out.println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head><title>");
            // Each visible string is looked up in the "inserter" bundle, with the English constant
            // as fallback.
            out.println(translator.str("inserter.errorpage", errorPage));
            // The markup is built from fixed pieces, so only the two translated strings vary by
            // locale.
            out.println("</title></head>");
            // The heading holds the translated file-not-found message.
            out.println("<BODY><H1>");
            // Key and default pair for the heading text.
            out.println(translator.str("filenotfound.error.filenotfound", errorFileNotFound));
            // Closes the heading.
            out.println("</H1>");
            // Closes the document; the html element carries the locale's language and text
            // direction.
            out.println("</BODY></HTML>");
        }
        // Closing the writer ends the response, so callers must not write after fileNotFound.
        out.close();
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    protected void serveOtherPage(HttpServletRequest req, HttpServletResponse res, File file)
        throws ServletException, IOException {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        Locale locale = I18NLocale.getLocale(req);
        // Used only if streaming fails, to build the error page.
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

        // Logged before the length is read.
        if(Utility.debug())
            Utility.debug(9, "Inserter Servlet:Streaming Data");

        // Declared outside the try so the finally block can close it.
        InputStream in = null;
        // Holds the file size as an int for both the Content-Length header and the copy limit.
        int len;
        // The length is read once and used both as the declared Content-Length and as the byte
        // count StreamCopier copies, so the two stay equal.
        len = (int)file.length();

        // Logs the length that will be declared to the client.
        if(Utility.debug())
            Utility.debug(9, "Inserter Servlet:Data Length is " + len);

        // Declared before any byte is written, because headers cannot change once the response is
        // committed.
        res.setContentLength(len);
        // Lets clients and proxies revalidate non-text resources, which doGet leaves cacheable.
        res.setDateHeader("Last-Modified", file.lastModified());

        in = new FileInputStream(file);

        // Only the copy is guarded; opening the file sits outside the try, so
        // FileNotFoundException propagates to servePage's catch.
        try
        {
            // The binary stream is used here; the catch branch asks for the writer instead.
            ServletOutputStream dout = res.getOutputStream();
            // Copies at most len bytes from the file to the client.
            StreamCopier.copy(in, dout, len);
        }
        catch(Exception ioe)
        {
            // The HTML error page replaces the file content, with a UTF-8 text type.
            Utility.debug(9, "Inserter Servlet:File Not Readable");
            // Overrides the content type set by servePage for the file.
            res.setContentType("text/html; charset=utf-8");
            // The writer is obtained only in this failure branch.
            PrintWriter out = res.getWriter();
            // i18n code
            out.println("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head><title>");
            // The title comes from the "inserter" bundle, like the not-found page.
            out.println(translator.str("inserter.errorpage", errorPage));
            // Same page skeleton as the fallback in fileNotFound.
            out.println("</title></head>");
            // Opens the heading.
            out.println("<BODY><H1>");
            // Uses its own key, so the unreadable-file message is translated separately from the
            // not-found one.
            out.println(translator.str("serverotherpage.error.filenotreadable", errorFileNotReadable));
            // Closes the heading.
            out.println("</H1>");
            // Closes the document.
            out.println("</BODY></HTML>");
            // Closes the writer, ending the response before the finally block runs.
            out.close();
            // The finally block below still closes the file stream after this return.
            return;
        }
        finally
        {
            // Runs on both the normal and error paths; in is always non-null here because the open
            // came before the try.
            in.close();
        }
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    protected void serveHtmlPage(HttpServletRequest req, HttpServletResponse res, File file)
        throws ServletException, IOException {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        BufferedReader in = null;
        // Both reader and writer start null so the finally block closes only what was actually
        // opened.
        PrintWriter out = null;

        // The finally clause guarantees cleanup even if reading or a smart-page command throws.
        try {
            // The decoding charset comes from the html.charset system property, defaulting to
            // UTF-8; the same name is declared in the Content-Type, so output bytes match what the
            // page was written in.
            String charset = System.getProperty("html.charset", "UTF-8");
            // Built inside the nested try so an unsupported charset name can fall back.
            InputStreamReader isr = null;
            // Opened before the reader so the fallback can reuse the same stream without reopening
            // the file.
            FileInputStream fis = new FileInputStream(file);

            try {
                // Throws UnsupportedEncodingException for a charset name the JVM does not know,
                // without consuming any of the file.
                isr = new InputStreamReader(fis, charset);
            }
            catch(UnsupportedEncodingException e) {
                // The message names the property and its bad value, so the configuration can be
                // corrected from the log.
                LogFile.println("Inserter: Caught UnsupportedEncoding Exception. \n"
                    + e.getMessage() + "\n"
                    + "Check the value of System property html.charset in server.init"
                    + " is correct. \n" + "Current value is '" + charset
                    + "', reset to " + "UTF-8" ); // debugging info
                // Also changes the charset later declared in the Content-Type, keeping declaration
                // and decoding in step.
                charset = "UTF-8";
                // Reuses the same unread stream, now decoded as UTF-8.
                isr = new InputStreamReader(fis, charset);
            }
            in = new BufferedReader(isr);
            // An empty file produces no output at all, not even a content type.
            String line = in.readLine();
            // The content type is set only once there is at least one line to send.
            if (line != null) {
                // Upper-casing makes the DOCTYPE and marker tests case-insensitive while the
                // original line is still what gets printed.
                String ucline = line.toUpperCase();
                // Set before getWriter so the writer encodes with this charset.
                res.setContentType("text/html; charset=" + charset);
                // All later output, including smart-page output, uses this writer.
                out = res.getWriter();
                // A leading DOCTYPE is copied straight through, so the smart-page marker may sit
                // on the first line or the one after it.
                if (ucline.startsWith("<!DOCTYPE")) {
                    // Lines are re-emitted with println, so the original line endings are replaced
                    // by the platform separator.
                    out.println(line);
                    // Advances so the marker test looks at the second line.
                    line = in.readLine();
                }
                // A file consisting only of a DOCTYPE stops here after printing it.
                if (line != null) {
                    // Recomputed for the new line.
                    ucline = line.toUpperCase();
                    // The marker must open the line; it is recognised nowhere else in the file.
                    if (ucline.startsWith("<!-- ENABLE:SMARTPAGE -->")) {
                        // The marker line itself is not printed; the reader is handed over
                        // positioned just after it.
                        serveInserterPage(req, res, in, out);
                    }
                    else {
                        // Non-smart pages are copied line for line without interpretation.
                        out.println(line);
                        // Continues until end of file.
                        while ((line = in.readLine()) != null) {
                            // Each remaining line is printed unchanged.
                            out.println(line);
                        }
                    }
                }
            }
        } finally {
            // Closing the reader also closes the underlying file stream.
            if (in != null) {
                // Closing can itself fail.
                try {
                    // Closes the buffered reader and the file beneath it.
                    in.close();
                } catch (IOException ioe) {
                    // A close failure is logged rather than thrown, so it cannot replace an
                    // exception already propagating from the try.
                    Utility.printStackTrace(ioe);
                }
            }
            // Null when the file was empty, since the writer is fetched only after the first line
            // is read.
            if (out != null) {
                // Closing the writer ends the response.
                out.close();
            }
        }
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
     protected void serveInserterPage(HttpServletRequest req, HttpServletResponse res,
                                     BufferedReader in, PrintWriter out)
         throws ServletException, IOException {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

         Locale locale = I18NLocale.getLocale(req);
         // Passed unchanged to each command; only TABLEVIEW uses it.
         NCOHandlerParameters handlerParameters = getHandlerParameters(req);
         // Collects all substituted output; it is printed only at the end, so a failed VALIDATE
         // returns before any of this page's body is sent.
         InserterPage page = new InserterPage(1024);
         // Holds each source line in turn.
         String line = null;
         // Upper-cased copy used for the VALIDATE prefix test.
         String ucline = null;
         // May be null for a visitor who is not logged in; userValidated redirects in that case
         // and USERNAME shows a default.
         String username = getPossibleUserName(req,res);
         // Marks in the debug log that the marker was found.
         if(Utility.debug())
             Utility.debug(9, "Inserter Servlet:SmartPage Found");
         // Runs before validation, so the page's URI is already in the session if userValidated
         // redirects to the login page.
         setLoginFallBack(req, res);
         // The first line after the marker is the only place a VALIDATE directive is honoured.
         line = in.readLine();
         // A smart page with nothing after its marker prints an empty InserterPage.
         if (line != null) {
             // Case-insensitive match for the VALIDATE prefix.
             ucline = line.toUpperCase();
             // Elsewhere a VALIDATE comment is not an INSERT command, so insert() copies it
             // through as ordinary text.
             if (ucline.startsWith("<!-- VALIDATE:")) {
                 // On failure userValidated has already sent a redirect or an error line, so
                 // nothing more is written here.
                 if (!userValidated(username, line, res, locale, req)) {
                     // Returns before any of this page's collected text is printed.
                     return;
                 }
             } else {
                 // The return value is not needed here; insert already appended the result to
                 // page.
                 line = insert(page, line, username, req, res, handlerParameters);
             }
         }

         // Each later line is passed through insert, which appends to page.
         while((line = in.readLine()) != null) {
             // insert appends its result to page itself; the returned string is not used by this
             // loop.
             line = insert(page, line, username, req, res, handlerParameters);
         }
         // Writes the whole collected page in one call, relying on InserterPage's string form.
         out.println(page);
     }

     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
     protected void setLoginFallBack(HttpServletRequest req,
                                     HttpServletResponse res) {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
         // Default login fallback of uri is only called if login.target is not already set

         HttpSession sess = req.getSession(true);
         // An existing login.target takes precedence, and then nothing is written; the value
         // stored is under the separate key "pagelogin.target".
         if ((String)sess.getAttribute("login.target") == null) {
             // getRequestURI excludes the query string, so only the path is remembered.
             String URI = req.getRequestURI();

             // The full URL is built only for the debug message.
             if (Utility.debug()) {
                 // Computed only for the log line.
                 String URL = req.getRequestURL().toString();
                 // Records the URL for debugging; the stored value is the path-only URI.
                 Utility.debug(9, "Inserter Servlet:Setting pagelogin.target to:" + URL);
             }

             // Stored only when no login.target exists, so an earlier login destination is not
             // overwritten.
             sess.setAttribute("pagelogin.target", URI);
          }
      }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    public String getServletInfo()
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    {
        // Fixed description returned to the container.
        return "Inserter Servlet";
    }

    /**
     * Convenience entry point: a throwaway InserterPage is used, so only the returned string
     * carries the result. For TABLESUMMARY that string is empty, and for MAPLET it is the whole
     * throwaway page.
     */
    String insert(String line, String username, HttpServletRequest req, HttpServletResponse res) {
        // Handler parameters are passed as null, so TABLEVIEW commands get no handler parameters
        // through this entry point.
        return insert(new InserterPage(1024), line, username, req, res, (NCOHandlerParameters)null);
    }

    /**
     * Same as above but passes handler parameters through, still with a throwaway page.
     */
    String insert(String line, String username, HttpServletRequest req, HttpServletResponse res, NCOHandlerParameters params) {
        // The fresh page means an earlier TABLESUMMARY cannot be linked to a TABLEVIEW across
        // calls.
        return insert(new InserterPage(1024), line, username, req, res, params);
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    String insert(String line, String username, HttpServletRequest req,
                  HttpServletResponse res, NCOHandlerParameters params,
                  InserterPage page) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
        return insert(page, line, username, req, res, params);
    }


    /**
     * Only the first "<!--" on a line is examined. For an INSERT command the text before the
     * comment and after "-->" is not carried into the result. Example: "<!-- INSERT:USERNAME[]
     * -->" trims to "INSERT:USERNAME[] -->"; "-->" is found at index 18, so the command is
     * "USERNAME[]".
     */
    private String insert(InserterPage page, String line, String username,
                          HttpServletRequest req, HttpServletResponse res,
                          NCOHandlerParameters handlerParameters) {

       // i18n code
       Locale locale = I18NLocale.getLocale(req);
       // Used for the malformed-command message below.
       NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

       // Level 20 debug output traces every line of a smart page.
       if(Utility.debug())
           Utility.debug(20, "Insert called on line:" + line);

       // Stays 0, so the end test below amounts to "not found".
       int startIndex = 0;
       // Offset of "<!--" in the original line; each handler uses it to quote the command text
       // after that marker.
       int commentIndex = 0;
       // Index of "-->" within the trimmed text after "<!--".
       int endIndex = 0;
       // Kept so non-command comments and error messages can quote the line as originally written.
       String orgline = line;
       //------------ look for a comment (starts with '<!--')
       if ((commentIndex = orgline.indexOf("<!--", commentIndex)) >= 0) {
          //------------ found start of a perspective command
          line = line.substring(commentIndex + 4);
          // Whitespace after "<!--" is allowed, so "<!--   INSERT:..." is still a command.
          line = line.trim();
          // Command names and the INSERT: prefix are matched case-insensitively.
          String ucline = line.toUpperCase();
          // Ordinary HTML comments, and VALIDATE lines not at the top of the page, pass through
          // unchanged.
          if(!ucline.startsWith("INSERT:"))  {
              //------------ this isn't an inserter command
              //------------ print the line just as it was and return
              page.append(orgline);
              // The original line, not the trimmed remainder, is appended and returned.
              return orgline;
          }

          //------------ look for end of a perspective command (ends with '-->')
          if ((endIndex = line.indexOf("-->", 7)) < startIndex) {
             //------------ no end of comment found
             Object[] params = new Object[1];
             // A command whose closing "-->" is on a later line is not joined across lines; it is
             // reported as malformed.
             params[0] = orgline.substring(commentIndex + 4);
             // The translator fills {0} of the pattern with the quoted command text.
             line = translator.format("inserter.badinsertcommandfound",
                                      _badInsertCommandFound,
                                      params);
             //------------ print the error and return
             page.append(line);
             // The error text takes the place of the command in the page.
             return line;
          }

          // Skips the 7 characters of "INSERT:"; the bracketed data stays inside command for each
          // handler to extract.
          String command = line.substring(7, endIndex);
          // Trimming lets space precede "-->", as in "USERNAME[] -->".
          command = command.trim();
          // Prefix tests are case-insensitive, but the handlers extract data from the
          // original-case command.
          String uccommand = command.toUpperCase();
          // Fetched for TABLEVIEW; the other handlers ignore it.
          HttpSession session = req.getSession();

          //------------ MAPLET
          if (uccommand.startsWith("MAPLET")) {
              // MAPLET output is appended by the handler itself, like every branch below.
              return getMAPLETSubstitution(command, orgline, page, req, username, commentIndex);

          //------------ FILTERPAGE
          } else if(uccommand.startsWith("FILTERPAGE")) {
              // Handled by FilterPage with parsed attributes.
              return getFILTERPAGESubstitution(command, orgline, page, req, username, commentIndex);

          //------------ AELMAPVIEW
          } else if(uccommand.startsWith("AELMAPVIEW")) {
              // Tested before the plain "AEL" branch, since "AELMAPVIEW" also starts with "AEL"
              // and would otherwise be routed there.
              return getAELMAPVIEWSubstitution(command, orgline, page, commentIndex, req);

          //------------ AELENTITIESVIEW
          } else if(uccommand.startsWith("AELENTITIESVIEW")) {
              // Likewise must stay ahead of the "AEL" test.
              return getAELENTITIESVIEWSubstitution(command, orgline, page, commentIndex, req);

          //------------ AEL
          } else if(uccommand.startsWith("AEL")) {
              // Reached only for AEL commands that are neither of the two longer names.
              return getAELSubstitution(command, orgline, page, commentIndex, req);

          //------------ USERMAPLIST
          } else if(uccommand.startsWith("USERMAPLIST")) {
              // The names are tested in order, and none of the later USER... names begins with an
              // earlier one, so the order among them does not matter.
              return getUSERMAPLISTSubstitution(req, command, orgline, page, commentIndex, username, locale);

          //------------ TABLESUMMARY
          } else if(uccommand.startsWith("TABLESUMMARY")) {
              // TABLESUMMARY and TABLEVIEW share the "TABLE" prefix but neither starts with the
              // other, so either order works.
              return getTABLESUMMARYSubstitution(command, orgline, page, commentIndex, locale);

          //------------ TABLEVIEW
          } else if(uccommand.startsWith("TABLEVIEW"))  {
              // Only TABLEVIEW receives the session and handler parameters.
              return getTABLEVIEWSubstitution(command, orgline, page, commentIndex, username, handlerParameters, session);

          //------------ USERNAME
          } else if(uccommand.startsWith("USERNAME")) {
              // Substitutes the user's name.
              return getUSERNAMESubstitution(command, orgline, page, commentIndex, username, locale);

          //------------ USERSTATISTICS
          } else if(uccommand.startsWith("USERSTATISTICS")) {
              // Admin-only; non-administrators get an unauthorised message instead.
              return getUSERSTATISTICSSubstitution(command, orgline, page, commentIndex, req, res);

          //------------ USERSHOMEURL
          } else if(uccommand.startsWith("USERSHOMEURL")) {
              // Resolves the homepage against the request's context path.
              return getUSERSHOMEURLSubstitution(command, orgline, page, commentIndex, username, locale, req);

          //------------ USERSTIMEZONE
          } else if(uccommand.startsWith("USERSTIMEZONE")) {
              // Builds a time-zone select list.
              return getUSERSTIMEZONESubstitution(command, orgline, page, commentIndex, username, locale);
          //------------ sessionidvar
          } else if(uccommand.startsWith("SESSIONIDVAR")) {
              // Emits the session id as a JavaScript variable.
              return getSESSIONIDVARSubstitution(command, orgline, page, commentIndex, username, req);

          //------------ try to handle command
          }  else {
              // The trimmed text after "<!--", including "INSERT:" and "-->", is printed with an
              // unknown-command message appended.
              line = handleOtherInserterCommands(line, command, locale);
              // Appended like any other handler result.
              page.append(line);
              // Returned so the standalone insert entry points also see the message.
              return line;
          }
       }

       // Reached only when the line contains no "<!--".
       if (Utility.debug()) {
          // Level 20 trace of plain lines.
          Utility.debug(20, "Returning line:" + line);
       }

       // line is never null when called from serveInserterPage, since its loop stops at end of
       // file.
       if (line != null) {
           // Plain lines are appended unchanged.
           page.append(line);
       }
       // The same string is both appended and returned.
       return line;
    }

    /**
     * Expects "aclname,redirect": with "admins,/denied.html" the ACL checked is "admins". No
     * comma, or no logged-in user, means access is refused.
     */
    private boolean _validate(String commanddata, String username) {
         // The first comma separates the ACL name from the redirect target used by _url.
         int i = commanddata.indexOf(',');

         // Data without a comma cannot name an ACL, so access is refused.
         if (i == -1) {
             return false;
         } else {
             // Everything before the first comma is the ACL name, passed as-is without trimming.
             String aclname = commanddata.substring(0, i);

             // Traces both names at debug level 9.
             if (Utility.debug()) {
                 Utility.debug(9, "User " + username + " found");
                 Utility.debug(9, "ACL " + aclname + " found");
             }

             // The null test follows the comma parse, but userValidated already redirects null
             // users to Login/ before calling this.
             if (username == null) {
                 if (Utility.debug()) {
                     Utility.debug(9, "User " + username + " not logged in");
                 }
                 // A user who is not logged in is never validated.
                 return false;
             }

             // Membership is decided entirely by ACLManager.
             if (aclmanager.isValid(aclname, username)) {
                 // The only path that grants access.
                 return true;
             }
         }

         // Reached when the ACL check fails.
         return false;
     }

     /**
      * Gives the redirect target for a refused VALIDATE: the text after the first comma, used as
      * written, or the context path when there is none.
      */
     private String _url(String commanddata, String userName, HttpServletRequest req) {

         // Same comma split as _validate, so both read the same data.
         int i = commanddata.indexOf(',');
         // Used as the fallback and as the prefix for the homepage case.
         String contextPath = req.getContextPath();

         // Without a comma there is no target, so the user goes to the context root.
         if (i == -1) {
             // The context root, possibly an empty string.
             return contextPath;
         }

         // Taken verbatim, so an ordinary target must already include any context path it needs.
         String url = commanddata.substring(i + 1);

         // The placeholder must match exactly, case included. Example: context "/webtop" with
         // homepage "/home/" gives "/webtop/home".
         if ("%USERSHOMEURL%".equals(url))  {
             // Homepage lookup uses the same user property as doGet.
             UserBox ub = UserBox.getInstance();
             // Stays null if the lookup fails.
             String line = null;
             // A lookup failure leaves the homepage null, which selects the context path below.
             try
             {
                 // Reads the user's stored homepage property.
                 line = ub.getUserProperty(userName, "homepage");
             }
             catch (UserException ue)
             {
                 // Logged only; the redirect then falls back to the context path.
                 Utility.printStackTrace(ue);
             }

             // An empty homepage is treated like a missing one.
             if(line != null && line.length() != 0) {
                 // Only one trailing slash is removed.
                 if (line.endsWith("/")) {
                     // Drops the trailing slash before the context path is prefixed.
                     line = line.substring(0, line.length() - 1);
                 }
                 // Prefixed with the context path.
                 url = contextPath + line;
            } else {
              // No homepage leaves the context root as the target.
              url = contextPath;
            }
         }

        // Passed straight to sendRedirect by userValidated.
        return url;
     }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
     private final boolean userValidated(String username, String line,
                                         HttpServletResponse res, Locale locale,
                                         HttpServletRequest req)
         throws IOException {
     //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

         // i18n code
         NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

         // Anonymous users are redirected before the line is even parsed.
         if (username == null) {
             if (Utility.debug()) {
                 // Traces the anonymous-user case.
                 Utility.debug(9, "User not logged in");
             }

             // A relative target, so the browser resolves "Login/" against the current page's URL.
             res.sendRedirect("Login/");
             // This debug call is not guarded by Utility.debug().
             Utility.debug(9, "Login/");

             // false tells serveInserterPage to stop without printing the page.
             return false;
          }

          // The data is the text between the first "[" and the first "]" on the line, for example
          // "<!-- VALIDATE:[admins,/denied.html] -->" gives "admins,/denied.html".
          int startData = line.indexOf("[");
          // Both brackets are searched for from the start of the line.
          int endData = line.indexOf("]");

          // A reversed or missing bracket pair is reported and the page is not served.
          if ((endData < startData) || (startData == -1) || (endData == -1)) {
              // The parameter array for the message pattern.
              Object[] params = new Object[1];
            // substring(4) assumes the line starts with "<!--" and quotes what follows it.
            params[0] = line.substring(4);
            // Formats the bad-command message for the locale.
            line = translator.format("inserter.badinsertcommandfound",
                                     _badInsertCommandFound,
                                     params);
            // The error is written straight to the response rather than into the page, and the
            // page is then not served.
            res.getWriter().println(line);
            // false stops serveInserterPage before it prints the page.
            return false;
          }

          // The data between the brackets, for example "admins,/denied.html".
          String commandData = line.substring(startData + 1, endData);

          // A refusal redirects instead of showing an error.
          if (!_validate(commandData, username)) {
             if (Utility.debug()) {
                 // Traces the refusal.
                 Utility.debug(9, "User not vaildated for this page");
             }

             // The target comes from the same bracketed data as the ACL name.
             String url = _url(commandData, username, req);
             // Sent as given; _url already included the context path where needed.
             res.sendRedirect(url);

             // Logs the redirect target.
             if(Utility.debug()) {
                 Utility.debug(9, url);
             }

             // Nothing of the page has been printed at this point.
             return false;
          }


          // Traces the grant.
          if (Utility.debug()) {
              Utility.debug(9, "User vaildated for this page");
          }

          // serveInserterPage then processes the rest of the page; the VALIDATE line itself is not
          // printed.
          return true;
      }


      //--------------------------------------------------------------------
    /*
     *  Could well be another inserter command so we will report
     *  this unknown command and return the line
     */
    protected String handleOtherInserterCommands(String line,
                                                 String command,
                                                 Locale locale) {
    //--------------------------------------------------------------------

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

        // The command text, such as "FOO[x]", fills {0} in the message.
        Object[] args = {command};
        // Unknown command {0}
        String unknownCommand = "<P> " + translator.format("handleotherinsertercommands.error.unknowncommand", "Unknown command {0}", args) + " <P>";
        // Protected so a subclass may override it; this version keeps the text and appends the
        // error, so the page still renders.
        return line + unknownCommand;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getMAPLETSubstitution(
        String command,
        String orgline,
        InserterPage page,
        HttpServletRequest req,
        String username,
        int commentIndex) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // MAPLET      // "MAPLET" is 6 characters
          command.substring(0, 6);
          // Only the first bracket pair in the command is used, in every handler below.
          int startData = command.indexOf("[");
          // Position of the first "]", compared with the "[" position.
          int endData = command.indexOf("]");

          // Only a "]" appearing before "[" is caught here.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                              _badInsertCommandFound,
                                              params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // Text between the brackets, handed to MapViewHandler unchanged.
          String commandData = command.substring(startData + 1, endData);
          // The last argument selects the "maplet" form of the map view for this user.
          String line = MapViewHandler.getMapView(commandData, username, req, "maplet");
          // The map view is appended first.
          page.append(line);
          // The maplet script is appended directly after each map view.
          line = MapViewHandler.getMapletJavaScript();
          // Appended after the map view on every MAPLET command.
          page.append(line);

          // Unlike the other handlers, this returns the whole accumulated page text;
          // serveInserterPage ignores the value, so only the standalone insert entry points see
          // the difference.
          return page.toString();
    }


    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getFILTERPAGESubstitution(
        String command,
        String orgline,
        InserterPage page,
        HttpServletRequest req,
        String username,
        int commentIndex) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // FILTERPAGE // "FILTERPAGE" is 10 characters
          command.substring(0, 10);
          // Same first-bracket extraction as the other handlers.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check as MAPLET.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                             _badInsertCommandFound,
                             params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // Stays null if parsing fails; FilterPage then receives null attributes.
          Hashtable params = null;

          // A parse failure is logged but does not stop the filter lookup.
          try {
              // The bracketed data, as attribute text.
              String commandData = command.substring(startData + 1, endData);
              // Wrapped in parentheses so ParsedElement reads it as one element's attributes.
              String peStr = new String("(" + commandData + ")");
              // Parses the wrapped text.
              ParsedElement parsedElement = new ParsedElement(peStr);

              // The attribute table handed to FilterPage.
              params = parsedElement.getAttribs();
          }
          catch (Exception e) {
              // The stack trace appears only with debugging on; the log line always does.
              if(Utility.debug()) {
                  Utility.printStackTrace(e);
              }
              // The log line names the user whose page failed.
              LogFile.println("Inserter.getFILTERPAGESubstitution() caught exception for user:"+username);
          }


          // On failure this original line is only returned, not appended, so nothing appears in
          // the served page at this point.
          String line = orgline;  // if we cannot get the user filter map return just the line content.
          // The filter-map call gets its own guard.
          try
          {
              // Appended only if the call succeeds.
              line = FilterPage.getUserFilterMap(req, username, params);
              // Adds the filter map to the page.
              page.append(line);
          }
          catch (Exception e)
          {
              // Stack trace only with debugging on.
              if(Utility.debug()) {
                  Utility.printStackTrace(e);
              }
              // Same log text as the parse failure above.
              LogFile.println("Inserter.getFILTERPAGESubstitution() caught exception for user:"+username);
          }

          // Either the filter map or, after a failure, the original line.
          return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

    private String getAELMAPVIEWSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        HttpServletRequest req) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // AELMAPVIEW      // "AELMAPVIEW" is 10 characters
          command.substring(0, 10);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
            // Quotes the original command text after "<!--".
            params[0] = orgline.substring(commentIndex + 4);
            // Formats the bad-command message for the locale.
            String line = translator.format("inserter.badinsertcommandfound",
                                            _badInsertCommandFound,
                                            params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // The bracketed data, unparsed.
          String commandData = command.substring(startData + 1, endData);
          // Handled by AELUtils' table-view builder with the request.
          String line = AELUtils.getTableViewString(commandData, req);
          // Appended and returned.
          page.append(line);

        // The same string that was appended.
        return line;
    }


    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getAELENTITIESVIEWSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        HttpServletRequest req) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // AELENTITIESVIEW  // "AELENTITIESVIEW" is 15 characters
          command.substring(0, 15);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                              _badInsertCommandFound,
                                              params);

              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // The bracketed data, unparsed.
          String commandData = command.substring(startData + 1, endData);
          // Builds the entities view for the bracketed data.
          String line = AELUtils.getEntitiesViewString(commandData, req);
          // Appended and returned.
          page.append(line);

          // The same string that was appended.
          return line;

    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getAELSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        HttpServletRequest req) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // AEL      // "AEL" is 3 characters
          command.substring(0, 3);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                _badInsertCommandFound,
                                params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // The bracketed data, unparsed.
          String commandData = command.substring(startData + 1, endData);
          // Builds a single-entity view for the bracketed data.
          String line = AELUtils.getEntityViewString(commandData, req);
          // Appended and returned.
          page.append(line);

        // The same string that was appended.
        return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getUSERMAPLISTSubstitution
         (HttpServletRequest req,
          String command,
          String orgline,
          InserterPage page,
          int commentIndex,
          String username,
          Locale locale) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

          //------------ USERMAPLIST // "USERMAPLIST" is 11 characters
          command.substring(0, 11);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                             _badInsertCommandFound,
                             params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // The bracketed data, unparsed.
          String commandData = command.substring(startData + 1, endData);
          // The context path is passed so the generated map links point inside this webapp.
          String line = MapUtils.getUserMaps(req.getContextPath(), username,
                                             commandData);
          // Appended and returned.
          page.append(line);

          // The same string that was appended.
          return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getTABLESUMMARYSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        Locale locale) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

          // TABLESUMMARY // "TABLESUMMARY" is 12 characters
          command.substring(0, 12);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // The only handler here that also rejects a command with a missing bracket.
          if ((endData < startData) || (startData == -1) || (endData == -1)) {
            //-------------------- error in TABLESUMMARY command
            Object[] params = new Object[1];
            // Quotes the original command text after "<!--".
            params[0] = orgline.substring(commentIndex + 4);
            // Formats the bad-command message for the locale.
            String line = translator.format("inserter.badinsertcommandfound",
                                            _badInsertCommandFound,
                                            params);

            // The error message replaces the command in the page.
            page.append(line);
            // Returned for the standalone insert entry points.
            return line;

          } else {

            // The bracketed data, unparsed.
            String commandData = command.substring(startData + 1, endData);
            // Built from the raw data; TABLEVIEW later hands page.getTableSummaryPageElement() to
            // its request.
            TableViewSummaryPageElement summary = new TableViewSummaryPageElement(commandData);
            // An element object, not a string, is appended to the page.
            page.append(summary);
            // Returns an empty string, so callers relying on the return value see no text for this
            // command.
            return "";
          }

    }
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getTABLEVIEWSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex ,
        String username,
        NCOHandlerParameters handlerParameters,
        HttpSession session
        ) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––


        // i18n code
        Locale locale = I18NLocale.getLocale(session);
        // The locale comes from the session here, whereas the other handlers take it from the
        // request.
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

          // TABLEVIEW      // "TABLEVIEW" is 9 characters
          command.substring(0, 9);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                              _badInsertCommandFound,
                                              params);

              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // Slash-separated data is used as given; attribute-style data (has "=", no "/") is
          // rewritten into the slash form below.
          String commandData =    command.substring(startData + 1, endData);
          // Set only from the attribute form; slash-form data leaves it null.
          String dataSource = null;
          // Stays -1 unless a valid maxrows attribute is given.
          int maxRows = -1;
        // Example: attributes map "m1", entity "e1", maxrows "10", no datasource or options,
        // become "m1/e1/maxrows=10".
        if (( commandData.indexOf("/") ==  -1) && (commandData.indexOf("=") != -1)) {

           // Wrapped in parentheses so ParsedElement reads the data as one element's attributes.
           String peStr = new String("(" + commandData + ")");
           peStr.toLowerCase();
           // Parses the wrapped attribute text.
           ParsedElement parsedElement = new ParsedElement(peStr);
           // Attributes are then looked up by lower-case keys.
           Hashtable params = parsedElement.getAttribs();
           // Optional; when present it is both inserted into the path and passed separately to the
           // request.
           dataSource = (String)params.get("datasource");
           // The entity always forms the second path segment.
           String entity = (String)params.get("entity");
      // Read as a string and parsed just below.
      String maxRowsParam = (String)params.get("maxrows");
      // Optional; added as a "tableviewoptions=" segment.
      String options = (String)params.get("tableviewoptions");

      try {
          // A missing maxrows makes parseInt(null) throw; the exception is printed and maxRows
          // stays -1, so the path ends "maxrows=-1".
          maxRows = Integer.parseInt(maxRowsParam);
      } catch(Exception e){Utility.printStackTrace(e);}

           // The map always forms the first path segment.
           String map = (String)params.get("map");


           // Builds the path-style command from the attributes.
           StringBuffer commandBuf = new StringBuffer();
           // A missing map or entity is appended as the text "null".
           commandBuf.append(map);
           // Separator between map and entity.
           commandBuf.append("/");
           // Second segment: the entity.
           commandBuf.append(entity);
           // The data source segment appears only when the attribute was given.
           if(dataSource != null) {
             // Separator before the data source.
             commandBuf.append("/");
             // Appends the data source name.
             commandBuf.append(dataSource);
           }
           // The options segment appears only when the attribute was given.
           if(options != null) {
               // Separator before the options segment.
               commandBuf.append("/");
               // The options value is appended after "tableviewoptions=".
               commandBuf.append("tableviewoptions="+options);
           }
           // The maxrows segment is always last and always present.
           commandBuf.append("/");
           // Either the parsed row count or -1.
           commandBuf.append("maxrows="+maxRows);
           // Replaces the attribute data with the path form.
           commandData = commandBuf.toString();

        }

        // Filled by TableViewHandler below.
        TableViewHandlerResponse response = null;
        // The page's summary element goes into the request, so the view can use the summary a
        // TABLESUMMARY command placed in the same page.
        TableViewHandlerRequest request = new TableViewHandlerRequest(commandData, username,
                                                                  dataSource, handlerParameters,
                                                                  page.getTableSummaryPageElement(),
                                session);
        // The view is built for the session's locale.
        response = TableViewHandler.getTableView(request, locale);
        // The summary text is appended ahead of the table.
        page.append(response.getSummary());
        // The table HTML follows the summary.
        page.append(response.getResponseString());
          // Only the table part is returned; the summary is in the page alone.
          return response.getResponseString();
    }
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getUSERNAMESubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        String username,
        Locale locale)
    {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

          // USERNAME      // "USERNAME" is 8 characters
          command.substring(0, 8);
          // Brackets are checked only for ordering; their content is ignored.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Same bracket-order check.
          if (endData < startData)
          {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                              _badInsertCommandFound,
                                              params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // Anonymous visitors see the fixed text "[Default User]"; the name is inserted without
          // HTML escaping.
          String line = ((username == null) ? "[Default User]" : username);
          // Appended and returned.
          page.append(line);

          // The same string that was appended.
          return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getUSERSTATISTICSSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        HttpServletRequest req,
        HttpServletResponse res) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "inserter");

          // USERSTATISTICS // "USERSTATISTICS" is 14 characters
          command.substring(0, 14);
          // Same first-bracket extraction.
          int startData = command.indexOf("[");
          // Position of the first "]".
          int endData = command.indexOf("]");

          // Malformed commands are reported before the admin check.
          if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                                              _badInsertCommandFound,
                                              params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
          }

          // The admin check is made for every USERSTATISTICS command.
          try {
              // Only administrators see the statistics.
              if (!isUserAdmin(req, res)) {
                  // Non-administrators see this message quoting the command text in place of the
                  // statistics.
                  String line = "<P>" + translator.str("unauthorised.error", "Unauthorised Inserter command:") + "<BR><I>&lt;!-- " +
                                orgline.substring(commentIndex + 4) +
                                "</I><P>";
                  // The message replaces the statistics in the page.
                  page.append(line);
                  // Stops before any statistics are gathered.
                  return line;
              }
          } catch (Exception e) {
              // If the admin check throws, the stack trace is printed and the command produces
              // nothing in the page.
              Utility.printStackTrace(e);
              // Nothing is appended on this path.
              return "";
          }

          // Shared monitor that tracks sessions.
          UserMonitor monitor = UserMonitor.getInstance();

          // Read once, so both rows show the same number.
          int activeCount = monitor.numOfActiveUsers();

          // Stays null when parsing fails, and the default layout is used.
          Hashtable params = null;

          // Parsing failures fall back to plain cells.
          try {
              // The bracketed data, as attribute text.
              String commandData = command.substring(startData + 1, endData);
              // Wrapped in parentheses for ParsedElement, as elsewhere.
              String peStr = new String("(" + commandData + ")");
              // Parses the wrapped text.
              ParsedElement parsedElement = new ParsedElement(peStr);

              // Attribute table for the layout options below.
              params = parsedElement.getAttribs();
          }
          catch (Exception e) {
              // Printed, then the default layout continues.
              Utility.printStackTrace(e);
          }

          // Plain cell tag unless a tdclass attribute is given.
          String TD = "<td>";
          // Plain row tag unless a trclass attribute is given.
          String TR = "<tr>";
          // Collects the table rows.
          StringBuffer sb = new StringBuffer(255);

          // Class attributes are applied only when the data parsed.
          if (params != null) {
              // Looked up by lower-case key.
              String tdClass = (String)params.get("tdclass");

              // Applied only when present.
              if (tdClass != null) {
                  // The attribute value is inserted into the markup without escaping.
                  TD = "<td class=\"" + tdClass + "\">";
              }

              // Looked up by lower-case key.
              String trClass = (String)params.get("trclass");

              // Applied only when present.
              if (trClass != null) {
                  // The attribute value is inserted into the markup without escaping.
                  TR = "<tr class=\"" + trClass + "\">";
              }
          }

          // Any "rows" attribute, whatever its value, selects the single-row layout; otherwise
          // label and count take two rows.
          if ((params != null) && (params.get("rows") != null)) {
              // Active User Sessions, label and count in one row
              sb.append("\n" + TR + TD + translator.str("inserter.activeusersessions", "Active User Sessions") + "</td>");
              // The count is formatted for the locale by the translator.
              sb.append("\n" + TD + translator.formatNum(activeCount) + "</td>");
              // Closes the single row.
              sb.append("\n</tr>");

          } else {
              // Active User Sessions, label and count in separate rows
              sb.append("\n" + TR + TD + translator.str("inserter.activeusersessions", "Active User Sessions") + "</td></tr>");
              // Second row: the count alone.
              sb.append("\n" + TR + TD + translator.formatNum(activeCount) + "</td>");
              // Closes the count row.
              sb.append("\n</tr>");
          }

          // Only table rows are produced; the page must supply the surrounding table element.
          String line = sb.toString();
          // Appended and returned.
          page.append(line);

          // The same string that was appended.
          return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    //
    //   This method implements the USERSHOMEURL substitution.
    //   When this method is called we use the username
    //   to retrieve the 'homepage' attribute from the UserBox.
    //
    //   If that attribute has a length we append it to the context path,
    //   otherwise we just append the context path.
    //
    //
    private String getUSERSHOMEURLSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        String username,
        Locale locale,
        HttpServletRequest req)
    {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");

        //------------ USERSHOMEURL
        command.substring(0, 8);
        // Only the bracket order is checked; the bracket content is not used.
        int startData = command.indexOf("[");
        // Position of the first "]".
        int endData = command.indexOf("]");

        // Same bracket-order check.
        if (endData < startData) {
              // Parameter array for the bad-command message.
              Object[] params = new Object[1];
              // Quotes the original command text after "<!--".
              params[0] = orgline.substring(commentIndex + 4);
              // Formats the bad-command message for the locale.
              String line = translator.format("inserter.badinsertcommandfound",
                             _badInsertCommandFound,
                             params);
              // The error message replaces the command in the page.
              page.append(line);
              // Returned for the standalone insert entry points.
              return line;
        }

        //------------ retrieve home page string from UserBox.
        UserBox ub = UserBox.getInstance();
        // Stays null if the lookup fails, which selects the context path below.
        String  line = null;

        // A lookup failure is only logged.
        try
        {
            // Looked up even for a null user name; the result is whatever UserBox returns or
            // throws for it.
            line = ub.getUserProperty(username, "homepage");
        }
        catch (UserException ue)
        {
            // Logged only; the context path is used instead.
            Utility.printStackTrace(ue);
        }

        // Prefixed to the homepage, the same rule _url applies for %USERSHOMEURL%.
        String contextPath = req.getContextPath();

        // An empty homepage is treated as missing.
        if(line != null  && line.length() != 0)
        {
            // One trailing slash is removed, so "/home/" yields "/webtop/home" under context
            // "/webtop".
            if (line.endsWith("/")) {
                // Drops the trailing slash.
                line = line.substring(0, line.length() - 1);
            }
            // Prefixes the context path.
            line = contextPath + line;
        }
        else
        {
            // we have no home page yet, use the context path
            line = contextPath;
        }

          // Appended and returned.
          page.append(line);
          // The same string that was appended.
          return line;
    }
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    private String getUSERSTIMEZONESubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        String username,
        Locale locale) {
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

        // i18n code
        NCWTranslator translator = _tranFactory.getTranslator(locale, "inserter");


        //------------ USERSTIMEZONE
        int startData = command.indexOf("[");
        // Only the bracket order is checked; the content is unused.
        int endData = command.indexOf("]");

        // Same bracket-order check.
        if (endData < startData) {
            // Parameter array for the bad-command message.
            Object[] params = new Object[1];
            // Quotes the original command text after "<!--".
            params[0] = orgline.substring(commentIndex + 4);
            // Formats the bad-command message for the locale.
            String line = translator.format("inserter.badinsertcommandfound",
                           _badInsertCommandFound,
                           params);
            // The error message replaces the command in the page.
            page.append(line);
            // Returned for the standalone insert entry points.
            return line;
        }

        //------------ get a list of timezones available
        UserBox ub = UserBox.getInstance();
        // The JVM's zone IDs are sorted, so the options appear in a stable order.
        String[] timeZones = Utility.sortStringArray(TimeZone.getAvailableIDs());
        // Stays null if the lookup fails.
        String userPreferdTimeZone = null;
        // A lookup failure leaves the preference null.
        try {
            // The stored preference is matched exactly against the zone IDs.
            userPreferdTimeZone = ub.getUserProperty(username, "timezone");
        }
        catch (UserException ue) {
            // Logged only; the server default is then marked.
            Utility.printStackTrace(ue);
        }

        //------------ write the html select to a string
        StringBuffer selectTimeZone = new StringBuffer();
        // The field name "timezone" is what the form submits.
        selectTimeZone.append("<SELECT NAME=\"timezone\">\n");
        // Decides which option gets SELECTED in the second loop.
        boolean timeZoneSelected = false;
        // First pass: whether the stored preference is among the JVM's IDs. If not, the server
        // default is marked instead.
        for (int i = 0; i < timeZones.length; i++) {
            // Exact, case-sensitive match.
            if (timeZones[i].equals(userPreferdTimeZone)) {
                // Found: the second loop marks the preference rather than the default.
                timeZoneSelected = true;
            }
        }

        // Second pass writes the options, skipping every ID that has an entry in
        // TimeZoneConstants' mapping.
        for(int i = 0; i < timeZones.length; i++) {
            // Only IDs with no entry in the mapping become options.
            if(TimeZoneConstants.getMapping().get(timeZones[i]) == null) {
                // Opens an option tag.
                selectTimeZone.append("<OPTION ");

                // Marks the stored preference when it is a known ID.
                if(timeZoneSelected && timeZones[i].equals(userPreferdTimeZone)) {
                    // Marks the preferred zone.
                    selectTimeZone.append("SELECTED");
                } else if((!timeZoneSelected) && timeZones[i].equals(TimeZone.getDefault().getID())) {
                    // Marks the server's default zone when the preference is absent or unknown.
                    selectTimeZone.append("SELECTED");
                }

                // Closes the opening tag.
                selectTimeZone.append("> ");
                // No value attribute is written, so the form submits the option's text, the zone
                // ID.
                selectTimeZone.append(timeZones[i]);
                // One option per line.
                selectTimeZone.append("\n");
            }
        }

        // Closes the select element.
        selectTimeZone.append("</SELECT>");

        //------------ return and append that option list
        String line = selectTimeZone.toString();
        // Appended and returned.
        page.append(line);

        // The same string that was appended.
        return line;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    /**
     * Tests if the uri requested is the waapi dtd file.
     * @param uri string containing the uri
     */
    private boolean isWaapiDtd(String uri)
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    {
        // Matches any path ending in the DTD name, so such requests skip the session check in
        // doGet.
        if(uri != null && uri.endsWith(_WAAPI_DTD)) //check for endsWith as dtd name shouldn't be anywhere but at end
        {
            // Such requests bypass the session check.
            return true;
        }

        // Any other path requires a valid session.
        return false;
    }

    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    /**
     * Tests if the uri requested is in the /public directory.
     * @param uri string containing the uri
     */
    private boolean isPublicAreaRequest(String uri)
    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    {
        // False unless the prefix test below succeeds.
        boolean isPublic = false;

        // Guards the prefix test below.
        if(PUBLIC_DIRECTORY != null) //if the directory is not null
        {
            //if the uri is not null and starts with
            if(uri != null && uri.startsWith(FWD_SLASH + PUBLIC_DIRECTORY + FWD_SLASH)) //"/public/"
            {
                // Requires the trailing slash, so "/public" itself and "/publicity.html" are not
                // public.
                isPublic = true;
            }
        }

        // doGet skips session validation when this is true.
        return isPublic;
    }

    /**
     * Decodes percent-escapes, then removes "." and ".." segments: "/public/%2E%2E/x.html" becomes
     * "/x.html". Any decoding or URI error returns null, which both access tests treat as a
     * non-public path.
     */
    private static String normalizedPath(String uri)
    {
        // Decoding and URI construction can both throw; either case yields null.
        try {
            // Building the URI from a path component re-quotes illegal characters, so normalize
            // works on the decoded path and getPath returns it decoded again.
            return new URI(null, null, URLDecoder.decode(uri, "UTF-8"), null).normalize().getPath();
        } catch (Exception e) {
            // Null makes both isWaapiDtd and isPublicAreaRequest return false, so doGet requires a
            // session.
            return null;
        }
    }


    //––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––
    //
    //   This method implements the SESSIONIDVAR substitution:
    //   it puts the session id into a Javascript variable for use
    //   later on in the page.
    //
    private String getSESSIONIDVARSubstitution(
        String command,
        String orgline,
        InserterPage page,
        int commentIndex,
        String username,
        HttpServletRequest req)
    {

        // Reuses the session the request already has, or creates one.
        String sessionId = req.getSession().getId();

        //  build the line such that its valid javascript
        String line = "var sessionID = \"" + sessionId + "\"\n";
        // The statement has no semicolon and ends with a newline, so it must sit inside a script
        // block where automatic semicolon insertion ends it.
        page.append(line);
        // The same string that was appended.
        return line;

    }

}
