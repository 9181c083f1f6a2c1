/*
 * Writes a view tree parsed from WAVE text as XML, reads it back, and checks that Parser tells the
 * two formats apart. The view name contains < and >, which must be written as &lt; and &gt; and
 * read back unchanged. Taking the substring from <view skips anything before the root element.
 * After the XML trip the number 12 comes back as the string "12". Input in neither format gives
 * UnknownFormatException.
 */
package com.velvedex.ncoweb.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class XMLDataTest
{
    @Test
    public void xmlAndNova() throws Exception
    {
        // SaveViewAction: WAVE view data stored as XML, then read back by View
        Nova view = new WAVEDataParser().parseString(
            "view(viewName=\"v<1>\"){ columns{ visualEntry(fieldName=\"Serial\",columnWidth=12) } }");
        String xml = new XMLDataStorer().storeString(view);
        assertTrue(xml.substring(xml.indexOf("<view")).startsWith("<view viewName=\"v&lt;1&gt;\">"));
        Nova read = new XMLSAXDataParser().parseString(xml);
        assertEquals("v<1>", read.getProperty("viewName"));
        assertEquals("12", read.getNovaAt(0).getNovaAt(0).getProperty("columnWidth"));

        // Parser tells the formats apart
        assertEquals("view", new Parser().parseReader(new StringReader(xml)).getType());
        assertEquals("view", new Parser().parseReader(new StringReader(new Storer().storeString(view))).getType());
        try
        {
            new Parser().parseReader(new StringReader("!junk"));
            fail("unknown format must throw");
        }
        catch (UnknownFormatException e)
        {
            // expected
        }
    }
}
