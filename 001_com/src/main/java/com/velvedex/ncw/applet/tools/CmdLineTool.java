/*
 * Builds one command string for each serial returned by getSerials, from the "path" structure of
 * text, variable, field and prompt parts, then launches the commands on a background thread. On
 * Windows each command is wrapped in cmd /c and run directly. On other platforms each command goes
 * into a temporary shell script that starts it in the background and then deletes itself; the
 * script is made executable and run. The constructor expects a properties map holding platform,
 * enabled, foreach and path. execute starts run, which calls constructCmd and then the runner for
 * the platform, logging failures instead of throwing them.
 */
package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class CmdLineTool extends AbstractTool
{
    //pre pend to for windows
    private static final String WIN_CMD_PREPEND = "cmd /c \"";
    // append for windows
    private static final String WIN_CMD_APPEND = "\"";
    private static final String _SINGLE_SPACE = " ";
    private static final String _CHMOD = "chmod +x";
    private static final String _TEMP_FILENAME = "webtop_executable";
    private static final String _SH = ".sh";
    //remove message to be put in file
     private static final String _REMOVE_MSG = "####This is an IBM Tivoli Netcool/Webtop temporary executable file - please remove.";
    private static final String _RM = "rm";
    private static final String _LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String _AMPERSAND = "&";
    private static final String _UTF_8 = "UTF-8";


    public CmdLineTool(Map propsMap,
                       Map varsMap,
                       Map fieldsMap,
                       Map promptsMap)
    {

        // These checks only run when assertions are enabled; run later reads platform and
        // constructCmd reads path from this map.
        assert propsMap.containsKey("platform");
        assert propsMap.containsKey("enabled");
        assert propsMap.containsKey("foreach");
        assert propsMap.containsKey("path");

        _propsMap = propsMap;
        _varsMap = varsMap;
        _fieldsMap = fieldsMap;
        _promptsMap = promptsMap;
    }

    public boolean isEnabled()
    {

        String enabled = (String) _propsMap.get("enabled");

        // Boolean.valueOf returns false for null or any text other than "true" in any case, so a
        // missing value disables the tool.
        return Boolean.valueOf(enabled).booleanValue();
    }

    public void execute()
    {

        // execute returns at once and the commands are built and launched on the new thread, so
        // callers get no result or error back.
        Thread toolThread = new Thread(this);
        toolThread.start();
    }

    /** For AbstractTool */
    public void run()
    {

        ClientLogger.log(2, "Starting Command Line Tool execution thread.");
        Collection commands = constructCmd();
        assert commands != null : "commands is null!";
        String platform = (String) _propsMap.get("platform");
        // Any value other than exactly "Windows", null included, takes the UNIX path.
        if ("Windows".equals(platform))
        {
             execForWindows(commands);
        }
        else
        {
            execForUnix(commands);
        }

    }

    private void execForUnix(Collection commands) {

        ClientLogger.log(2, "Executing Command Line Tool for UNIX.");
        Runtime runtime = Runtime.getRuntime();

        File tempFile = null;
        // The buffer is shared across commands and emptied by clearBuffer after each one; without
        // that, every script would also repeat the earlier scripts' lines.
        StringBuffer writeable = new StringBuffer();

        try
        {
            for (Iterator iter = commands.iterator();iter.hasNext();)
            {
                String executable = (String)iter.next();

                //create the temporary file
                tempFile = File.createTempFile(_TEMP_FILENAME,_SH);
                String filePath = tempFile.getAbsolutePath();

                // comment tag
                writeable.append(_REMOVE_MSG);
                writeable.append(_LINE_SEPARATOR);
                // The ampersand backgrounds the command, so the rm line runs without waiting for
                // it to finish.
                writeable.append(executable +_AMPERSAND);
                writeable.append(_LINE_SEPARATOR);
                writeable.append(_RM + _SINGLE_SPACE + filePath);

                writeStringToFile(tempFile, writeable.toString());

                // execute file
                Process process = runtime.exec(_CHMOD + _SINGLE_SPACE + filePath);
                // Waiting for chmod makes the file executable before it is run; the script's own
                // process is not waited for.
                process.waitFor();
                runtime.exec(filePath);

                clearBuffer(writeable);

            }
        }
        catch (Exception exception)
        {
            // One exception ends the loop, so any later commands are not run.
            ClientLogger.logException(exception);
        }

    }

    private void execForWindows(Collection commands)
    {

        ClientLogger.log(2, "Executing Command Line Tool for Windows.");
        Runtime runtime = Runtime.getRuntime();

        // for Windows, each cmd arg must be pre pended with WIN_CMD_PREPEND
        // i.e. cmd /c "ping localhost"
        for (Iterator iter = commands.iterator(); iter.hasNext();)
        {
            // For example "ping localhost" becomes cmd /c "ping localhost"; a failed exec is
            // logged and the loop goes on to the next command.
            StringBuffer executable = new StringBuffer();
            executable.append(WIN_CMD_PREPEND);
            executable.append((String)iter.next());
            executable.append(WIN_CMD_APPEND);

            try {
                runtime.exec(executable.toString());
            }
            catch (IOException ioe) {
                ClientLogger.logException(ioe);
            }

        }


    }

    private void writeStringToFile(File file, String writeable)
    {
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            // The script is always written as UTF-8, whatever the platform's default encoding.
            osw = new OutputStreamWriter(fos,_UTF_8);
            int length = writeable.length();

            osw.write(writeable,0, length);

            osw.flush();
        } catch (Exception e) {
            ClientLogger.logException(e);
        }
        finally
        {
            try {
                osw.close();
            }
            catch (IOException ioe) {
                ClientLogger.logException(ioe);
            }
        }
    }

    /**
     * Removes information held in a buffer.
     *
     * @param buffer
     */
    private void clearBuffer(StringBuffer buffer)
    {
        assert buffer != null : "null buffer!";

        int start = 0;
        int end = buffer.length();
        // Deleting the range from zero to the current length leaves the buffer empty but keeps its
        // capacity for the next script.
        buffer.delete(start,end);
    }


    /** For AbstractTool */
    protected Collection constructCmd()
    {
        Nova pathNova = (Nova) _propsMap.get("path");
        assert pathNova != null : "pathNova must not be null!";
        Collection cmdColl = new ArrayList();
        // One command is built per serial, so an empty serial array gives an empty collection and
        // nothing runs.
        String serials[] = getSerials();

        try
        {
            // every serial represents an ObjectServer row whose text in all attributes must be extracted
            for (int i = 0; i < serials.length; i++)
            {
                String serial = serials[i];
                StringBuffer cmdStr =  new StringBuffer();
                // pathNova
                for (int j = 0; j < pathNova.getNovaCount(); j++)
                {
                    Nova nova = pathNova.getNovaAt(j);
                    // Parts are joined in order with no separator, so any spaces between arguments
                    // must come from text parts.
                    cmdStr.append(getCmdPart(nova, serial));
                }


                cmdColl.add(cmdStr.toString());

            }
        }
        catch (NoSuchItemException nsie)
        {
            // A missing item stops the build; commands already finished are still returned and
            // run.
            ClientLogger.logException(nsie);
        }

        return cmdColl;
    }

    /**
     * Extracts a part of the command string.
     * @param nova One of a variable, a text, a field or a prompt Nova
     *  object.
     * @param currSerial  The String serial of the ObjectServer row being
     *  processed.
     * @return  Requested part of the command string.
     */
    private String getCmdPart(Nova nova, String currSerial) throws NoSuchItemException
    {
        assert nova != null : "null nova!";
        assert currSerial != null : "null currSerial!";

        // A part of any other type adds an empty string.
        String novaType = nova.getType();
        String paramStr = "";
        if (novaType.equals("text"))
            paramStr = getText(nova);
        else if (novaType.equals("variable"))
            paramStr = getVar(nova);
        else if (novaType.equals("field"))
            paramStr = getField(nova, currSerial, false);
        else if (novaType.equals("prompt"))
            paramStr = getPrompt(nova);

        return paramStr;
    }

    protected Map getPropsMap()
    {
        return _propsMap;
    }

}
