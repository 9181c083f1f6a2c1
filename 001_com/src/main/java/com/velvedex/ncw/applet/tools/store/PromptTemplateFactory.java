/*
 * Maps a prompt type name to a new instance of the matching PromptTemplate class, through one
 * shared factory created on first request. PromptsCache.getTemplate passes a cached definition's
 * type here, then configures and builds the returned template.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.utility.ClientLogger;

class PromptTemplateFactory
{
    /**
     * Synchronized so that threads racing on the first call still end up sharing one factory;
     * later calls return the stored instance.
     */
    static synchronized PromptTemplateFactory getInstance()
    {
        if (_factory == null)
        {
            _factory = new PromptTemplateFactory();
        }
        return _factory;
    }

    /**
     * Creates a prompt and returns a reference to it.
     *
     * @param type the kind of Prompt to create
     * @return a PromptTemplate instance, or null if the type is unknown
     */
    PromptTemplate createPrompt(String type)
    {
        PromptTemplate prompt = null;
        // Matching is exact and case-sensitive, and a null type equals none of the names, so it
        // reaches the final branch; each call returns a fresh object.
        if ("String".equals(type))
        {
            prompt = new StringPrompt();
        }
        else if ("FormattedString".equals(type))
        {
            prompt = new FormattedStringPrompt();
        }
        else if ("Float".equals(type))
        {
            prompt = new FloatPrompt();
        }
        else if ("Password".equals(type))
        {
            prompt = new PasswordPrompt();
        }
        else if ("Time".equals(type))
        {
            prompt = new TimePrompt();
        }
        else if ("Integer".equals(type))
        {
            prompt = new IntegerPrompt();
        }
        else if ("DynamicChoice".equals(type))
        {
            prompt = new DynamicChoicePrompt();
        }
        else if ("FixedChoice".equals(type))
        {
            prompt = new FixedChoicePrompt();
        }
        else if ("Lookup".equals(type))
        {
            prompt = new LookupPrompt();
        }
        else if ("MultilineString".equals(type))
        {
            prompt = new MultilineStringPrompt();
        }
        else if ("RealTimeDynamicChoice".equals(type))
        {
            prompt = new RealTimeDynamicChoicePrompt();
        }
        else
        {
            // An unknown type leaves prompt null, and PromptsCache then skips configuring it and
            // hands back null.
            ClientLogger.log(0, "PromptTemplateFactory", "createPrompt", "Prompt type does not exist: " + type);
        }

        return prompt;
    }

    private static PromptTemplateFactory _factory;
}
