package com.velvedex.wave.tools;

/**
 * Lexical error of the tool SQL tokeniser: the text holds a character
 * sequence that is no token at all.
 */
public class TokenMgrError extends Error
{
    /**
     * An Error, not an Exception, so catch (Exception) blocks do not catch it.
     */
    public TokenMgrError(String message)
    {
        super(message);
    }
}
