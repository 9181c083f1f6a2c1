package com.velvedex.wave.servlets;

import java.util.List;
import java.util.Locale;

/**
 * The markers of reducedtableshown.html, the notice under a table view that shows only part of
 * its rows: ENTITYNAME, ROWSSHOWN (rows on the page) and TOTALROWS (rows of the entity).
 */
public class ReducedTableShownRule extends InserterParseRule
{
    public static final int ENTITY_NAME_TOKEN = 50;
    public static final int ROWS_SHOWN_TOKEN = 51;
    public static final int TOTAL_ROWS_TOKEN = 52;

    protected static final String[] _MARKERS =
        { "<!-- INSERT:ENTITYNAME -->", "<!-- INSERT:ROWSSHOWN -->", "<!-- INSERT:TOTALROWS -->" };
    protected static final int[] _TYPES = { ENTITY_NAME_TOKEN, ROWS_SHOWN_TOKEN, TOTAL_ROWS_TOKEN };

    @Override
    public int insertToken(String s, int startPoint, List tokens, Locale locale)
    {
        // Standard elements are tried first; a result of zero or more is the length they consumed,
        // and it is returned as is.
        int len = parseStandardElements(s, startPoint, tokens);
        if (len >= 0)
            return len;
        for (int i = 0; i < _MARKERS.length; i++)
        {
            // The match skips the first _INSERT_START_LEN characters of the marker and ignores
            // case, yet the length returned is that of the whole marker.
            if (startsWithIgnoringCase(s, _MARKERS[i].substring(_INSERT_START_LEN), startPoint))
            {
                tokens.add(new InserterParseElement(_MARKERS[i], _TYPES[i]));
                return _MARKERS[i].length();
            }
        }
        // Text that is no known marker is left to processBadElement.
        return processBadElement(s, startPoint, tokens, locale);
    }
}
