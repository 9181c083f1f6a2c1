package com.velvedex.ncw.tools;

import com.velvedex.ncoweb.nova.Nova;

/**
 * An engine that executes one row of a toolExecRequest (a "row" Nova holding
 * the tool specification) and answers a "row" Nova carrying the result.
 */
public interface NCWToolEngine
{
    /**
     * Called once per row; the answer is a row Nova holding the result.
     */
    public Nova execute(Nova row);
}
