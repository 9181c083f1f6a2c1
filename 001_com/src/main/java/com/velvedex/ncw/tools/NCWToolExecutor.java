package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.sql.JournalToolEngine;
import com.velvedex.ncw.tools.sql.SQLToolEngine;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Tool Executor handles the actual execution of NCW Tools.
 * Each request row is dispatched to the tool engine registered for its
 * tool type, so a lookup must be possible on a tool type, and the
 * equivalent handler returned.
 * <p/>
 * The NCWToolExecutor is a singleton object.
 */
public class NCWToolExecutor {
    // implement Singleton Pattern

    private static NCWToolExecutor _INSTANCE;

    protected Map _toolEngines;

    /**
     * Synchronized lazy creation so only one executor, and one set of engines, exists.
     */
    public static synchronized NCWToolExecutor getInstance() {
        if (_INSTANCE == null) {
            NCWToolExecutor._INSTANCE = new NCWToolExecutor();
        }
        return NCWToolExecutor._INSTANCE;
    }

    private NCWToolExecutor() {
        initEngineHandlers();
    }

    protected void initEngineHandlers() {
        // Engines are created once and shared by every request, so each engine instance serves
        // concurrent rows.
        _toolEngines = new HashMap(7);
        _toolEngines.put(NCWTCommConst.TOOL_EXEC_TYPE_SQL,
                new SQLToolEngine());
        _toolEngines.put(NCWTCommConst.TOOL_EXEC_TYPE_JOURNAL,
                new JournalToolEngine());
        // can include other types below as they come online
    } //initEngineHandlers()

    /**
     * Processes the tool execution request.
     * <p/>
     * Based on the tool type, the method will pass-off to the approperiate
     * Engine handler to process each row of the request.
     *
     * @return Nova - a "toolExecResponse" Nova containing one nova entry per
     *         row sent in the request, holding the result of its execution.
     */
    public Nova processTransaction(Nova request) {
        assert (request != null);

        Nova response = new Nova(NCWTCommConst.RESPONSE_EXECUTE);
        Nova execRequest;
        Nova execResponse;
        String toolType;
        NCWToolEngine engine;

        Enumeration execRequests = request.getNova();
        while (execRequests.hasMoreElements()) {
            execResponse = null;

            Nova rowNova = (Nova) execRequests.nextElement();

            // The outer request already received the globals from the controller; they are pushed
            // down again onto each row for the engine.
            NCWToolController.propogateGlobaToolParameters(request, rowNova);

            try {
                // dispatch to the engine registered for the tool type
                execRequest = rowNova.getNovaAt(0);
                toolType = execRequest.getType();
                engine = (NCWToolEngine) _toolEngines.get(toolType);
                if (engine != null) {
                    execResponse = engine.execute(rowNova);
                } else {
                    // An unregistered type still yields an entry, so the response has one entry
                    // per row in order.
                    execResponse = new Nova(
                            NCWTCommConst.RESPONSE_UNKNOWN);
                    execResponse
                            .setProperty(NCWTCommConst.PARAM_RESULT,
                                    NCWTCommConst.VALUE_RESULT_ERR_UNKNOWN_TOOL_TYPE);
                    execResponse
                            .setProperty(
                                    NCWTCommConst.PARAM_RESULT_COMMENT,
                                    "The tool type "
                                            + toolType
                                            + " is not recognised, and cannot be executed.");
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // The error entry is a new "row" Nova, not the original row.
                rowNova = new Nova(NCWTCommConst.TOOL_META_TYPE_ROW);
                execResponse = rowNova;
                execResponse
                        .setProperty(NCWTCommConst.PARAM_RESULT,
                                NCWTCommConst.VALUE_RESULT_ERR_INVALID_TOOL_EXEC);
                execResponse
                        .setProperty(NCWTCommConst.PARAM_RESULT_COMMENT,
                                "row not correctly configured (no tool specification)");
            }

            response.addNova(execResponse);
        } // while

        // finally, return the response
        return response;
    } //processTransaction
} // class NCWToolExecutor
