package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.prompt.ServerPromptManager;

/**
 * Answers a prompt(name) request with the prompt definition, augmented for its
 * type (dynamic choices, lookup file, translation).
 */
public class PromptExec
    implements ParameterExec
{
    public Nova getParameterValues(Nova options)
    {
        // All the work is done by the prompt manager; the options are passed as given.
        return ServerPromptManager.getInstance().processBuildPrompt(options);
    }
}
