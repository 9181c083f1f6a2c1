/*
 * Admin-only servlet page that runs an SQL update against a chosen data source for a list of
 * serial numbers. doGet checks the session and admin rights, writes the page, and prints a form
 * that echoes the previous input. Only when a data source, an SQL string and at least one serial
 * field are all submitted does it call doAck. doAck joins the numeric serials into one
 * comma-separated list, stores it as the parameter under key 0, and sends the update with the
 * connection sessions held in the HTTP session.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSQLToolUpdateRequest;
import com.velvedex.ncw.datasource.NCWToolUpdateDollarSerialParam;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ToolsTest
    extends NCOServlet
{
    
    
    public ToolsTest()
    {
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse res)throws
            ServletException, IOException
            
    {        
        // Set before anything is written, so the response headers can still change.
        setNoCache(res);
        
        // A false result from either check ends the request without writing this page.
        if (!validateSession(req, res))
            return;
          
        if (!isUserAdmin(req, res))
            return;

        HttpSession session = req.getSession();
        
        try
        {
            String serial[] = req.getParameterValues("serial");
            String sql = req.getParameter("sql");
            String ds = req.getParameter("datasource");

            PrintWriter output = res.getWriter();
            output.println("<html><head>");
            output.println("<javascript src=\"tooltest.js\"></javascript>");
            output.println("</head><body>");
            printOutForm(output, serial,sql);
            
            // On a first visit none of these parameters exist, so only the empty form is shown.
            if (serial != null && sql != null && ds != null)
            {
                doAck(serial, output,session, sql, ds);
            }
            
            output.println("</body></html>");
            output.close();
        }
        catch(Exception Ex)
        {
            // Exceptions are only logged, so the browser may get a partly written page.
            Utility.printStackTrace(Ex);
        }
        
    }
    
    
    protected void doAck(String args[], PrintWriter output,HttpSession session, String sql, String ds)
        throws ServletException
    {
        StringBuffer sb = new StringBuffer();
        NCWDataSource dsSource;
        String condition = null;
        
        NCWToolUpdateDollarSerialParam param = new NCWToolUpdateDollarSerialParam();
        java.util.Map map = new HashMap();
        
        // Blank entries are skipped and the rest are trimmed and parsed, so the inputs " 12", ""
        // and "7" give "12,7".
        for (int I = 0; I < args.length; I++)
        {
            String value = (args[I] == null) ? "" : args[I].trim();
            if (value.length() == 0)
                continue;
            long number;
            try
            {
                number = Long.parseLong(value);
            }
            catch (NumberFormatException Ex)
            {
                output.println("Invalid serial value: " + escapeHtml(value));
                // Returns before any request is built, so one bad serial stops the whole update;
                // doGet still closes the page.
                return;
            }
            // The comma is added only between numbers, so the list never starts or ends with one.
            if (sb.length() > 0)
                sb.append(",");
            sb.append(number);
        }
        
        // If every serial was blank this sets an empty string, and the update is still sent.
        param.setSQLString(sb.toString());
        
        // Stored under key 0, the same index as the {0} placeholder in the default template.
        map.put(new Integer("0"), param);
        
        
        NCWSQLToolUpdateRequest request = new NCWSQLToolUpdateRequest(sql, map);
        
        request.setConnectionSessions((NCWConnectionSessions)session.getValue("datasource.connectionsessions"));
        
        try
        {
            dsSource = NCWDataSourceFactory.getInstance().getDataSource(ds);
            dsSource.doUpdate(request);
        }
        catch (Exception Ex)
        {
            // Only the error message is shown; the joined serial list below is printed whether or
            // not the update succeeded.
            output.println(escapeHtml(Ex.getMessage()));
        }
        
        
        output.println(escapeHtml(sb.toString()));
    }
    
    
    protected void printOutForm(PrintWriter output, String ser[], String sql)
        throws ServletException
    {
        output.print("<form name=\"form1\" action=\"/ToolsTest\" method=\"GET\">");
        
        Collection dsNames = NCWDataSourceFactory.getInstance().getDataSourceNames();
        Iterator ds = dsNames.iterator();
        String dsName = null;
        
        output.print("<select size=\"1\" name=\"datasource\">");
        while (ds.hasNext())
        {
            dsName = (String) ds.next();
            output.println("<option name=\"" + dsName + "\"value=\"" + dsName + "\">" + dsName + "</option>");
        }
        
        output.print("</select>");
        
        
        // The default template is used until the user submits an SQL string of their own.
        if (sql == null)
        {
            output.println("<input style=\"width:250px;\"type=\"text\" size=\"40\" value=\"update alerts.status set Acknowledged=0 where Serial in ( {0} );\" name=\"sql\" width=\"300\"/><br>");
        }
        else
        {
            output.println("<input style=\"width:250px;\"type=\"text\" size=\"40\" value=\"" + escapeHtml(sql)+ "\" name=\"sql\" width=\"300\"/><br>");
        }
        
        // Submitted serials are echoed one field each, so the form keeps as many fields as were
        // sent; with none, three empty fields are shown.
        if (ser != null)
        {
            for (int I = 0; I < ser.length; I++)
            {
                output.println("<input style=\"width:250px;\"type=\"text\" size=\"4\" value=\"" + escapeHtml(ser[I]) + "\" name=\"serial\" width=\"30\"/><br>");
            }
        }
        else
        {
            for (int I = 0; I < 3; I++)
            {
                output.println("<input style=\"width:250px;\"type=\"text\" size=\"4\" value=\"\" name=\"serial\" width=\"30\"/><br>");
            }
        }
        
        output.println("<input type=\"submit\" value=\"Submit\"/>");
        
        
        
        output.println("</form>");
        
    }
    
    // Escapes text for use in HTML content and attribute values
    private static String escapeHtml(String text)
    {
        // Null passes through unchanged, and PrintWriter prints it as the text "null".
        if (text == null)
            return null;
        StringBuffer escaped = new StringBuffer(text.length());
        for (int I = 0; I < text.length(); I++)
        {
            char c = text.charAt(I);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
}
