/*
 * Returns row information for a comma-separated "serials" parameter after session validation, by
 * handing the response to InformationHandler. Without the parameter, nothing is written. If the
 * handler throws, a plain-text line naming the serials is written instead.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlertSummary
    extends AelServlet
{

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException
    {
        setNoCache(resp);
        // Validate the session
        if (!validateSession(req, resp))
        {
            return;
        }

        String serialList = req.getParameter("serials");
        if (serialList != null)
        {
            InformationHandler handler = new InformationHandler(req);
            try
            {
                handler.fetchInformation(resp, serialList);
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
                // If fetchInformation had already taken the output stream, getWriter throws
                // IllegalStateException here.
                PrintWriter out = resp.getWriter();
                out.println("Caught exception processing alert information for serials " +
                    serialList);
            }
        }
    }

}
