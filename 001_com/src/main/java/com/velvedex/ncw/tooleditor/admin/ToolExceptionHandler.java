/*
 * Logs any unhandled exception with its stack trace, then forwards to the configured exception
 * path, or to the action's input forward when no path is set. Before returning, it stores the
 * exception under Globals.EXCEPTION_KEY and queues an ActionMessage in the configured scope. That
 * message is keyed by the configured key and takes the exception's toString as its argument.
 */
package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

public class ToolExceptionHandler extends ExceptionHandler {

    public ActionForward execute(Exception exception, ExceptionConfig exConfig, ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws ServletException {

        LogFile.println("ERROR ToolExceptionHandler.execute() Caught unhandled exception: " + exception);
        Utility.printStackTrace(exception);
        ActionForward forward = null;

        String path = exConfig.getPath();
        if (path != null) {
            forward = new ActionForward(path);
        } else {
            forward = mapping.getInputForward();
        }

        // Set the exception so it can used later if necessary
        request.setAttribute(Globals.EXCEPTION_KEY, exception);

        // The configured key serves both as the message property and as the resource key of the
        // message text.
        storeException(request, exConfig.getKey(), new ActionMessage(exConfig.getKey(), exception.toString()),
                       forward, exConfig.getScope());

        return forward;
    }
}
