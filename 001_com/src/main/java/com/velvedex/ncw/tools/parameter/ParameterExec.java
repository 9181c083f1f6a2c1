package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Answers one parameter request (a child of a parameterRequest) with the
 * parameter response Nova.
 */
public interface ParameterExec
{
    /**
     * Gets one child of the request; the returned Nova answers it alone.
     */
    public Nova getParameterValues(Nova options);
}
