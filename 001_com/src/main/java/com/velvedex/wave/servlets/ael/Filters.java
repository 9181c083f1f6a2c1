package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Filters
 *********************
 * Servlet that recieves a AEL web connection request and responds with all
 * available filters
 */

public class Filters extends AelServlet
{
    /**
     * Writes the user's filters to the client as a serialized transaction Nova.
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @exception IOException  Thrown on IO errors.
     * @exception ServletException 
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
             throws IOException, ServletException
    {
        // No-cache headers are set before the body is written, because headers cannot change once
        // output is committed.
        setNoCache(resp);
        // processRequest catches filter loading failures itself and still returns a transaction,
        // so serialization always runs.
        Nova transaction = processRequest(req, resp);

        try
        {
            OutputStream os = resp.getOutputStream();
            if(os == null)
            {
                Utility.debug(0, "Views.processRequest() outputstream is null!");
            } else
            {
                // The stream is buffered, so flush must run before close for the serialized object
                // to reach the client.
                ObjectOutputStream obos = new ObjectOutputStream(new BufferedOutputStream(os));
                obos.writeObject(transaction);
                obos.flush();
                obos.close();
            }
        } catch(IllegalStateException e)
        {
            Utility.printStackTrace(e);
            String msg = e.getMessage();
            Utility.debug(1, "Filters.processRequest() caught IllegalStateException " + msg);
        } catch(Throwable t)
        {
            Utility.printStackTrace(t);
            String msg = t.getMessage();
            Utility.debug(1, "Filters.processRequest() caught Throwable " + msg);
        }
    }



    /**
     * Builds a transaction Nova listing all filters available to the user.
     *
     * @param req              The request object from the client.
     * @param resp             The response object to client for this request.
     * @return                 The transaction Nova with one filter Nova per filter.
     * @exception IOException  Thrown on IO errors.
     * @exception ServletException 
     */
    private Nova processRequest(HttpServletRequest req, HttpServletResponse resp)
                        throws IOException, ServletException
    {
        // The operation node is added before loading, so even on failure the client receives an
        // operation of type "filters" with no filter children.
        Nova transaction = new Nova("transaction");
        Nova operation = new Nova("operation");
        operation.setProperty("type", "filters");
        transaction.addNova(operation);

        try
        {
            // getSession() creates a session if none exists, before the user name is looked up.
            req.getSession();
            String username = getUserName(req, resp);
            Filter aFilter = null;

            Filter[] filters = Utility.getAllFilters(username);

            for(int cnt = 0; cnt < filters.length; cnt++)
            {
                Nova filter = new Nova("filter");

                aFilter = filters[cnt];

                filter.setProperty("name", aFilter.getFiltername());
                filter.setProperty("datasource", aFilter.getOs());
                filter.setProperty("description", aFilter.getDescription());
                // The filter type is wrapped in an Integer because Nova properties hold objects.
                filter.setProperty("type", new Integer(aFilter.getFiltertype()));

                operation.addNova(filter);
            }
            return transaction;
        } catch(Exception e)
        {
            if(Utility.debug())
                Utility.printStackTrace(e);

            // getUserName is called again here only to build the log message.
            LogFile.println("Caught Exception loading user filters for" + getUserName(req, resp));
        }

        return transaction;
    }
}
