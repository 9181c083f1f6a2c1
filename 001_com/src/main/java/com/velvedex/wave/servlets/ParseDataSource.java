package com.velvedex.wave.servlets;

import java.util.Locale;

/**
 * Supplies the text of each element of a parsed system page for one request.
 */
public interface ParseDataSource
{
    /**
     * Returning null adds nothing, because CachedSystemFile skips null text.
     */
    String translateDataElement(InserterParseElement element, Locale locale);
}
