/*
 * Adds a journal entry to one or more rows of a named data source on a GET, then sends back row
 * information for the same serials once the update succeeds. The request first passes session
 * validation and a check for commands queued for this user. If any commands are found, they are
 * serialized to the client instead and no journal update is made. Otherwise the user must pass the
 * UserBox journal permission, and the data source and its matching OS user are looked up. An
 * NCWJournalUpdateRequest carrying the session's connection sessions, the journal text and the
 * comma-split serials is then sent through doUpdate.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWJournalUpdateRequest;
import com.velvedex.ncw.datasource.NCWUpdateResponse;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AddJournal
    extends AelServlet
{
    /**
     * Shared UserBox instance fetched once in init; doGet asks it whether the logged-in user may
     * modify journals.
     */
    protected UserBox _userBox;

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        _userBox = UserBox.getInstance();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException
    {
        setNoCache(resp);
        // Validate the session
        if (!validateSession(req, resp))
        {
            return;
        }
        // No command types are passed, so the varargs array is empty; a non-null result from the
        // queue replaces the journal update entirely.
        Command[] commands = getCommandsForUser(req);
        if (commands != null)
        {
            Nova commandNova = constructCommandNova(commands);
            writeObjectToClient(resp, commandNova);
            return;
        }

        String username = getUserName(req, resp);
        String serialParam = req.getParameter("serials");
        String dataSourceName = req.getParameter("datasource");
        HttpSession session = req.getSession();

        // work out if we are allowed to edit the journal
        if (!_userBox.canModifyJournal(username))
        {
            LogFile.println(
                "Unauthorized attempt by " + username +
                " to add a journal entry to serials " + serialParam);
            // The refusal is only logged; the response gets no body.
            return;
            // take no action
        }

        // getAttribute returns null when nothing was stored under this key, and whatever it
        // returns is passed unchanged into the update request.
        NCWConnectionSessions connectionSessions = (NCWConnectionSessions) session.
            getAttribute(
            "datasource.connectionsessions");

        NCWDataSource dataSource = null;
        NCWOSUser osUser = null;
        // Any exception in this lookup, including a ClassCastException if the config is not an
        // NCWOSConfig, ends the request with a debug message and no response, so no update is
        // attempted.
        try
        {
            dataSource = NCWDataSourceFactory.getInstance().getDataSource(
                dataSourceName);
            NCWOSUsers users = ( (NCWOSConfig) dataSource.getDataSourceConfig()).
                getUsers();
            osUser = users.getUser(username);
        }
        catch (Exception e)
        {
            Utility.debug(
                0, "ObjectServer '" + dataSourceName +
                "' unavailable for adding journal entry: " + e.getMessage());

            return;
        }

        try
        {
            // A missing serials parameter makes the StringTokenizer throw, and the catch below
            // logs it as a failed journal entry.
            String[] serialNums = getSerials(serialParam);
            NCWJournalUpdateRequest updateRequest = new
                NCWJournalUpdateRequest();

            updateRequest.setConnectionSessions(connectionSessions);
            updateRequest.setJournalEntry(req.getParameter("journal"));
            updateRequest.setRowIdentifiers(serialNums);
            updateRequest.setUserID(osUser);

            NCWUpdateResponse updateResponse = dataSource.doUpdate(updateRequest);
            // Status 0 counts as success; any other status is logged with its code and the client
            // receives nothing.
            if (updateResponse.getStatus() == 0)
            {
                InformationHandler handler = new InformationHandler(req);
                handler.fetchInformation(resp, serialParam);
            }
            else
            {
                LogFile.println(
                    "Failed to add journal entry for Serials " + serialParam +
                    ": Response code " + updateResponse.getStatus());
            }
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            LogFile.println("Failed to add journal entry for Serials " + serialParam);
        }
    }

    /**
     * Splits on commas and skips empty pieces, so "101,,102" gives {"101","102"}.
     */
    private String[] getSerials(String serialParam)
    {
        StringTokenizer st = new StringTokenizer(serialParam, ",");
        Vector v = new Vector();
        while (st.hasMoreTokens())
        {
            String serial = st.nextToken();
            v.add(serial);
        }
        return (String[]) v.toArray(new String[v.size()]);
    }
}
