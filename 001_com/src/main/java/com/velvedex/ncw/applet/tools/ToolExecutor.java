/*
 * Executes the tools of a compound tool: plain tools run at once on the caller's thread, while
 * synchronous tools are grouped by kind and later run on one background thread that posts each
 * tool's rows to the server and checks the reply. executeTools must run first, since it sets the
 * tool data and fills the kind map that run reads. On that thread SQL tools go before the other
 * kinds, and the first rejected reply stops the rest. The outcome reaches the tool data's action
 * listeners as an ActionEvent command.
 */
package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ToolExecutor implements Runnable {

    /**
     * Maps a kind key ("sql" or "journal") to the list of synchronous tools of that kind, in the
     * order they were met.
     */
    private Map _synchToolMap = new HashMap();

    private NCWToolData _toolData;

    /**
     * Makes one pass over the tools: each SynchronousTool is only queued, and any other tool gets
     * the tool data and executes at once in collection order. The background thread starts only
     * when something was queued, so this method can return before the synchronous tools finish.
     */
    void executeTools(CompoundTool cmpdTool, NCWToolData toolData) {
        assert cmpdTool != null : "cmpdTool must not be null!";
        assert toolData != null : "toolData must not be null!";

        ClientLogger.log(2, "ToolExecutor", "executeTools", "Executing tools.");
        _toolData = toolData;
        Collection toolColl = cmpdTool.getTools();
        assert toolColl != null : "toolColl must not be null!";
        Iterator it = toolColl.iterator();
        while (it.hasNext()) {
            Tool tool = (Tool) it.next();
            if (tool instanceof SynchronousTool) {
                populateSynchMap(tool);
            } else {
                tool.setToolData(toolData);
                tool.execute();
            } // end else
        } // end while

        if (!_synchToolMap.isEmpty()) {
            this.executeSynchTools();
        } // end if
    } // end executeTools()

    /**
     * Runs the synchronous tools on a separate thread.
     */
    private void executeSynchTools() {
        Thread synchToolsThread = new Thread(this);
        synchToolsThread.start();
    } // end executeSynchTools()

    //////////////////////////////////////////////////////////////////////
    //////////////////            RUNNABLE          //////////////////////
    //////////////////////////////////////////////////////////////////////

    public void run() {
        ClientLogger.log(2, "Starting Synchronous Tool execution thread.");
        String dataSource = _toolData.getDataSource();

        // If a SQL tool is rejected, listeners get "sql_tool_denied" and no non-SQL tool is sent.
        List sqlTools = (List)_synchToolMap.get("sql");
        if(sqlTools != null) {
            for (int i = 0; i < sqlTools.size(); i++) {
                SynchronousTool sqlTool = (SynchronousTool) sqlTools.get(i);
                ((Tool) sqlTool).setToolData(_toolData);
                // partialExecute returns the tool's row novas in a map; only the map's values are
                // sent, as one request.
                Map rowsNovaMap = sqlTool.partialExecute();
                Nova respNova = executeTool(rowsNovaMap, dataSource);

                if(!respNovaIsOk(respNova)) {
                    notifyToolListeners("sql_tool_denied");
                    ClientLogger.log(0, "ToolExecutor", "run", "SQL tool execution failed!");
                    return;
                } // end if
            } // end for

            if(!execNonSqlTools(dataSource)){
                notifyToolListeners("tool_denied");
                return;
            }
        }else{
            if(!execNonSqlTools(dataSource)){
                notifyToolListeners("tool_denied");
                return;
            }
        } // end else

        // Reached only when every queued tool got an ok reply, even if none of them was SQL, for
        // example when only journal tools were queued.
        notifyToolListeners("sql_tool_executed");
    } // end run()


    //////////////////////////////////////////////////////////////////////
    //////////////////         PRIVATE METHODS      //////////////////////
    //////////////////////////////////////////////////////////////////////

    private boolean execNonSqlTools(String dataSource){
        assert dataSource != null : "null dataSource!";

        // Kinds are visited in HashMap order, not insertion order; within a kind the list order
        // holds. The first reply that is not ok returns false and leaves later tools unsent.
        Iterator it = _synchToolMap.keySet().iterator();
        while(it.hasNext()) {
            String toolType = (String) it.next();
            if("sql".equals(toolType)) continue;

            List tools = (List)_synchToolMap.get(toolType);
            for (int i = 0; i < tools.size(); i++) {
                SynchronousTool tool = (SynchronousTool) tools.get(i);
                ((Tool)tool).setToolData(_toolData);
                Map rowsNovaMap = tool.partialExecute();
                Nova respNova = executeTool(rowsNovaMap, dataSource);
                if(!respNovaIsOk(respNova)) {
                    ClientLogger.log(0, "ToolExecutor", "execNonSqlTools", "Tool execution failed.");
                    return false;
                } // end if
            } // end for
        } // end while

        return true;
    } // end execNonSqlTools()


    private void notifyToolListeners(String command) {
        assert command != null : "null command!";

        // Listeners are called on the background thread, each with a new ActionEvent of id 0 whose
        // source is this executor; a null list means nobody is told.
        List actionListeners = _toolData.getActionListeners();
        if (actionListeners != null) {
            for (int i = 0; i < actionListeners.size(); i++) {
                ActionListener listener = (ActionListener) actionListeners.get(i);
                listener.actionPerformed(new ActionEvent(this, 0, command));
            } // end for
        } // end if
    } // end notifyToolListeners()

    /**
     * The reply may hold at most one child, the execution response. The check fails when that
     * child is missing (as with the empty Nova returned after a communication error), when its
     * type is "commandResponse", or when any row under it has a "result" other than "ok"; a
     * missing "result" reads as "notOk". A child with no rows passes.
     */
    private boolean respNovaIsOk(Nova respNova) {
        assert respNova != null : "respNova must not be null!";
        assert respNova.getNovaCount() <= 1 : "More than one toolExecResponse!";
        Nova toolExecResp = respNova.getNovaCount() == 0 ? null : respNova.getNovaAt(0);

        if (toolExecResp != null) {
            if (toolExecResp.getType().equals("commandResponse")) {
                return false;
            }
        } // Ok, not command response, continue as normal.

        if (toolExecResp == null) {
            ClientLogger.log(0, "ToolExecutor", "respNovaIsOk", "Received null response from server");
            return false;
        } // end if
        for (int i = 0; i < toolExecResp.getNovaCount(); i++) {
            Nova rowNova = toolExecResp.getNovaAt(i);
            String respStatus = (String) rowNova.getProperty("result", "notOk");
            if (!"ok".equals(respStatus)) {
                return false;
            } // end if
        } // end for

        return true;
    } // end respNovaIsOk()


    private Nova executeTool(Map rowsNovaMap, String dataSource) {
        assert rowsNovaMap != null : "rowsNovaMap must not be null!";
        assert dataSource != null : "null dataSource!";

        Collection rowsNovaColl = rowsNovaMap.values();

        // A new comms manager is used for each request; its reply is the server's Nova, or an
        // empty one after a failed post or read.
        ToolCommsManager commsMgr = new ToolCommsManager();
        Nova respNova = commsMgr.sendToolExecReqToServer(rowsNovaColl, dataSource);
        assert respNova != null : "respNova must not be null!";

        return respNova;
    } // end executeTool()


    private void populateSynchMap(Tool tool) {
        assert tool != null : "tool must not be null!";
        assert _synchToolMap != null : "_synchToolMap has not been initialised!";

        // Only SqlTool and JournalTool are queued; any other synchronous tool is logged and never
        // executed.
        if (tool instanceof SqlTool) {
            addSynchTool("sql", tool);
        } else if(tool instanceof JournalTool) {
            addSynchTool("journal", tool);
        }else{
            ClientLogger.log(0, "ToolExecutor", "populateSynchMap", "Unsupported " +
                    "synchronous tool: {0}", new Object[]{tool.getClass()});
        } // end else
    } // end populateSynchMap()

    private void addSynchTool(String toolType, Tool tool) {
        List tools = (List) _synchToolMap.get(toolType);
        // The list is created on the first use of a kind, so every key in the map has at least one
        // tool.
        if (tools == null) {
            tools = new ArrayList();
            _synchToolMap.put(toolType, tools);
        } // end if
        tools.add(tool);
    } // end addSynchTool()

} // end Class ToolExecutor
