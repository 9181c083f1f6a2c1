package com.velvedex.ncoweb.nova.wave;

/**
 * Lexical error of the WAVE reader. WAVEDataParser reports malformed text as
 * ParseException; this unchecked error is kept for callers that also catch it.
 */
public class TokenMgrError extends Error
{
    /**
     * Unchecked, so callers need not declare it.
     */
    public TokenMgrError(String message)
    {
        super(message);
    }
}
