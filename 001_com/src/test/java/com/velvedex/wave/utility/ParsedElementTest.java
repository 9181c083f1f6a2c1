/*
 * Parses elements of the form type(name=value, ...) and checks several cases: quoted values keep
 * commas and parentheses, double and single quotes both work, spaces after commas are skipped,
 * integers parse, and an element without a type has an empty type.
 */
package com.velvedex.wave.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParsedElementTest
{
    @Test
    public void quotedValuesKeepCommasAndParenthesesAndTypeMayBeEmpty()
    {
        ParsedElement icon = new ParsedElement("icon(name=\"a\",label=\"x, (y)\", w=12,acl='*')");
        assertEquals("icon", icon.getType());
        assertEquals("x, (y)", icon.getStringAttrib("label", null));
        assertEquals(12, icon.getIntAttrib("w", 0));
        assertEquals("*", icon.getStringAttrib("acl", null));
        assertEquals(4, icon.getAttribs().size());

        ParsedElement untyped = new ParsedElement("(map=m, entity=e)");
        assertEquals("", untyped.getType());
        assertEquals("e", untyped.getStringAttrib("entity", null));
    }
}
