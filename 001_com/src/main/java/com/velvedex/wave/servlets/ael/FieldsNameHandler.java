package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pass The list of field names to Client Tool.
 *
 */
public class FieldsNameHandler extends FieldRequestHandler
{

    /**
     * Handles HTTP <code>GET</code> requests. Delegates to handleRequest().
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @exception ServletException   Thrown when exceptions from servlet
     * @exception IOException        Thrown when IO errors like not able to read/write to database.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // There is no catch here: handleRequest catches its own datasource and lookup failures and
        // sets 400 itself.
        handleRequest(req, resp);
    }


    /**
     * Handles HTTP <code>POST</code> requests. Delegates to handleRequest().
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @exception ServletException   Thrown when exceptions from servlet
     * @exception IOException        Thrown when IO errors like not able to read/write to database.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        handleRequest(req, resp);
    }


    /**
     * Processes field requests from client and send the data back to client.
     * Client tool uses this servlet to show the list of fields to choose from.
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @exception IOException        Thrown when IO errors like not able to read/write to database.
     */
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException {
        // Pending commands for the user are sent instead of the field list.
        Command[] cmds = getCommandsForUser(req);
        if (cmds != null)
        {
            Nova transaction = constructCommandNova(cmds);
            writeObjectToClient(resp, transaction);
            return;
        }

        String ds = req.getParameter("datasource");      /* top level os - AEL/GEN1/..       */

        try
        {
            // A datasource that is not relational fails the cast. That exception is caught below
            // and answered with 400.
            NCWRelationalDataSource dsrc = (NCWRelationalDataSource) NCWDataSourceFactory.getInstance()
                                           .getDataSource(ds);

            NCWTableReference tableref = new NCWTableReference("alerts", "status");
            // The names come from alerts.status of the chosen datasource only.
            String[] field_names = dsrc.getFieldNames(tableref);
            // Sort the field names in the request's locale
            field_names = Utility.sortStringArray(field_names, I18NLocale.getLocale(req));

            Nova transaction = new Nova("transaction");
            transaction.setProperty("timestamp", new Long(NCWTimeProvider.getInstance().getCurrentTime()));
            // A single fieldNames node holds one fieldName child per name, kept in the sorted
            // order.
            Nova fieldNames = new Nova("fieldNames");
            Nova fieldName = null;
            // add all field names in this nova
            int length = field_names.length;
            for(int i = 0; i < length; i++)
            {
                fieldName = new Nova("fieldName");
                fieldName.setProperty("fieldName", field_names[i]);
                fieldNames.addNova(fieldName);
            }
            transaction.addNova(fieldNames);
            writeObjectToClient(resp, transaction);
        } catch(Exception e)
        {
            if(Utility.debug())
                Utility.printStackTrace(e);

            // The request status is set to 400, but nothing else is written to the client.
            LogFile.println("FieldNameHandler.processRequest() caught Exception: " + e.getMessage());
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

    }

}   // end of FieldsNameHandler class
