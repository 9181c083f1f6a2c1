package com.velvedex.ncw.applet.tools.parameter;

/**
 * A parameter of a tool: a variable, a field or a prompt.
 */
public interface Parameter
{
    /**
     * Each parameter is one of the types listed by Tool's getVars, getFields or getPrompts.
     */
    public String getParamName();

    /**
     * @return true if the parameter's converted value (a field's conversion, a prompt's label)
     *  is inserted rather than its plain value.
     */
    public boolean getConvert();
}
