/*
 * Recognises the two map.html markers case-insensitively. It first tries the standard elements of
 * InserterParseRule and treats anything else as a bad element.
 */
package com.velvedex.wave.servlets;

import java.util.List;
import java.util.Locale;

/**
 * The markers of map.html: MAPNAME (the map's name) and MAPLET (the maplet applet showing it).
 */
public class MapViewRule extends InserterParseRule
{
    public static final int MAP_NAME_TOKEN = 40;
    public static final int MAPLET_TOKEN = 41;

    protected static final String _MAP_NAME = "<!-- INSERT:MAPNAME -->";
    protected static final String _MAPLET = "<!-- INSERT:MAPLET -->";

    @Override
    public int insertToken(String s, int startPoint, List tokens, Locale locale)
    {
        // A non-negative length means a standard element has already been added.
        int len = parseStandardElements(s, startPoint, tokens);
        if (len >= 0)
            return len;
        // The caller has already matched the "<!-- INSERT:" prefix, so only the rest of the marker
        // is compared from startPoint. The full marker length is returned because the caller
        // measures it from the marker's start and resumes the text after it.
        if (startsWithIgnoringCase(s, _MAP_NAME.substring(_INSERT_START_LEN), startPoint))
        {
            tokens.add(new InserterParseElement(_MAP_NAME, MAP_NAME_TOKEN));
            return _MAP_NAME.length();
        }
        if (startsWithIgnoringCase(s, _MAPLET.substring(_INSERT_START_LEN), startPoint))
        {
            tokens.add(new InserterParseElement(_MAPLET, MAPLET_TOKEN));
            return _MAPLET.length();
        }
        return processBadElement(s, startPoint, tokens, locale);
    }
}
