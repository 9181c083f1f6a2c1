package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Client Tool calls this servlet to request for field values for specific serials.
 *
 */
public class FieldRequestHandler extends AelServlet
{

    /**
     * The sql template for field queries.
     *
     * <br>* select Serial {0} from alerts.status where Serial in ( {1} );
     */
    private final static String FIELD_SQL_QUERY = "select Serial {0} from alerts.status where Serial in ( {1} );";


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
        try
        {
            handleRequest(req, resp);
        } catch(Exception e)
        {
            if(Utility.debug())
                Utility.printStackTrace(e);

            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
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
        try
        {
            handleRequest(req, resp);
        } catch(Exception e)
        {
            Utility.printStackTrace(e);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    /**
     * Processes field requests from client and send the data back to client.
     * Fields that do not exist in the selected datasource are ignored.
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @exception IOException        Thrown when IO errors like not able to read/write to database.
     * @exception Exception          Thrown when the datasource or field lookup fails.
     */
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, Exception {
        // Pending commands for the user take precedence: they are sent instead of field data, and
        // no request parameters are read.
        Command[] cmds = getCommandsForUser(req);
        if (cmds != null)
        {
            Nova transaction = constructCommandNova(cmds);
            writeObjectToClient(resp, transaction);
            return;
        }

        // A null serials value skips the pattern check below and is passed to the query as is.
        String serials = req.getParameter("serials");    /* comma sepearated list of serials */
        String flds = req.getParameter("fields");        /* comma sepearated list of fields  */
        String ds = req.getParameter("datasource");      /* top level os - AEL/GEN1/..       */

        // serials go straight into the SQL, so only accept a comma separated list of numbers
        if (serials != null && !serials.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*"))
        {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        NCWDataSource dsrc = NCWDataSourceFactory.getInstance()
                             .getDataSource(ds);

        // before executing the query verify that the fields exists in the database
        // and ignore field names that are trouble causing - like not-existent fields.
        Vector ok_flds = new Vector();
        // Tokens are split on commas only, so any spaces around a name stay part of the field name
        // that is looked up.
        StringTokenizer st = new StringTokenizer(flds, ",");
        // The buffer starts with a comma because the template puts {0} directly after "Serial".
        // For example, fields "Node,Bogus,Summary" with Bogus unknown build ",Node,Summary,",
        // which is trimmed to ",Node,Summary".
        StringBuffer sb = new StringBuffer(",");
        String view_flds = flds;    // this is the view fields that will actually be passed into the query.

        NCWTableReference tr = new NCWTableReference("alerts", "status");
        while(st.hasMoreTokens())
        {
            String fld = st.nextToken();
            NCWFieldAddress ftf = new NCWFieldAddress(tr, fld);
            // The cast requires a relational datasource. Any other type throws here, and the
            // caller answers with 400.
            if(((NCWRelationalDataSource) dsrc).getFieldDescriptor(ftf) != null)
            {
                // The order of ok_flds must match the column order in the select list, because
                // processResults pairs them by position.
                ok_flds.add(fld);
                sb.append(fld);
                sb.append(",");
            } else
            {
                Utility.debug(2, "FieldRequestHandler Field " + fld + " does not exist in the " + ds + " ObjectServer. Ignoring this field for client tool field query.");
            }
        }   // end of while
        // This is always true, since the buffer starts with a comma. When no field is accepted,
        // view_flds becomes empty and only Serial is selected.
        if(sb.toString().endsWith(","))
        {
            view_flds = sb.substring(0, sb.length() - 1);
        } else
        {
            view_flds = sb.toString();
        }

        HttpSession session = req.getSession();
        // The connection sessions come from the HTTP session and are passed on even if the
        // attribute is absent.
        NCWConnectionSessions sessions = (NCWConnectionSessions) session.getValue("datasource.connectionsessions");

        Object[] sql_query_args = { view_flds, serials };
        // MessageFormat inserts the strings verbatim. The template must stay free of single
        // quotes, which MessageFormat treats as escapes.
        String query = MessageFormat.format(FIELD_SQL_QUERY, sql_query_args);

        NCWSimpleSQLQueryRequest req1 = new NCWSimpleSQLQueryRequest();
        req1.setConnectionSessions(sessions);
        req1.setSQL(query);

        try
        {
            // Query failures are logged and answered with 400 here instead of being thrown to
            // doGet or doPost.
            NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) dsrc.doQuery(req1);
            List results = (List) result.getResultsList();

            processResults(resp, results, ok_flds);
        } catch(Exception e)
        {
            Utility.printStackTrace(e);
            LogFile.println("FieldRequestHandler.processRequest() caught Exception: " + e.getMessage());
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

    }

    /**
     * Each row is an Object[] with Serial at index 0, followed by one column per entry of flds in
     * the same order. Column i is named flds.get(i - 1).
     */
    private void processResults(HttpServletResponse resp, List results, Vector flds)
    {
        Nova transaction = new Nova("transaction");
        transaction.setProperty("timestamp", new Long(NCWTimeProvider.getInstance().getCurrentTime()));

        Object[] obj_arr = null;
        Iterator iterator = results.iterator();
        while(iterator.hasNext())
        {
            obj_arr = (Object[]) iterator.next();
            Nova serial = new Nova("Serial");
            serial.setProperty("value", obj_arr[0]);

            Nova field = null;
            int length = obj_arr.length;
            for(int i = 1; i < length; i++)
            {
                field = new Nova("field");
                field.setProperty("name", flds.get(i - 1));
                field.setProperty("value", obj_arr[i]);
                serial.addNova(field);
            }
            transaction.addNova(serial);
        }

        writeObjectToClient(resp, transaction);

    }

}   // end of FieldRequestHandler class
