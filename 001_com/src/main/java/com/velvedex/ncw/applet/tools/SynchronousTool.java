package com.velvedex.ncw.applet.tools;

import java.util.Map;

/**
 * A tool that the server runs: the applet only builds its request rows.
 */
public interface SynchronousTool
{
    /**
     * @return the request row Novas of the tool, keyed by the Serial of their event.
     */
    public Map partialExecute();
}
