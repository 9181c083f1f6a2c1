package com.velvedex.ncw.applet.tools;

import com.velvedex.ncw.applet.tools.parameter.Parameter;
import java.util.Collection;
import java.util.Map;

/**
 * One executable part of a compound tool (SQL, journal, CGI/URL, command line or script).
 */
public interface Tool
{
    /**
     * Sets the data (selected rows, data source, applet) the tool runs with.
     */
    public void setToolData(NCWToolData toolData);

    /**
     * Runs the tool with the parameter values given to {@link #replaceParams}.
     */
    public void execute();

    /**
     * execute uses only what setToolData and replaceParams gave it, so both are called first.
     * getVars, getFields and getPrompts name the parameters whose values replaceParams then
     * supplies.
     */
    public boolean isEnabled();

    /**
     * @return the variable parameters the tool uses.
     */
    public Collection<Parameter> getVars();

    /**
     * @return the field parameters the tool uses.
     */
    public Collection<Parameter> getFields();

    /**
     * @return the prompt parameters the tool uses.
     */
    public Collection<Parameter> getPrompts();

    /**
     * Gives the tool the values of its parameters.
     *
     * @param params the ParamValues of each parameter type ("variable", "field", "prompt").
     */
    public void replaceParams(Map params);
}
