package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.ncw.datasource.NCWUpdateResponse;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.servlets.NCOHandlerServlet;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SqlBench servlet.
 * Lets users with ISQL access run SQL statements against a data source.
 * <p>
 * Both <code>doPost()</code> and <code>doGet()</code> pass the request to
 * <code>processRequest()</code>, which validates the session and checks that an
 * administrator is logged in. If the user has ISQL access on at least one data source
 * the query form is displayed, otherwise an error is shown.
 * <p>
 * For a POST request the submitted query is executed through <code>printResultStuff()</code>
 * and the results are displayed below the form. A GET request displays the form with an
 * empty results area.
 */
public class SqlBench extends NCOAdminServlet
{
    private static String pageAction = "<FORM action=./SqlBench/ METHOD=POST>";
    private String pageTitle = "Event Database Access";
    private String errorReturnValue = "Return to " + this.pageTitle;
    protected String REQUEST_PROCESS_FAILED_EXCEPTION = "Failed to execute ''{0}'' ";
    protected String REQUEST_PROCESS_FAILED_EXCEPTION4t = "Likely cause is a parse error.";
    protected String REQUEST_PROCESS_PROMPT = "\n>";
    protected String REQUEST_PROCESS_SUCCESS2t = "Executed";
    protected String REQUEST_PROCESS_SUCCESS3 = " ''{0}''";
    protected String NO_RESULTS1 = "\n>''{0}'' ";
    protected String NO_RESULTS2t = "returned no results.";
    protected String NO_ACCESS = "This form can only be used by users allowed ISQL access!";

    /**
     * Initializes the servlet
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Registering the form action and the error value lets the base class build its pages and
        // return links for this servlet.
        super.registerAction(pageAction);
        super.registerErrorValue(errorReturnValue);
    }

    /**
     * Submits the database query and displays the query results in a text area box.
     * <p>
     * The POST request has a parameter <code>Op</code> which is used to distinguish if the request was a
     * query submission or if the user selected the return button.
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     */
    public void doPost(HttpServletRequest REQ, HttpServletResponse RES) throws ServletException, IOException
    {
        // The encoding must be set before the first parameter is read, otherwise non-ASCII query
        // text is decoded with the container default.
        REQ.setCharacterEncoding("UTF-8");
        processRequest(REQ, RES, true);
    }

    /**
     * Displays the query form with an empty results area; no query is executed.
     */
    public void doGet(HttpServletRequest REQ, HttpServletResponse RES) throws ServletException, IOException
    {
        REQ.setCharacterEncoding("UTF-8");
        processRequest(REQ, RES, false);
    }

    /**
     * Processes the request from either the doGet or doPost methods.  The order of the processing of this
     * method is <br>
     * 1.  Validate the login session, stop if it is not valid. <br>
     * 2.  Verify that the user is an administrator, stop if not. <br>
     * 3.  Get the request parameter '<code>Op</code>'. If <code>Op</code> is found
     * and is exactly the return button value then return the user to the admin menu page.<br>
     * 4.  If <code>Op</code> is not the return button value then process the main page.
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @param isPost if true then the submitted query is executed and its results displayed.
     */
    public void processRequest(HttpServletRequest REQ, HttpServletResponse RES, boolean isPost) throws ServletException,
            IOException
    {
        setNoCache(RES);
        if (!validateSession(REQ, RES))
        {
            return;
        }
        if (!isUserAdmin(REQ, RES))
        {
            return;
        }
        String value = REQ.getParameter("Op");
        // The return button is handled before the page is built, so nothing is written to the
        // response on that path.
        if ((value != null) && (value.equals(returnValue)))
        {
            gotoAdminMenuURL(REQ, RES);
            return;
        }
        try
        {
            processMainPage(REQ, RES, isPost);
        }
        catch (Exception e)
        {
            // Only the message is kept when the exception is wrapped, so the cause and its stack
            // trace are lost here.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Outputs the page header.
     * 
     * @param request the request, used to determine the locale.
     * 
     * @param out 
     *        The <code>PrintWriter</code> for the 
     *        <code>HttpServletResponse</code>. 
     * 
     * @param title String that goes into the title of the form. 
     *
     * @param section optional section appended to the title.
     * 
     * @param script optional JavaScript written into the page head.
     */
    public void pageHeading(HttpServletRequest request, PrintWriter out, String title, String section, String script)
    {
        Locale locale = com.velvedex.ncw.i18n.I18NLocale.getLocale(request);
        out.print("<HTML lang=\"" + Utility.getLang(locale) + "\" dir=\"" + Utility.getPageOrientation(locale)
                + "\"><head><TITLE>");

        if (title != null)
        {
            out.print(title);
        }
        if (section != null)
        {
            out.print(" - " + section);
        }
        out.println("</TITLE>");

        // Write the script:
        if (script != null)
        {
            out.println("<script language=\"JavaScript\">");
            out.println(script);
            out.println("</script>");
        }

        // Write the style sheet:
        out.println("<link rel=stylesheet TYPE=\"text/css\" href=\"" + NCW_STYLESHEET + "\" title=\"Default\">");
        out.println("<link rel=stylesheet TYPE=\"text/css\" href=\"" + NCW_MESSAGES_STYLESHEET
                + "\" title=\"Default\">");

        out.println("</head>");
        // The body calls init(), so every page written through this header must also supply an
        // init function in its script, or the browser reports a script error.
        out.println("<body class=\"base\" onload=\"init();\">");
    }

    /**
     * Processes the main page for the SqlBench servlet. If the user has ISQL access on any data source
     * the <code>printSQLForm</code> method displays the query form, otherwise an error is shown.
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @param isPost if true then the submitted query is executed and its results displayed.
     */
    private void processMainPage(HttpServletRequest REQ, HttpServletResponse RES, boolean isPost)
            throws ServletException, IOException, Exception
    {
        Locale locale = com.velvedex.ncw.i18n.I18NLocale.getLocale(REQ);
        NCWTranslator translator = _tranFactory.getTranslator(locale, "sqlbench");

        // This has no effect, because processRequest has already read the Op parameter.
        REQ.setCharacterEncoding("UTF-8");
        RES.setContentType("text/html; charset=utf-8");
        PrintWriter out = RES.getWriter();

        // scrolls the results area to the bottom when the page loads
        StringBuffer scriptBuffer = new StringBuffer("\nfunction init()");

        scriptBuffer.append("\n{");
        scriptBuffer.append("\n var resultsArea = document.getElementById('results');");
        scriptBuffer.append("\n resultsArea.scrollTop=resultsArea.scrollHeight;");
        scriptBuffer.append("\n}");

        // This is checked once over all data sources; the chosen data source is checked again
        // when the query runs.
        if (isISQLEnabled(REQ, RES))
        {
            pageHeading(REQ, out, translator.str("sqlbench.sqlworkbench", this.pageTitle), null, scriptBuffer.toString());
            out.println(pageAction);
            printSQLForm(out, REQ, RES, isPost);
            out.println("</form></body></html>");
            out.close();
            return;
        }
        else
        {
            printNoISQLForm(out, REQ, RES, locale);
            out.close();
        }
    }

    /**
     * Called to display the results of the query
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @param out PrintWriter to the HttpServletResponse
     */
    private void printResultStuff(HttpServletRequest REQ, HttpServletResponse RES, PrintWriter out)
            throws ServletException, IOException
    {
        NCWTranslator translator = _tranFactory.getTranslator(com.velvedex.ncw.i18n.I18NLocale.getLocale(REQ),
                "sqlbench");

        String queryString = REQ.getParameter("query");
        String resultsString = REQ.getParameter("results");
        String osName = REQ.getParameter("osname");
        StringBuffer resultsBuf = new StringBuffer();

        if ((queryString == null) || (queryString.length() == 0))
        {
            out
                    .println("<tr><td class=\"\" ><textarea  READONLY align=\"center\" id =\"results\" name=\"results\" cols=\"80\" rows=\"10\"  wrap=\"off\"></textarea></td></tr>");
            return;
        }

        // With no earlier results, resultsString is set but never used, so the buffer starts with
        // the divider instead of the query echo. Otherwise the old transcript, a divider and the
        // new query are chained, so each POST appends to the history.
        if (resultsString == null)
        {
            resultsString = queryString;
        }
        else
        {
            // The transcript grows with every submit because the read-only results textarea is
            // posted back as the "results" parameter.
            resultsBuf.append(resultsString).append(
                    "\n----------------------------------------------------------------------\n").append(queryString);
        }
        resultsBuf.append("\n----------------------------------------------------------------------");
        NCWDataSourceFactory ncwDataSourceFactory = NCWDataSourceFactory.getInstance();

        // A data source that is down is reported inside the results area instead of failing the
        // request, so the transcript survives.
        if (!ncwDataSourceFactory.isDataSourceAvailable(osName))
        {
            final Object[] args =
            { osName };
            resultsBuf.append(translator.format("datasourcefactory.unabletoprocrequest",
                    "Unable to process request since data source {0} is down.", args));
        }
        else if (!isISQLEnabled(REQ, RES, osName))
        {
            resultsBuf.append(translator.str("sqlbench.formforuserswithallowisqlaccess", NO_ACCESS));
        }
        else
        {
            try
            {
                NCWDataSource dataSource = ncwDataSourceFactory.getDataSource(osName);
                // Statements run under the connection sessions stored in this HTTP session, so
                // they use this user's connections.
                NCWConnectionSessions connectionSessions = (NCWConnectionSessions) REQ.getSession().getValue(
                        "datasource.connectionsessions");

                resultsBuf.append(getQueryResults(queryString, connectionSessions, dataSource));
            }
            catch (Exception e)
            { // log the failure and show its message in the results
                Utility.printStackTrace(e);

                resultsBuf.append("Caught exception " + e.getMessage());
            }
        }
        out.println("<tr><td class=\"\" >"
                + "<textarea  READONLY align=\"center\" id =\"results\" name=\"results\" cols=\"80\" rows=\"10\"" + "  wrap=\"off\">"
                + escapeHtml(resultsBuf.toString()) + "</textarea></td></tr>");
    }

    /**
     * Escapes characters that would break out of the surrounding HTML.
     */
    private static String escapeHtml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Processes the query results to a tabular form
     * @param resultSet list of result rows
     * @param queryString String original for the query
     * @param translator translator for the messages
     * @return String containing the formated results
     * @exception ServletException, IOException
     */
    private String processResult(List resultSet, String queryString, NCWTranslator translator) throws ServletException,
            IOException
    {
        final Object[] args =
        { queryString };
        // The "Executed" heading is built with MessageFormat, so ''{0}'' in the pattern prints the
        // query in single quotes.
        StringBuffer dataString = new StringBuffer(MessageFormat.format(REQUEST_PROCESS_PROMPT
                + translator.str("sqlbench.executed", REQUEST_PROCESS_SUCCESS2t), args));
        Iterator it = resultSet.iterator();
        Object[] dataRow = null;

        while (it.hasNext())
        {
            dataRow = (Object[]) it.next();
            doTableRow(dataString, dataRow);
        }
        return dataString.toString();
    }

    /**
     * Called by processResult 
     * appends one result row to the buffer, with the columns separated by tabs
     */
    private void doTableRow(StringBuffer dataString, Object[] row)
    {
        dataString.append("\n");
        for (int i = 0; i < java.lang.reflect.Array.getLength(row); i++)
        {
            // A String length is never negative, so this test always passes; a null cell would
            // throw before reaching it.
            if (row[i].toString().length() >= 0)
            {
                dataString.append(row[i].toString());
            }
            // Every cell, the last included, is followed by a tab, so a row of 3 values ends in a
            // trailing tab.
            dataString.append("\t");
        }
    }

    /**
     * Displays the query form.  
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @param out PrintWriter to the HttpServletResponse
     * @param isPost if true then printResultStuff is called 
     */
    private void printSQLForm(PrintWriter out, HttpServletRequest REQ, HttpServletResponse RES, boolean isPost)
            throws ServletException, IOException
    {
        NCWTranslator translator = _tranFactory.getTranslator(com.velvedex.ncw.i18n.I18NLocale.getLocale(REQ),
                "sqlbench");
        out.println("<INPUT TYPE=hidden NAME=\"Op\" NAME=\"\">");

        // warning issues
        String message = translator.str("printsqlform.formforadvancedusers",
                "This form should only be used by advanced users.")
                + "<br>"
                + translator.str("printsqlform.datasourcemaybecorrupted",
                        "DataSource data may be corrupted if misused!");
        showMessage(REQ, out, NCOHandlerServlet.MessageType.WARNING, translator.str("printsqlform.warning", "Warning!"),
                message);

        out.println("<table border=0 cellpadding=1 cellspacing=0 class=\"\">");
        out.println("<tr><td class=\"\">");
        out.println("<table border=0 cellpadding=1 cellspacing=4 class=\"\">");

        // DataSource list
        out.println("<tr>");
        out.println("<td class=\"\"><label for=\"printsqlform_seldatasource\" >");
        out.println(translator.str("printsqlform.seldatasource", "Select data source:"));
        out.println("</label>");

        out.println("<select name=osname id=\"printsqlform_seldatasource\">");
        String defaultOSName = NCWDataSourceFactory.getInstance().getDefaultDataSource().getName();
        String previouslySelectedOS = REQ.getParameter("osname");
        Collection osNames = NCWDataSourceFactory.getInstance().getDataSourceNames();
        Iterator i = osNames.iterator();

        while (i.hasNext())
        {
            String nextOSName = (String) i.next();

            // Do not display data sources not allowing ISQL.
            if (isISQLEnabled(REQ, RES, nextOSName))
            {
                // A data source chosen earlier is reselected after a submit; only on a first visit
                // does the default data source get marked.
                if ((previouslySelectedOS != null) && (!"".equals(previouslySelectedOS)))
                {
                    if (nextOSName.equals(previouslySelectedOS))
                    {
                        out.println("<option value=" + nextOSName + " selected>" + nextOSName);
                    }
                    else
                    {
                        out.println("<option value=" + nextOSName + ">" + nextOSName);
                    }
                }
                else
                {
                    if (nextOSName.equals(defaultOSName))
                    {
                        out.println("<option value=" + nextOSName + " selected>" + nextOSName);
                    }
                    else
                    {
                        out.println("<option value=" + nextOSName + ">" + nextOSName);
                    }
                }
            }
        }
        out.println("</select>");
        out.println("</td></tr>");

        // query form
        out.println("<tr><td><label for=\"query\" >");
        out.println(translator.str("printsqlform.entersqlbelow", "Enter query below:"));
        out.println("</label></td></tr>");
        out
                .println("<tr><td class=\"\" ><textarea align=\"center\" id=\"query\" name=\"query\" cols=\"80\" rows=\"5\"  wrap=\"off\"></textarea>");
        out.println("</td></tr>");
        out.println("<tr>");
        out.println("<td class=\"\">");
        // The button sets Op to 'Submit' before sending; processRequest goes back to the admin
        // menu only when Op equals the return value.
        out.println("<INPUT TYPE=button class=\"\"  VALUE=\"" + translator.str("printsqlform.submitsql", "Submit")
                + "\" onclick=\"document.forms[0].elements['Op'].value='Submit'; submit();\">");

        out.println("<tr>");
        out.println("</table></td></tr>");
        out.println("<tr><td class=\"\">");
        out.println("<table border=0 cellpadding=1 cellspacing=4 class=\"\">");
        out.println("<tr><td><label for=\"results\" >");
        out.println(translator.str("prevselos.resultsdisplayedbelow", "Results displayed below:"));
        out.println("</label></td></tr>");
        // Only a POST runs statements; a GET just draws an empty results area.
        if (isPost)
            printResultStuff(REQ, RES, out);
        else
        {
            out.println("<tr><td class=\"\" >"
                    + "<textarea READONLY align=\"center\" id =\"results\" name=\"results\" cols=\"80\" rows=\"10\""
                    + "  wrap=\"off\"></textarea></td></tr>");
        }
        out.println("</td></tr></table>");
        out.println("</table>"); // Query form end
        out.println("<div class=\"isc-section-header\"></div><br>");
        out.println("<table border=0>"); // Clear button starts
        out.println("<tr>");
        out.println("<td class=\"\">");
        out.println("<INPUT TYPE=button class=\"\" VALUE=\"" + translator.str("printsqlform.clear", "Clear")
                + "\" onclick=\"document.getElementById('results').value='';\">");
        if (helpButtonRequired())
        {
            writeHelpButton(out, REQ.getContextPath()
                    + translator.str("button.help.onclick", "/help/BABGAHHJ.html"), (String) null, 100, translator);
        }
        if (returnButtonRequired())
        {
            writeReturnButton(out);
        }
        out.println("</td>");
        out.println("</tr>");
        out.println("</table>"); // clear button and return button end
    }

    /**
     * Returns a boolean toggle if user can use ISQLBench on any of the data sources.
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @return true if user is an ISQL user on any of the data sources (= osname).
     */
    public boolean isISQLEnabled(HttpServletRequest REQ, HttpServletResponse RES) throws ServletException, IOException
    {
        // Returns on the first data source that grants ISQL, so a single permitted source is
        // enough to show the form.
        Set names = NCWDataSourceFactory.getInstance().getDataSources().keySet();
        Iterator osNames = names.iterator();

        while (osNames.hasNext())
        {
            String osName = (String) osNames.next();

            if (isISQLEnabled(REQ, RES, osName))
                return true;
        }
        return false;
    }

    /**
     * Returns a boolean toggle if user can use ISQLBench on the specific data sources.
     * @param REQ request passed into the servlet containing the query.
     * @param RES response to client  
     * @param osName String indicating the data source to check
     * @return true if user is an ISQL user on the data source (= osname).
     */
    public boolean isISQLEnabled(HttpServletRequest REQ, HttpServletResponse RES, String osName)
            throws ServletException, IOException
    {
        try
        {
            String userName = getUserName(REQ, RES);
            NCWDataSource dataSource = NCWDataSourceFactory.getInstance().getDataSource(osName);

            Utility.debug(5, "CHECKING DATASOURCE SQLBENCH!!!!!!!!!!");
            // Rights are checked only on an available data source; anything else, including an
            // unknown user that throws, falls through to false.
            if (dataSource.isInAvailable())
            {
                NCWOSUsers users = ((NCWOSConfig) dataSource.getDataSourceConfig()).getUsers();
                NCWOSUser user = users.getUser(userName);

                Utility.debug(5, "NORMAL SQLBENCH!!!!!!!!!!");
                return user.allowISQL();
            }
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
        }

        Utility.debug(5, "FAILSAFE SQLBENCH!!!!!!!!!!");
        return false; // Dont allow user to run ISQL if Datasource in not available
    }

    /**
     * The same as <code><a href="#printNoISQLForm(PrintWriter out, HttpServletRequest REQ, 
     * HttpServletResponse RES, Locale locale)">printNoISQLForm(PrintWriter out, HttpServletRequest REQ, 
     * HttpServletResponse RES, Locale locale)</a></code> but defaults the locale to en_US.
     */
    protected void printNoISQLForm(PrintWriter out, HttpServletRequest REQ, HttpServletResponse RES)
            throws ServletException, IOException
    {
        // The locale code is given in lower case as "us"; java.util.Locale normalises country
        // codes to upper case.
        Locale locale = new Locale("en", "us");
        printNoISQLForm(out, REQ, RES, locale);
    }

    /**
     * Prints an error if the user is not allowed ISQL access.  
     * @param REQ request.
     * @param RES response.  
     * @param locale Locale, translator locale.
     */
    protected void printNoISQLForm(PrintWriter out, HttpServletRequest REQ, HttpServletResponse RES, Locale locale)
            throws ServletException, IOException
    {
        NCWTranslator translator = _tranFactory.getTranslator(locale, "sqlbench");
        boolean backButtonRequired = false;

        // No back button is offered, so the user leaves this error page only through the links
        // that errorMessage provides.
        errorMessage(REQ, RES, translator.str("error.while.accessing.event.database", "Error while accessing event database"), translator.str(
                "sqlbench.formforuserswithallowisqlaccess", NO_ACCESS), backButtonRequired);
    }

    /**
     * Returns a String that contains the formated query results.
     * This method just calls <code>getQueryResults(String queryString, NCWConnectionSessions connectionSessions,
     * NCWDataSource dataSource, Locale locale)</code> using <code>en_US</code> for the default locale.
     * @param queryString String containing the original query.
     * @param connectionSessions NCWConnectionSessions
     * @param dataSource NCWDataSource to run the query against.
     * @return String containing the query result if any.
     */
    protected String getQueryResults(String queryString, NCWConnectionSessions connectionSessions,
            NCWDataSource dataSource)
    {
        Locale locale = new Locale("en", "us");
        return getQueryResults(queryString, connectionSessions, dataSource, locale);
    }

    /**
     * Returns a String that contains the formated query results, localized using the given locale.
     * Statements are separated by ';'.
     * @param queryString String containing the original query.
     * @param connectionSessions NCWConnectionSessions
     * @param dataSource NCWDataSource to run the query against.
     * @param locale Locale used for the messages.
     * @return String containing the query result if any.
     */
    protected String getQueryResults(String queryString, NCWConnectionSessions connectionSessions,
            NCWDataSource dataSource, Locale locale)
    {
        NCWTranslator translator = _tranFactory.getTranslator(locale, "sqlbench");
        // Splitting on ';' alone also splits inside quoted literals, so a ';' in a string value
        // cuts that statement in two. Runs of ';' yield no empty tokens, but whitespace-only
        // tokens reach the empty checks below.
        StringTokenizer st = new StringTokenizer(queryString, ";");
        StringBuffer sb = new StringBuffer();

        while (st.hasMoreTokens())
        {
            String nextStatement = st.nextToken();

            // Trimming comes before the keyword test so that leading spaces or newlines do not
            // turn an insert, update or delete into a query.
            nextStatement = nextStatement.trim();
            String caseInsensitive = nextStatement.toLowerCase();
            // Only the first word picks the path: statements starting with insert, update or
            // delete go through doUpdate and report status only, and everything else goes through
            // doQuery and lists its rows.
            if (caseInsensitive.startsWith("insert") || caseInsensitive.startsWith("update")
                    || caseInsensitive.startsWith("delete"))
            {
                // A whitespace-only token is trimmed to empty and skipped here, so "select 1;;  ;"
                // runs one statement.
                if (nextStatement.length() == 0)
                {
                    continue;
                }
                NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
                NCWUpdateResponse response;

                request.setConnectionSessions(connectionSessions);
                // The ';' removed by the tokenizer is put back, so the request and the echoed text
                // both end in one ';'.
                request.setSQL(nextStatement + ";");
                final Object[] args =
                { request.getSQL() };
                try
                {
                    response = dataSource.doUpdate(request);

                    // Any non-zero status counts as failure; only the failure wording is shown,
                    // not the status value.
                    if (response.getStatus() != 0)
                    {
                        sb.append(REQUEST_PROCESS_PROMPT
                                + translator.format("sqlbench.failedtoexecute", REQUEST_PROCESS_FAILED_EXCEPTION, args));
                    }
                    else
                    {
                        sb.append(MessageFormat.format(REQUEST_PROCESS_PROMPT
                                + translator.str("sqlbench.executed", REQUEST_PROCESS_SUCCESS2t), args));
                    }
                }
                catch (Exception e)
                {
                    // Any exception is blamed on parsing in the text shown to the user, whatever
                    // its real cause; the trace goes only to the log.
                    sb.append(REQUEST_PROCESS_PROMPT
                            + translator.format("sqlbench.failedtoexecute", REQUEST_PROCESS_FAILED_EXCEPTION, args)
                            + translator.str("sqlbench.failedtoexecute.parseerror", REQUEST_PROCESS_FAILED_EXCEPTION4t));
                    Utility.printStackTrace(e);
                }
            }
            else
            {
                if (nextStatement.length() == 0)
                {
                    continue;
                }
                NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest();
                NCWSimpleSQLQueryResult results;

                request.setConnectionSessions(connectionSessions);
                request.setSQL(nextStatement + ";");
                final Object[] args =
                { request.getSQL() };
                try
                {
                    results = (NCWSimpleSQLQueryResult) dataSource.doQuery(request);

                    java.util.List resultSet = results.getResultsList();

                    // A null list means the statement produced no result set, and is reported
                    // separately from an empty list, which shows only the "Executed" line.
                    if (resultSet == null)
                    {
                        sb.append(MessageFormat.format(NO_RESULTS1
                                + translator.str("sqlbench.returnednoresults", NO_RESULTS2t), args));
                    }
                    else
                    {// Put the results to the final outcome to display back
                     // to the user
                        sb.append(processResult(resultSet, request.getSQL(), translator));
                    }
                }
                catch (Exception e)
                {
                    sb.append(REQUEST_PROCESS_PROMPT
                            + translator.format("sqlbench.failedtoexecute", REQUEST_PROCESS_FAILED_EXCEPTION, args)
                            + translator.str("sqlbench.failedtoexecute.parseerror", REQUEST_PROCESS_FAILED_EXCEPTION4t));
                    Utility.printStackTrace(e);
                }
            }
        }
        return sb.toString();
    }
}
