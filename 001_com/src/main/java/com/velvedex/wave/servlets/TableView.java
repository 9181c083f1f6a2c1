/*
 * Serves an HTML page that wraps a generated table view of one entity in a page template. The
 * request path or the query parameters give the map, entity and datasource. validateView checks
 * map access, view access and datasource availability, and writes an error page at the first
 * failure. generatePage then loads a locale-specific template file, or a built-in fallback when
 * the file can't be read. It asks TableViewHandler for the table markup and replaces each "<!--
 * INSERT:... -->" comment with that markup, with escaped labels or with the product id.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Creates an HTML page containing a statically generated TableView.
 */

public class TableView extends NCOHandlerServlet implements InserterConstants {

    /**
     * Translator factory shared by the page-title, label, fallback-page and error-message lookups,
     * all of which use the "tableview" bundle.
     */
    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
            .getInstance();

    // Delimiters to recognized substituted entries in Table View page
    protected static final String _INSERT_START_PART = "<!-- INSERT:";

    /**
     * Full inserter tokens. Only their lengths are used, to skip past a whole token once
     * insertData has written its replacement.
     */
    protected static final String _TABLEVIEW_PAGE_TITLE = "<!-- INSERT:TABLEVIEW_PAGE_TITLE -->";

    protected static final String _VIEWNAME = "<!-- INSERT:VIEWNAME -->";

    protected static final String _ENTITYNAME = "<!-- INSERT:ENTITYNAME -->";

    protected static final String _DATASOURCE = "<!-- INSERT:DATASOURCE -->";

    protected static final String _PRODUCTID = "<!-- INSERT:PRODUCTID -->";

    protected static final String _TABLEVIEW = "<!-- INSERT:TABLEVIEW -->";

    /**
     * Token suffixes that follow "<!-- INSERT:". insertData compares them against the upper-cased
     * line at the offset just after that prefix.
     */
    protected static final String _TABLEVIEW_PAGE_TITLE_PART = "TABLEVIEW_PAGE_TITLE -->";

    protected static final String _VIEWNAME_PART = "VIEWNAME -->";

    protected static final String _ENTITYNAME_PART = "ENTITYNAME -->";

    protected static final String _DATASOURCE_PART = "DATASOURCE -->";

    protected static final String _PRODUCTID_PART = "PRODUCTID -->";

    protected static final String _TABLEVIEW_PART = "TABLEVIEW -->";

    // Lengths of the previously defined delimiters.
    protected static final int _TABLEVIEW_PAGE_TITLE_LEN = _TABLEVIEW_PAGE_TITLE
            .length();

    protected static final int _VIEWNAME_LEN = _VIEWNAME.length();

    protected static final int _ENTITYNAME_LEN = _ENTITYNAME.length();

    protected static final int _DATASOURCE_LEN = _DATASOURCE.length();

    protected static final int _PRODUCTID_LEN = _PRODUCTID.length();

    protected static final int _TABLEVIEW_LEN = _TABLEVIEW.length();

    /**
     * Length of "<!-- INSERT:", which is 12. processLine adds it to a match position to reach the
     * suffix, for example position 1 becomes offset 13.
     */
    protected static final int _INSERT_START_LEN = _INSERT_START_PART.length();

    /**
     * Base directory for the template file. It is read once when the class loads, so a changed
     * property needs a reload to take effect.
     */
    protected static final String _fileBase = WebtopProps.getInstance()
            .getFileProperty("system.directory");

    protected static final String _tableviewFileName = "tableview.html";

    EntityEngine ee = EntityEngine.getInstance();

    MapBox mapbox = MapBox.getInstance();

    ViewBox viewbox = ViewBox.getInstance();

    UserBox _userBox = UserBox.getInstance();

    String _productId = Identity.getProduct();

    protected NCWDataSourceFactory _dataSourceFactory = NCWDataSourceFactory
            .getInstance();

    /**
     * English defaults passed to the translator. The "Base" variants are MessageFormat patterns,
     * where ''{0}'' renders the map, view or entity name inside single quotes.
     */
    protected String _viewErrorMessage = "Either you do not have the required access permissions to view this table, or the required view for this table is invalid.";

    protected String _viewBaseErrorMessage = "Either you do not have the required access permissions to view this table, or the view ''{0}'' required for this table is invalid.";

    protected String _mapErrorMessage = "Either you do not have the required access permissions to view this table, or the map name associated with this table is invalid.";

    protected String _mapBaseErrorMessage = "Either you do not have the required access permissions to view this table, or the map name ''{0}'' associated with this table is invalid";

    protected String _entityErrorMessage = "{0} was unable to display the requested table as this requires access to an inaccessible enitity.";

    protected String _entityBaseErrorMessage = "{0} was unable to display the requested table as this requires access to an inaccessible entity ''{1}''.";

    /**
     * Default MessageFormat pattern for the page title: {0} is the view, {1} the entity and {2}
     * the datasource.
     */
    private String defaultTitle = "View {0} of entity {1} at datasource {2}";

    /**
     * Static and shared by every instance. setPrintTableHeader only ever sets it to true, so once
     * set it stays set for the life of the class.
     */
    protected static boolean _printTableTitle = false;

    protected static boolean _useFile = false;

    public synchronized void init(ServletConfig config)
            throws ServletException {
        // The parent servlet must be initialised before the title flag is read.
        super.init(config);
        setPrintTableHeader();
    }

    /**
     * Loads the template chosen by the file translator for this locale under the system directory.
     * When the file is missing or unreadable it logs the error and returns the built-in fallback
     * page instead.
     */
    protected String getBasePage(Locale locale) {
        String fileContent = null;
        try {
        	
            NCWFileTranslator fileTranslator = NCWTranslatorFactory.getInstance().getFileTranslator(locale, _fileBase);
            fileContent = Utility.readFile(fileTranslator.getFile(_tableviewFileName).getAbsolutePath());
            return fileContent;
        } catch (FileNotFoundException FNFE) {
            LogFile.println("No table-view file." + FNFE.getMessage());
        } catch (IOException IOEx) {
            LogFile.println("Unable to read table-view file." + IOEx.getMessage());
        }
        
        return getFallBackPage(locale);

    }

    /**
     * Builds the built-in page template used when no template file can be
     * read or processed.
     */
    protected String getFallBackPage(Locale locale) {
        // The inserters here are lower case. They still match, because processLine upper-cases
        // each line before it searches for "<!-- INSERT:".
        NCWTranslator translator = _tranFactory.getTranslator(locale,
                "tableview");
        StringBuffer buffer = new StringBuffer();
        // With the title flag set, the title is built from the view, entity and datasource
        // inserters. Otherwise it is the product id followed by a translated " Table View" label.
        if (_printTableTitle) {
            buffer.append("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head><title>");
            buffer.append(MessageFormat.format(translator.str(
                    "tableview.page.title", defaultTitle),
                    "<!-- insert:viewname -->", "<!-- insert:entityname -->",
                    "<!-- insert:datasource -->"));
            buffer.append("</title>");
            buffer.append("</head><body>");
        } else {
            buffer.append("<html lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head><title>");
            buffer.append("<!-- insert:productid --> ");
            buffer.append(translator.str("getfallbackpage.tableview",
                    " Table View"));
            buffer.append("</title>");
            buffer.append("</head>");
            buffer.append("<body>");
        }

        // The table markup is always placed straight in the body, after the optional title part.
        buffer.append("<!-- insert:tableview -->");
        buffer.append("</body></html>");
        return buffer.toString();
    }

    /**
     * Reads the system property printtabletitle. When it is "1" the fallback
     * page titles itself with the view, entity and datasource names.
     * Defaults to false.
     */

    protected void setPrintTableHeader() {
        // Stays 0 when the property is missing or not an integer, so the flag is left unchanged.
        // "1" and "01" both parse to 1 and turn it on.
        int printTabTit = 0;
        String tableTitle = System.getProperty(
                "printtabletitle", "0");
        try {
            printTabTit = Integer.parseInt(tableTitle);
        } catch (NumberFormatException NFE) {
            LogFile
                    .println("Error while parsing System property printtabletitle."
                            + NFE.getMessage());
        }

        if (printTabTit == 1) {
            _printTableTitle = true;
        }

    }

    /**
     * Handles the request in order: session check, locale and encoding, user name, parsing of the
     * map, entity and datasource, datasource defaulting, validation, then page generation. Each
     * early return means a response has been dealt with by the check that failed.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        if (!validateSession(req, res))
            return;
        Locale locale = I18NLocale.getLocale(req);
        // Sets UTF-8 before getUserName or any getParameter call, so that parameters are decoded
        // with it.
        req.setCharacterEncoding("UTF-8");
        setNoCache(res);

        String username = getUserName(req, res);
        if (username == null)
            return;

        String uri = req.getRequestURI();
        String servname = req.getServletPath();
        // Takes the part of the URI after the context and servlet path. For
        // "/ctx/tableview/m1/ent/ds1" with context "/ctx" and servlet "/tableview" this is
        // "/m1/ent/ds1".
        String fullname = uri.substring((req.getContextPath() + servname)
                .length());

        String viewname = "";
        String mapname = "";
        String entityname = "";
        String datasource = "";
        java.util.Map columnEntities = null;

        // Strips a single leading slash, so "/m1/ent/ds1" becomes "m1/ent/ds1". An empty path
        // stays empty and falls through to the query parameters below.
        if ("".equals(fullname) || fullname.charAt(0) != '/') {
            // do nothing.
        } else {
            fullname = fullname.substring(1);
        }

        int i = fullname.indexOf('/');
        // With no slash left, the values come from the map, entity and datasource parameters. The
        // map parameter is used as it is, while the other two pass through x_www_form_decode,
        // which turns null into "".
        if (i == -1) {
            mapname = req.getParameter("map");
            entityname = x_www_form_decode(req.getParameter("entity"));
            datasource = x_www_form_decode(req.getParameter("datasource"));
        } else {
            // Path form "map/entity[/datasource]". For "m1/ent/ds1", i is 2 and j starts as 3
            // within "ent/ds1", then becomes 5. The entity is substring(3,6)="ent" and the
            // datasource is substring(7)="ds1". Any further slashes stay inside the datasource.
            mapname = fullname.substring(0, i);
            int j = fullname.substring(i + 1).indexOf('/');
            if (j == -1) {
                entityname = x_www_form_decode(fullname.substring(i + 1));
            } else {
                j = i + j;
                entityname = x_www_form_decode(fullname
                        .substring(i + 1, j + 1));
                datasource = x_www_form_decode(fullname.substring(j + 2));
            }
        }
        // With no datasource given, it falls back to the OS of the entity's view. Any failure here
        // is only logged and leaves the datasource empty, and insertData later labels that case
        // with the factory's default datasource.
        if (datasource == null || "".equals(datasource))
            try {
                String viewName = ee.getEntityView(entityname, null);
                View v = viewbox.getView(viewName);
                datasource = v.getOS();
            } catch (Exception ex) {
                LogFile
                        .println("Error attempting to set the datasource name:"
                                + ex.getMessage());
            }

        // This method prints out an error message on the screen and returns
        // null if the specified map/entity/view is invalid.
        if ((viewname = validateView(req, username, mapname, entityname,
                datasource, res, locale)) == null)
            return;

        // Per-entity column selection from the request. getTableView looks it up by entity name
        // and expects an int[] value.
        columnEntities = getEntityColumns(req);

        generatePage(mapname, viewname, entityname, datasource, res, username,
                columnEntities, req);

    }

    /**
     * Template loading and table generation happen only after validation has passed, because
     * validateView may already have written an error response.
     */
    protected void generatePage(String mapname, String viewname,
            String entityname, String dataSource, HttpServletResponse res,
            String username, java.util.Map columnEntities,
            HttpServletRequest req) throws IOException {

        Locale locale = I18NLocale.getLocale(req);
        String page = getBasePage(locale);
        HttpSession session = req.getSession();
        res.setContentType("text/html; charset=utf-8");

        // -1 marks "no limit". A missing or non-numeric maxrows stays -1, and getTableView only
        // forwards values above zero.
        int maxRows = -1;
        String maxRowsParam = req.getParameter("maxrows");
        if (maxRowsParam != null) {
            try {
                maxRows = Integer.parseInt(maxRowsParam);
            } catch (Exception e) {
                maxRows = -1;
            }
        }

        String tableViewOptions = req.getParameter("tableviewoptions");

        PrintWriter out = res.getWriter();

        String table = getTableView(mapname, entityname, username,
                columnEntities, session, dataSource, tableViewOptions, maxRows);

        String processedPage = getProcessedPage(table, viewname, entityname,
                dataSource, page, locale);

        // The processed page is written in one print, then the writer is closed, which ends the
        // response.
        out.print(processedPage);

        // Release the resources.
        out.close();

    }

    /**
     * Replaces the inserter comments of the page template line by line. If
     * the template holds an unknown inserter, the fallback page is used
     * instead.
     */
    protected String getProcessedPage(String table, String viewname,
            String entityname, String dataSource, String page, Locale locale) {
        // The tokenizer splits on both CR and LF, so line breaks and empty lines are dropped and
        // the output page is the template lines joined with no separators.
        String line = null;
        StringBuffer buffer = new StringBuffer(1024);
        StringTokenizer tokeniser = new StringTokenizer(page, "\n\r");
        try {
            while (tokeniser.hasMoreTokens()) {
                line = tokeniser.nextToken();
                line = checkLine(line, table, viewname, entityname, dataSource,
                        locale);
                buffer.append(line);
            }
        } catch (IOException IOEx) {
            Utility.printStackTrace(IOEx);
            // Means that something was wrong with the page template.
            // Use the fallback mechanism.
            page = getFallBackPage(locale);
            tokeniser = new StringTokenizer(page, "\n\r");
            buffer = new StringBuffer(1024);
            while (tokeniser.hasMoreTokens()) {
                line = tokeniser.nextToken();
                // In the fallback pass a failing line is logged and copied through unchanged, so
                // this loop always completes.
                try {
                    line = checkLine(line, table, viewname, entityname,
                            dataSource, locale);
                } catch (IOException Ex) {
                    // Log the error and keep the line as it is
                    LogFile
                            .println("Error while parsing line of tableview template. Unknown inserter command."
                                    + Ex.getMessage());
                }
                buffer.append(line);
            }

        }

        return buffer.toString();
    }

    /**
     * Helper method to identify the inserter lines.
     * 
     * @param line -
     *            The line to classify.
     * @return the processed line if it holds a comment, the line unchanged
     *         otherwise.
     * @throws IOException
     */
    private String checkLine(String line, String table, String viewName,
            String entityName, String dataSource, Locale locale)
            throws IOException {
        // Only lines holding an HTML comment opener are scanned. Others are returned as they are,
        // which skips the upper-casing and searching for plain lines.
        int startIndex = -1;
        if ((startIndex = line.indexOf("<!--")) == -1)
            return line;

        return processLine(line, table, viewName, entityName, dataSource,
                locale);
    }

    /**
     * Method to replace inserter strings with the reported data or labels.
     * 
     * @param line
     *            The line to process.
     * @param table
     *            The full string generation for the View Table.
     * @param viewName
     *            The view name to display.
     * @param entityName
     *            The entity name to display.
     * @param dataSource
     *            The datasource to display.
     * 
     */
    private String processLine(String line, String table, String viewName,
            String entityName, String dataSource, Locale locale)
            throws IOException {
        // Searching happens on the upper-cased copy, but text is copied from the original line.
        // Both are indexed with the same positions, which relies on upper-casing keeping every
        // index in place.
        String uline = line.toUpperCase();

        StringBuffer buffer = new StringBuffer(256);

        int location = 0;
        int lastLocation = 0;
        int insertLength = 0;
        // For "a<!-- insert:viewname -->b", the match is found at 1 and "a" is copied. insertData
        // reads the suffix at 13 and returns 24, so scanning resumes at 25 and the trailing "b" is
        // appended after the loop.
        while ((location = uline.indexOf(_INSERT_START_PART, lastLocation)) >= 0) {
            buffer.append(line.substring(lastLocation, location));
            insertLength = insertData(uline, location + _INSERT_START_LEN,
                    buffer, table, viewName, entityName, dataSource, locale);
            lastLocation = location + insertLength;
        }
        buffer.append(line.substring(lastLocation));

        return buffer.toString();
    }

    /**
     * Appends a translated label, a space and the escaped value, for example "View: orders". A
     * null value is appended by StringBuffer as the text "null".
     */
    private void insertLabelText(StringBuffer buffer, Locale locale,
            String label, String defaultLabel, String text) {
        NCWTranslator translator = _tranFactory.getTranslator(locale,
                "tableview");
        String labelText = translator.str(label, defaultLabel);
        buffer.append(labelText);
        buffer.append(" ");
        buffer.append(escapeHtml(text));
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes with entities.
     * Every other character is copied unchanged. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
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
     * Writes the replacement for the inserter whose suffix starts at startPoint and returns the
     * length of the full token, so the caller can skip it. The suffixes are tested in a fixed
     * order, and the first match wins.
     */
    private int insertData(String uline, int startPoint, StringBuffer buffer,
            String table, String viewName, String entityName,
            String dataSource, Locale locale) throws IOException {

        if (uline.startsWith(_TABLEVIEW_PAGE_TITLE_PART, startPoint)) {
            buffer.append(generatePageTitle(viewName, entityName, dataSource,
                    locale));
            return _TABLEVIEW_PAGE_TITLE_LEN;
        } else if (uline.startsWith(_VIEWNAME_PART, startPoint)) {
            insertLabelText(buffer, locale, "insertdata.text.view", "View:",
                    viewName);
            return _VIEWNAME_LEN;
        } else if (uline.startsWith(_ENTITYNAME_PART, startPoint)) {
            insertLabelText(buffer, locale, "insertdata.text.entity", "Entity:",
                    entityName);
            return _ENTITYNAME_LEN;
        } else if (uline.startsWith(_DATASOURCE_PART, startPoint)) {
            // With no datasource name, the factory's default datasource name is shown. If that
            // lookup throws, the trace is printed and nothing is written for this inserter, but
            // the token is still skipped.
            if (dataSource == null || "".equals(dataSource)) {
                try {
                    NCWDataSource ds = _dataSourceFactory.getDefaultDataSource();
                    insertLabelText(buffer, locale,
                            "insertdata.text.datasource", "DataSource:", ds.getName());
                }

                catch (Exception e) {
                    Utility.printStackTrace(e);
                }
            } else{
                insertLabelText(buffer, locale, "insertdata.text.datasource",
                        "DataSource:", dataSource);
            }
            return _DATASOURCE_LEN;
        } else if (uline.startsWith(_PRODUCTID_PART, startPoint)) {
            // The product id and table markup are inserted without escaping. The table is markup
            // generated by TableViewHandler.
            buffer.append(_productId);
            return _PRODUCTID_LEN;
        } else if (uline.startsWith(_TABLEVIEW_PART, startPoint)) {
            buffer.append(table);
            return _TABLEVIEW_LEN;
        }

        // If we reached here then it means that an invalid insertion command has
        // been specified.
        // So, log the problem and fail.
        LogFile.println("TableView:Invalid insertion command:"
                + uline.substring(startPoint));
        // The IOException makes getProcessedPage switch to the fallback page.
        throw new IOException("Invalid insertion in line " + uline);
    }

    private String generatePageTitle(String viewName, String entityName,
            String dataSource, Locale locale) {
        NCWTranslator translator = _tranFactory.getTranslator(locale,
                "tableview");
        // The translated title pattern receives the escaped view, entity and datasource names as
        // {0}, {1} and {2}.
        return MessageFormat.format(translator.str("tableview.page.title",
                defaultTitle), escapeHtml(viewName), escapeHtml(entityName),
                escapeHtml(dataSource));
    }

    protected String getTableView(String mapname, String entityname,
            String username, java.util.Map columnEntities, HttpSession session,
            String dataSource, String tableViewOptions, int maxRows) {

        // Builds the handler command as "map/entity" with optional suffixes, for example
        // "m1/ent/maxrows=50/tableviewoptions=x" when maxRows is 50 and options "x" are given.
        String commandData = mapname + "/" + entityname;
        int[] columns = null;

        if (maxRows > 0) {
            commandData = commandData + "/maxrows=" + maxRows;
        }
        if (tableViewOptions != null && !"".equals(tableViewOptions)) {
            commandData = commandData + "/tableviewoptions=" + tableViewOptions;
        }

        // The two -1 arguments are passed through to TableViewHandlerRequest as they are.
        TableViewHandlerRequest request = new TableViewHandlerRequest(
                commandData, username, dataSource, -1, -1, session);

        // Column restrictions apply only when the map has an entry for this exact entity name.
        // Otherwise no columns are set on the request.
        if (columnEntities != null) {
            columns = (int[]) columnEntities.get(entityname);
            if (columns != null) {
                request.setColumns(columns);
            }
        }

        Locale locale = null;
        String responseString = null;
        // Uses the session locale when a session exists, and the JVM default locale otherwise.
        if (session != null) {
            locale = I18NLocale.getLocale(session);
        } else {
            locale = Locale.getDefault();
        }

        TableViewHandlerResponse handlerResponse = TableViewHandler
                .getTableView(request, locale);
        // A null handler response is shown as the datasource-unavailable message in place of the
        // table.
        if (handlerResponse != null) {
            responseString = handlerResponse.getResponseString();
        } else {
            responseString = getDataSourceUnavilableMessage(locale, dataSource);
        }

        return responseString;
    }

    protected String getDataSourceUnavilableMessage(Locale locale,
            String datasourceName) {
        NCWTranslator translator = _tranFactory.getTranslator(locale,
                "tableview");
        // The datasource name is escaped before it is formatted into the translated unavailable
        // pattern, which has TableViewHandler's constant as its default.
        Object[] args = { escapeHtml(datasourceName) };
        String errorString = MessageFormat.format(translator.str(
                "datasource.message.unavailable",
                TableViewHandler.DATASOURCE_UNAVAILABLE_STRING), args);
        return errorString;
    }

    public String getServletInfo() {
        return "TableView Servlet";
    }

    /**
     * Decodes form encoding. Returns "" for null, and returns the input unchanged, apart from '+'
     * becoming a space, when it holds no '%'.
     */
    protected String x_www_form_decode(String input) {
        if (input == null) {
            return "";
        }

        // Turns '+' into spaces and each run of "%XX" escapes into the
        // characters that those UTF-8 bytes encode.

        StringBuffer sb = null;
        int index = 0;
        int oldindex = 0;

        input = input.replace('+', ' ');
        index = input.indexOf('%', 0);
        if (index == -1) {
            Utility.debug(8, "No conversion required for " + input);
            return input;
        }

        // Each pass copies the plain text before the next '%', then decodes the whole run of
        // adjacent "%XX" escapes as one UTF-8 byte sequence. This is needed because a multi-byte
        // character such as "%C3%A9" only decodes correctly when its bytes are decoded together.
        do {

            if (sb == null) {
                sb = new StringBuffer();
            }

            sb.append(input.substring(oldindex, index));
            int start = index;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            do {
                // Each escape is the two hex digits after '%'. Index moves by 3 per escape, so
                // "%C3%A9" gives two bytes and ends at index 6.
                bytes.write(Integer.parseInt(input.substring(index + 1, index + 3), 16));
                index += 3;
            } while (input.startsWith("%", index));
            String ss = input.substring(start, index);

            String c = new String(bytes.toByteArray(), Charset.forName("UTF-8"));

            if (Utility.debug())
                Utility.debug(8, "Converted \"" + ss + "\" to:'" + c
                        + "'");

            sb.append(c);

            // Scanning resumes after the decoded run. When no '%' remains, the text after it is
            // appended after the loop.
            oldindex = index;
            index = input.indexOf('%', oldindex);

        } while (index != -1 || index >= input.length());

        sb.append(input.substring(oldindex));
        return sb.toString();
    }

    /**
     * Returns the table-view associated with the entity. rturns null if the
     * map, the entity or the specified view of the entity is invalid, or if
     * the datasource is unknown or unavailable. Also prints out an
     * error-message on the screen.
     * 
     * @return The associated table view or null if invalid.
     */
    protected String validateView(HttpServletRequest req, String username,
            String mapname, String entityname, String datasourceName,
            HttpServletResponse res, Locale locale) throws IOException,
            ServletException {

        // Checks run in this order: map access, entity lookup and view access, datasource lookup,
        // datasource availability. Each failure writes an error page with the translated "Unable
        // to access table" heading and returns null.
        String viewname = null;
        NCWTranslator translator = _tranFactory.getTranslator(locale,
                "tableview");
        String err = translator.str("validateview.unableaccesstable",
                "Unable to access table");

        // An empty or null map name gets the generic message, and any other name is escaped into
        // the named variant.
        if (!mapbox.accessible(username, mapname)) {
            String errorMessage = "";
            if (mapname != null && !mapname.equals("")) {
                errorMessage = MessageFormat.format(translator.str(
                        "tableview.mapnameinvalid", _mapBaseErrorMessage),
                        escapeHtml(mapname));
            } else {
                errorMessage = translator.str(
                        "tableview.mapnameinvalid.default", _mapErrorMessage);
            }
            errorMessage(req, res, err, errorMessage,
                    false, null, null);
            return null;
        }

        try {
            Utility.debug(8, "Creating table for entity \""
                    + entityname + "\"");

            // A null second argument is passed to the entity engine. An unknown entity throws
            // NoSuchEntityException, which is caught below.
            viewname = ee.getEntityView(entityname, null);

            if (!viewbox.accessible(username, viewname)) {
                String errorMessage = "";
                if (viewname != null && !viewname.equals("")) {
                    errorMessage = MessageFormat.format(translator.str(
                            "tableview.reqviewis", _viewBaseErrorMessage),
                            escapeHtml(viewname));
                } else {
                    errorMessage = translator.str(
                            "tableview.reqviewinvalid.default",
                            _viewErrorMessage);
                }
                errorMessage(req, res, err, errorMessage,
                        false, null, null);
                return null;
            }
        } catch (NoSuchEntityException nsee) {
            String errorMessage = "";
            if (entityname != null && !(entityname.length() == 0)) {
                // The product id fills {0} and the escaped entity name fills {1} of the entity
                // message pattern.
                errorMessage = MessageFormat.format(translator.str(
                        "tableview.inaccessibleentity", _entityBaseErrorMessage),
                        _productId, escapeHtml(entityname));
            } else {
                errorMessage = MessageFormat.format(translator.str(
                        "tableview.inaccessibleentity.default",
                        _entityErrorMessage), _productId);
            }

            errorMessage(req, res, err, errorMessage,
                    false, null, null);

            return null;
        }

        //check datasource availability

        NCWDataSource dataSource = null;
        try {
            // An exception from the lookup is reported as an unknown datasource. The stack trace
            // is printed only when debug output is on.
            dataSource = _dataSourceFactory.getDataSource(datasourceName);
        } catch (Exception e) {
            if (Utility.debug())
                Utility.printStackTrace(e);

            Object[] args = { escapeHtml(datasourceName) };
            String errorString = MessageFormat.format(translator.str(
                    "datasource.message.unknown",
                    TableViewHandler.DATASOURCE_UNKNOWN_STRING), args);

            errorMessage(req, res, err, errorString, false,
                    null, null);
            return null;
        }
        try {
            // A null datasource, a negative availability result and an exception from the check
            // all produce the same unavailable message.
            if (dataSource == null || !dataSource.isInAvailable()) {

                Object[] args = { escapeHtml(datasourceName) };
                String errorString = MessageFormat.format(translator.str(
                        "datasource.message.unavailable",
                        TableViewHandler.DATASOURCE_UNAVAILABLE_STRING), args);
                errorMessage(req, res, err, errorString, false,
                        null, null);
                return null;
            }

        } catch (Exception e) {
            Object[] args = { escapeHtml(datasourceName) };
            String errorString = MessageFormat.format(translator.str(
                    "datasource.message.unavailable",
                    TableViewHandler.DATASOURCE_UNAVAILABLE_STRING), args);
            errorMessage(req, res, err, errorString, false,
                    null, null);
            return null;

        }

        // On success the entity's view name is returned. doGet passes it on to the page title and
        // the view-name inserter.
        return viewname;
    }
}
