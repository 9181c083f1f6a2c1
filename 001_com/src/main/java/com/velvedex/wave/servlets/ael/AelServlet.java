/*
 * Base class for these servlets, supplying the shared pieces their doGet methods use: session
 * validation, parsing of the extra path after the servlet mapping, request parameter access, text
 * formatting for row data and transaction blocks, Java serialization of a reply object, and
 * delivery of commands queued for the current user. The path helpers all work from the string that
 * getParamData derives, which getBaseParam and getParamParams split at the first slash. The
 * transaction text helpers must be called in order: addTransactionInfo opens two braces, rows are
 * appended between them, and tailTransaction closes both. Command replies are built by calling
 * getCommandsForUser, then constructCommandNova, then writeObjectToClient.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.command.CommandConstants;
import com.velvedex.wave.command.CommandQueue;
import com.velvedex.wave.servlets.NCOServlet;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AelServlet
    extends NCOServlet
    implements CommandConstants
{

    /**
     * Name of the outer Nova built by constructCommandNova.
     */
    public static final String TRANSACTION = "transaction";
    public static final String TIME_STAMP = "timeStamp";

    /**
     * Property keys under which each command's text, arguments and ID are stored in its Nova.
     */
    private static final String COMMAND_STRING = "command";
    private static final String COMMAND_ARGUMENTS = "arguments";
    private static final String COMMAND_ID = "commandID";

    /**
     * One queue instance held statically, so every servlet in this hierarchy reads from the same
     * pending commands.
     */
    protected static CommandQueue _commandQueue = CommandQueue.getInstance();

    public AelServlet()
    {
    }

    /**
     * Delegates wholly to NCOServlet and adds no checks of its own.
     */
    public boolean validateSession(HttpServletRequest req,
                                   HttpServletResponse res)
        throws ServletException,
               IOException
    {
        // validate first using base servlet functionalty
        if (!super.validateSession(req, res))
        {
            return false;
        }

        return true;
    }

    protected String getParamData(HttpServletRequest req)
    {
        String uri = req.getRequestURI();
        String servname = req.getServletPath();
        // Example: context "/app", servlet path "/ael", URI "/app/ael/12/x": the prefix has length
        // 8, plus 1 for the slash, which gives "12/x". A URI of exactly "/app/ael" is shorter than
        // 9 and yields null, while "/app/ael/" yields "".
        if (uri.length() < (req.getContextPath() + servname).length() + 1)
        {
            return null;
        }
        String headerRequest = uri.substring( (req.getContextPath() + servname).
                                             length() + 1);
        return headerRequest;
    }

    /**
     * Returns exactly what the one-argument form returns for the same request.
     */
    protected String getParamData(HttpServletRequest req, String currentData)
    {
        String uri = req.getRequestURI();
        String servname = req.getServletPath();
        if (uri.length() < (req.getContextPath() + servname).length() + 1)
        {
            return null;
        }
        String headerRequest = uri.substring( (req.getContextPath() + servname).
                                             length() + 1);
        return headerRequest;
    }

    protected Map getParameters(HttpServletRequest req)
     {

         // Each name maps to its first value only, as getParameter returns it, so repeated
         // parameters lose their extra values. If an exception occurs, the map keeps whatever was
         // gathered before it.
         Map data = new HashMap();
         try
         {
             Enumeration parameterNames = null;
             String parameterValue = null;
             String parameterName = null;

             parameterNames = req.getParameterNames();
             while (parameterNames.hasMoreElements())
             {
                 parameterName = (String) parameterNames.nextElement();
                 parameterValue = (String) req.getParameter(parameterName);
                 data.put(parameterName, parameterValue);
             }
         }
         catch (Exception Ex)
         {
             Utility.printStackTrace(Ex);
         }

         return data;
     }

    /**
     * Logs every request parameter as name=value at debug level 0 between marker lines; it does
     * not change the request.
     */
    protected void takeDump(HttpServletRequest req)
    {
        try
        {
            Enumeration parameterNames = null;
            String parameterValue = null;
            String parameterName = null;

            parameterNames = req.getParameterNames();
            Utility.debug(0, "############ Handling Dump Request ############");

            while (parameterNames.hasMoreElements())
            {
                parameterName = (String) parameterNames.nextElement();
                parameterValue = (String) req.getParameter(parameterName);

                Utility.debug(0, parameterName + "=" + parameterValue + ";");
            }
            Utility.debug(0, "############ Finished Dump ############");
        }
        catch (Exception Ex)
        {
            Utility.printStackTrace(Ex);
        }

    }

    protected String getBaseParam(HttpServletRequest req)
    {
        int endOfBase = -1;
        String dataString = getParamData(req);
        // Assumes getParamData returned non-null. With "12/x" the base is "12", and with no slash
        // the whole string is returned.
        endOfBase = dataString.indexOf("/");

        if (endOfBase == -1)
        {
            return dataString;
        }

        return dataString.substring(0, endOfBase);
    }

    protected String getParamParams(HttpServletRequest req)
    {
        int endOfParamData = -1;

        String dataString = getParamData(req);
        // With "12/x" this returns "x"; with no slash, or with a slash as the last character as in
        // "12/", it returns null.
        endOfParamData = dataString.indexOf("/");

        if (endOfParamData == -1)
        {
            return null;
        }

        Utility.debug(5, "dataString: " + dataString + " endOfParamData " +
                      endOfParamData);

        // protect against stringindexoutofbounds
        if (endOfParamData + 1 >= dataString.length())
        {
            Utility.debug(1, "Stuff is ttoo short");
            return null;
        }

        return dataString.substring(endOfParamData + 1);
    }

    protected String[] breakCommaString(String baseString)
    {
        // Capacity 7 is only an initial size. StringTokenizer skips empty tokens, so "a,,b,"
        // yields {"a","b"} and an empty string yields an empty array.
        List list = new ArrayList(7);
        StringTokenizer tokeniser = new StringTokenizer(baseString, ",");
        while (tokeniser.hasMoreTokens())
        {
            list.add(tokeniser.nextToken());
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Reads the segment between the servlet path and the next slash as an integer, so
     * "/app/ael/12/x" gives 12. If no slash follows the number, substring throws
     * StringIndexOutOfBoundsException; non-numeric text throws NumberFormatException.
     */
    protected int getAelSessionNumber(HttpServletRequest req) throws
        NumberFormatException
    {
        String uri = req.getRequestURI();
        Utility.debug(5, "URI is : " + uri);
        String servname = req.getServletPath();
        String headerRequest = uri.substring( (req.getContextPath() + servname).
                                             length() + 1);
        int secondIndex = headerRequest.indexOf("/");
        Utility.debug(5, "getAelSessionNumber: second index is : " + secondIndex);
        headerRequest = headerRequest.substring(0, secondIndex);
        Utility.debug(5, "getAelSessionNumber: check header request: " +
                      headerRequest);
        return (Integer.parseInt(headerRequest));
    }

    /**
     * Each Vector element must be a String[]. Every value is wrapped in single quotes and joined
     * by commas, one line per element, so {"1","up"} becomes "'1','up'\n". A null Vector returns
     * null and an empty one returns "".
     */
    protected String formatVectorDataAsNova(Vector data)
    {
        if (data == null)
        {
            return null;
        }

        StringBuffer dataBuffer = new StringBuffer(1024);
        Enumeration elements = data.elements();
        while (elements.hasMoreElements())
        {
            String[] entry = (String[]) elements.nextElement();
            for (int i = 0; i < entry.length; i++)
            {
                dataBuffer.append("'").append(entry[i]).append("',");
            }
            // strip the last ,
            dataBuffer.delete(dataBuffer.length() - 1, dataBuffer.length());

            dataBuffer.append("\n");
        }

        return dataBuffer.toString();

    }

    protected void addTransactionInfo(StringBuffer dataStream,
                                      String operationName)
    {
        Date now = new Date();
        // The timestamp is whole seconds since the epoch, so 1000500 ms becomes "1000".
        long nowTime = now.getTime() / 1000;
        addTransactionInfo(dataStream, operationName, Long.toString(nowTime));
    }

    protected void printRowData(String[] dataRow, String[] fieldNames,
                                StringBuffer transaction)
    {
        // fieldNames drives the loop, so dataRow needs at least as many entries, and a null row
        // appends nothing. Each field becomes a line like row(field="Node",value="x").
        if (dataRow != null)
        {
            // data is already escaped in this form
            for (int i = 0; i < fieldNames.length; i++)
            {
                transaction.append("row(field=\"").append(fieldNames[i]);
                transaction.append("\",value=\"").append(dataRow[i]).append("\")\n");
            }
        }
    }

    protected void addTransactionInfo(StringBuffer dataStream,
                                      String operationName, String timeStamp)
    {
        // Produces "transaction(timeStamp=1000)\n{\nop{\n", leaving two blocks open for
        // tailTransaction to close.
        dataStream.append("transaction").append("(").append("timeStamp");
        dataStream.append("=").append(timeStamp).append(")\n{\n");
        dataStream.append(operationName).append("{\n");
    }

    protected void tailTransaction(StringBuffer dataStream)
    {
        // Closes the operation block and then the transaction block opened by addTransactionInfo.
        dataStream.append("}\n}\n");
    }

    /**
     * Produces the same output as formatVectorDataAsNova for the same Vector.
     */
    protected String formatVectorData(Vector data)
    {

        if (data == null)
        {
            return null;
        }

        StringBuffer dataBuffer = new StringBuffer(1024);
        Enumeration elements = data.elements();
        while (elements.hasMoreElements())
        {
            String[] entry = (String[]) elements.nextElement();
            for (int i = 0; i < entry.length; i++)
            {
                dataBuffer.append("'").append(entry[i]).append("',");
            }
            // strip the last ,
            dataBuffer.delete(dataBuffer.length() - 1, dataBuffer.length());

            dataBuffer.append("\n");
        }
        return dataBuffer.toString();
    }

    protected void writeObjectToClient(HttpServletResponse resp,
                                       Object objectToSend)
    {
        try
        {
            // getOutputStream throws IllegalStateException if the response writer was already
            // taken. That failure, like any other here, is only logged, so callers cannot tell
            // whether the object was sent.
            OutputStream os = resp.getOutputStream();
            if (os == null)
            {
                if (Utility.debug())
                {
                    Utility.debug(0, "AelServlet.writeObjectToClient(): " +
                                  "outputstream is null!");
                }
                return;
            }
            Utility.debug(5, "-----Start writing object to response stream");
            ObjectOutputStream obos = new ObjectOutputStream(new
                BufferedOutputStream(os));

            // Write the object to be serialized
            obos.writeObject(objectToSend);
            obos.flush();
            // Closing the object stream also closes the response output stream, so nothing more
            // can be written afterwards.
            obos.close();
            Utility.debug(
                5, "-----Finished writing object to response stream");
        }
        catch (IllegalStateException e)
        {
            Utility.printStackTrace(e);
        }
        catch (Throwable t)
        {
            Utility.printStackTrace(t);
        }

    }

    /**
     * Get the commands for a given user so that we can check that no one has
     * sent them a command to be executed on the client side in some way
     * @param req HttpServletRequest
     * @param types CommandType[]
     * @return Command[]
     */
    protected Command[] getCommandsForUser(HttpServletRequest req, CommandQueue.CommandType... types)
    {
        String username = (String) req.getSession().getAttribute("login.name");
        // A session without a login name is queried under the empty user name.
        username = username == null ? "" : username;
        String sessionID = req.getSession().getId();
        Command[] relevantCmds = _commandQueue.getCommandsForUser(username,
            sessionID, types);
        return relevantCmds;
    }

    /**
     * Given a list of commands which are to be executed on the client, construct a nova
     * which will allow the client to execute them
     * @param commands Command[]
     * @return Nova
     */
    protected Nova constructCommandNova(Command[] commands)
    {
        // commands must be non-null; an empty array still yields a transaction Nova, just with no
        // children.
        Nova transaction = new Nova(TRANSACTION);
        // Each command gets its own nova, so every command's text, arguments and ID reach the
        // client.
        for (int i = 0; i < commands.length; i++)
        {
            Nova commandNova = new Nova("commands");
            commandNova.setProperty(COMMAND_STRING, commands[i].getCommandText());
            commandNova.setProperty(COMMAND_ARGUMENTS, commands[i].getArguments());
            commandNova.setProperty(COMMAND_ID, commands[i].getID());
            transaction.addNova(commandNova);
        }
        // Logged once per call, however many commands were added.
        LogFile.println("Command nova constructed for command");
        return transaction;
    }

}
