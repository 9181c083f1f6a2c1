/*
 * Parses and writes the WAVE text format: typed nodes with properties in parentheses and children
 * in braces. MENU covers a header line, an indented comment, an escaped quote inside a string, a
 * negative number, a bare node with no properties, and a nested block. Quoted values come back as
 * strings and bare numbers as Integer.
 */
package com.velvedex.ncoweb.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class WAVEDataTest
{
    private static final String MENU =
        "#Menu file header\n"
        + "menu( name=\"tools\",label=\"Say \\\"hi\\\"\")\n"
        + "{\n"
        + "  # a comment line\n"
        + "  item(name=\"ping\",position=-3)\n"
        + "  separator\n"
        + "  menu(name=\"sub\"){ item(name=\"x\",id=12) }\n"
        + "}\n";

    @Test
    public void parseAndStoreRoundTrip() throws Exception
    {
        Nova menu = new WAVEDataParser().parseReader(new StringReader(MENU));
        assertEquals("menu", menu.getType());
        assertEquals("Say \"hi\"", menu.getProperty("label"));
        assertEquals(3, menu.getNovaCount());
        Nova item = menu.getNovaAt(0);
        assertEquals("ping", item.getProperty("name"));
        assertEquals(Integer.valueOf(-3), item.getProperty("position"));
        assertEquals("separator", menu.getNovaAt(1).getType());
        assertEquals(Integer.valueOf(12), menu.getNovaAt(2).getNovaAt(0).getProperty("id"));

        // a leaf is one line, as ParsedElement and the view defaults expect
        assertEquals("item(name=\"ping\",position=-3)\n", new WAVEDataStorer().storeString(item));

        // The round trip compares the storer's own output before and after reparsing. The test
        // therefore does not depend on MENU's spacing or comment lines surviving.
        String stored = new WAVEDataStorer().storeString(menu);
        Nova again = new WAVEDataParser().parseString(stored);
        assertEquals(stored, new WAVEDataStorer().storeString(again));
        assertEquals(Integer.valueOf(12), again.getNovaAt(2).getNovaAt(0).getProperty("id"));
    }

    @Test
    public void topLevelNodes() throws Exception
    {
        WAVEDataParser parser = new WAVEDataParser();
        // the old passwds file: one user per line, read as an untyped root holding them all
        Nova users = parser.parseString("#header\nuser(name=\"a\",passwd=\"x\")\nuser(name=\"b\")\n");
        assertNull(users.getType());
        assertEquals(2, users.getNovaCount());
        assertEquals("b", users.getNovaAt(1).getProperty("name"));
        assertEquals(2, parser.parseString(new WAVEDataStorer().storeString(users)).getNovaCount());

        // a single node is returned itself
        assertEquals("user", parser.parseString("user(name=\"a\")").getType());
    }

    @Test
    public void malformedInputGivesParseException()
    {
        // Each string breaks one rule: an unclosed brace, a property without =, an unterminated
        // quote, an unquoted value that is not a number, an unclosed parenthesis, and a stray
        // closing brace.
        String[] bad = { "menu{ item(name=\"a\")", "item(name \"a\")", "item(name=\"a)", "item(name=abc)",
            "item(name=\"a\"", "}" };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                new WAVEDataParser().parseString(bad[i]);
                fail("no ParseException for " + bad[i]);
            }
            catch (ParseException e)
            {
                // expected
            }
        }
    }
}
