package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.NCWToolData;

import java.util.Collection;

/**
 * Interface for converting the value of a parameter of a tool,
 * which includes building and sending requests to the server.
 *
 */
interface ToolParameter {

    /**
     * Extracts the parameter values of the
     * given Parameter instance.
     *
     * @param params   the collection of parameters belonging to this
     *                 instance's Tool. All tool parameters must be passed
     *                 even if the current parameter instance does not represent them.
     * @param toolData the NCWToolData instance required in case
     *                 the parameter method requires details from
     *                 the AelApplet instance or any other components
     * @return a ParamValues instance containing the parameter values
     *         of the given Parameter
     * @throws NoSuchParameterException if one of the parameters
     *                                  cannot be retrieved
     */
    ParamValues convertParams(Collection<Parameter> params, NCWToolData toolData)
            throws NoSuchParameterException;
}
