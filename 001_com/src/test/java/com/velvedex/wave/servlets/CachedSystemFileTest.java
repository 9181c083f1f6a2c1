package com.velvedex.wave.servlets;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * The system-page parser: the text between markers is kept, each marker becomes one element.
 */
public class CachedSystemFileTest
{
    @Test
    public void textAfterEachMarkerIsKept()
    {
        CachedAELPage page = new CachedAELPage(null);
        // Marker types: 30 ENTITYNAME, 32 AEL with parameters, 31 plain AEL, -1 unknown marker.
        List elements = page.parse("<b><!-- INSERT:ENTITYNAME --></b><!-- INSERT:AEL[width=10] -->12345!"
            + "<!-- INSERT:AEL -->.<!-- INSERT:NOSUCH -->end", Locale.UK);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < elements.size(); i++)
        {
            InserterParseElement e = (InserterParseElement) elements.get(i);
            // Type 0 is literal text. Markers print as {type}, and type 32 also prints its bracket
            // parameters.
            out.append(e.getType() == 0 ? e.getValue() : "{" + e.getType() + (e.getType() == 32 ? e.getValue() : "") + "}");
        }
        // Text after a marker, such as "12345!" and ".", is kept as its own element.
        assertEquals("<b>{30}</b>{32width=10}12345!{31}.{-1}end", out.toString());
    }

    /** A remove-comment region without its end marker runs to the end of the page */
    @Test
    public void unclosedRemovedCommentRunsToTheEnd()
    {
        List elements = new CachedAELPage(null).parse("x<!-- INSERT:REMOVE_COMMENT_START -->hidden", Locale.UK);
        // Two elements: "x", and the unclosed removed region with an empty value, so "hidden" is
        // dropped.
        assertEquals(2, elements.size());
        assertEquals("x", ((InserterParseElement) elements.get(0)).getValue());
        assertEquals("", ((InserterParseElement) elements.get(1)).getValue());
    }
}
