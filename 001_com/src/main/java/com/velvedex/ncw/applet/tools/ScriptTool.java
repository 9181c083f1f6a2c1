package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * This class defines a Tool that consists of a list of text, and
 * tool parameters that are used to build JavaScript statements. These
 * statements are then evaluated in the browser window containing the
 * applet.
 *
 * This type of Tool is considered to be asynchronous in nature, since
 * the execution is offloaded to a separate thread.
 */
class ScriptTool extends AbstractTool
{

    /**
     * Constructor for ScriptTool.
     *
     * @param propsMap A Map of simple properties related to this ScriptTool object.
     * @param varsMap  A Map of parameter objects representing the variable parameters.
     * @param fieldsMap  A Map of parameter objects representing the field parameters.
     * @param promptsMap  A Map of parameter objects representing the prompt parameters.
     * @param appletParamsMap  A Map of parameter objects representing the appletparam parameters.
     */
    public ScriptTool(Map propsMap,
                      Map varsMap,
                      Map fieldsMap,
                      Map promptsMap,
                      Map appletParamsMap)
    {
        // "script" is not asserted, yet constructCmd needs it; ScriptToolConverter stores the tool
        // Nova under that key.
        assert propsMap.containsKey("foreach");
        assert propsMap.containsKey("language");

        _propsMap = propsMap;
        _varsMap = varsMap;
        _fieldsMap = fieldsMap;
        _promptsMap = promptsMap;
        _appletParamsMap = appletParamsMap;
    }

    public void execute()
    {
        // execute returns at once; evaluation and its failures happen on the new thread.
        Thread toolThread = new Thread(this);
        toolThread.start();
    }

    /** For AbstractTool. */
    public void run()
    {
        ClientLogger.log(2, "Starting Script Tool execution thread.");
        Collection commands = constructCmd();
        assert commands != null : "commands is null!";
        String language = (String) _propsMap.get("language");
        // Only the exact string "JavaScript" is evaluated; any other language is logged and
        // nothing runs.
        if ("JavaScript".equals(language))
        {
             execForJavaScript(commands);
        }
        else
        {
            ClientLogger.log(2, "Unable to execute script of unknown language '" + language + "'");
        }
    }

    /**
     * Executes javascript commands
     *
     * @param commands - a collection of javascript commands
     */
    private void execForJavaScript(Collection commands)
    {
        JSObject mainWindow = null;

        try
        {
            // Statements are evaluated in the browser window of the applet held by _toolData.
            mainWindow = JSObject.getWindow(_toolData.getAelApplet());
            for (Iterator iter = commands.iterator(); iter.hasNext();)
            {
                StringBuffer executable = new StringBuffer();
                executable.append((String)iter.next());
                // remove embedded newline characters
                String evalStatements = executable.toString().replaceAll("\\n|\\r","");
                ClientLogger.log(2,"Executing JavaScript '" + evalStatements + "'");
                // A failing eval stops the remaining statements.
                mainWindow.eval(evalStatements);
            }

        }
        catch (Exception e)
        {
            ClientLogger.logException(e);
        }
        // Null only when getWindow threw or returned null; that case is logged again here at level
        // 0.
        if (mainWindow == null)
        {
            ClientLogger.log(0, "ScriptTool", "execForJavaScript", "Unable to load JSObject. Cannot launch AEL Script Tool page");
            return;
        }
    }

    /** For AbstractTool */
    protected Collection constructCmd()
    {
        // One statement string per serial, joined from the children of the tool Nova in order.
        Nova scriptNova = (Nova) _propsMap.get("script");
        assert scriptNova != null : "scriptNova must not be null!";
        Collection cmdColl = new ArrayList();
        String serials[] = getSerials();

        try
        {
            // every serial represents an ObjectServer row whose text in all attributes must be extracted
            for (int i = 0; i < serials.length; i++)
            {
                String serial = serials[i];
                StringBuffer cmdStr =  new StringBuffer();
                // scriptNova
                for (int j = 0; j < scriptNova.getNovaCount(); j++)
                {
                    Nova nova = scriptNova.getNovaAt(j);
                    cmdStr.append(getCmdPart(nova, serial));
                }


                cmdColl.add(cmdStr.toString());

            }
        }
        catch (NoSuchItemException nsie)
        {
            ClientLogger.logException(nsie);
        }

        return cmdColl;
    }

    /**
     * Extracts a part of the command string.
     * @param nova One of a variable, a text, a field, a prompt or an
     *  appletparam Nova object.
     * @param currSerial  The String serial of the ObjectServer row being
     *  processed.
     * @return  Requested part of the command string.
     */
    private String getCmdPart(Nova nova, String currSerial) throws NoSuchItemException
    {
        assert nova != null : "null nova!";
        assert currSerial != null : "null currSerial!";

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
        else if (novaType.equals("appletparam"))
            paramStr = getAppletParam(nova);

        return paramStr;
    }

    protected Map getPropsMap()
    {
        return _propsMap;
    }

}
