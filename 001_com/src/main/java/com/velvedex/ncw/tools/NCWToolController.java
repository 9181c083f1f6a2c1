package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.parameter.NCWParameterController;

import java.util.Enumeration;

/**
 * NCWToolController handles all NCW Tool requests.
 * <p/>
 * The NCWToolController is a singleton object.
 * <p/>
 * Requests are passed on to internal handlers for sub-services
 * (parameter requests and tool execution requests).
 */
public class NCWToolController {
    // implement Singleton Pattern

    private static NCWToolController _INSTANCE = null;

    protected NCWToolExecutor _toolExecutor;

    protected NCWParameterController _parameterController;

    /**
     * Synchronized so concurrent first calls create only one controller; the constructor also
     * fetches the executor and parameter singletons.
     */
    public static synchronized NCWToolController getInstance() {
        if (_INSTANCE == null) {
            NCWToolController._INSTANCE = new NCWToolController();
        }
        return NCWToolController._INSTANCE;
    }

    private NCWToolController() {
        _toolExecutor = NCWToolExecutor.getInstance();
        _parameterController = NCWParameterController.getInstance();
    }

    /**
     * Processes the Nova request for the ToolController.
     * <p/>
     * Based on the action, the method will pass-off to the approperiate
     * Engine handler to process the request.
     *
     * @return Nova - the response from the ToolController. This will be a
     *         "response" Nova containing one or more nova entries, holding
     *         the results of the actions sent in the "request".
     */
    public Nova processTransaction(Nova request) {
        assert (request != null);

        Nova response = new Nova(NCWTCommConst.RESPONSE);
        Enumeration actionRequests = null;

        // Only requests whose target is exactly "toolController" are dispatched; any other target,
        // including none, is rejected, and the comment names "toolController" as what it "was not".
        if ("toolController".equals(request
                .getAttributeByName(NCWTCommConst.PARAM_TARGET))) {
            // A request with no children produces an empty response with no result property.
            actionRequests = request.getNova();
            if (actionRequests != null) {
                while (actionRequests.hasMoreElements()) {
                    Nova actionRequest = (Nova) actionRequests.nextElement();
                    // The request-level user, datasource, session and locale are copied into each
                    // child before dispatch, so handlers only need to read the child.
                    propogateGlobaToolParameters(request, actionRequest);
                    // for each action Nova in the request, send it off
                    // to the approperiate handler for executing.
                    Nova actionResponse;
                    String requestType = actionRequest.getType();
                    // dispatch on type
                    if (NCWTCommConst.REQUEST_PARAMETER.equals(requestType)) {
                        // must be sent to the ParameterController
                        actionResponse = _parameterController
                                .processTransaction(actionRequest);
                    } else if (NCWTCommConst.REQUEST_EXECUTE
                            .equals(requestType)) {
                        actionResponse = _toolExecutor
                                .processTransaction(actionRequest);
                    } else {
                        // Unknown child types still add a response entry, so the response keeps
                        // one entry per action in order.
                        actionResponse = new Nova(
                                NCWTCommConst.RESPONSE_UNKNOWN);
                    }
                    response.addNova(actionResponse);
                } // while
            } // if
        } else {
            response.setProperty(NCWTCommConst.PARAM_RESULT,
                    NCWTCommConst.VALUE_RESULT_ERR_INCORRECT_TARGET);
            response.setProperty(NCWTCommConst.PARAM_RESULT_COMMENT, "Request was "
                    + request.getAttributeByName(NCWTCommConst.PARAM_TARGET)
                    + " was not " + NCWTCommConst.VALUE_TARGET_TOOL_CONTROLLER);
        }

        // finally, return the response
        return response;
    } //processTransaction

    /**
     * Method for setting the global parameters of the request.
     * <p/>
     * The global parameters are placed as properties in the request,
     * and then transmitted to the child objects, so they can install
     * the global objects
     */
    public static void propogateGlobaToolParameters(Nova baseRequest,
            Nova childRequest) {
        String user = (String) baseRequest
                .getAttributeValueByName(NCWTCommConst.PARAM_USER);
        String ds = (String) baseRequest
                .getAttributeValueByName(NCWTCommConst.PARAM_DATASOURCE);
        Object conSes = baseRequest
                .getAttributeValueByName(NCWTCommConst.PARAM_USER_CONNECTION_SESSION);
        Object locale = baseRequest
                .getAttributeValueByName(NCWTCommConst.PARAM_LOCALE);

        if (user != null) {
            childRequest.setProperty(NCWTCommConst.PARAM_USER, user);
        } //if
        if (ds != null) {
            childRequest.setProperty(NCWTCommConst.PARAM_DATASOURCE, ds);
        } //if
        if (conSes != null) {
            childRequest.setProperty(
                    NCWTCommConst.PARAM_USER_CONNECTION_SESSION, conSes);
        } //if
        if (locale != null) {
            childRequest.setProperty(NCWTCommConst.PARAM_LOCALE, locale);
        } //if
    }
} // class NCWToolController
