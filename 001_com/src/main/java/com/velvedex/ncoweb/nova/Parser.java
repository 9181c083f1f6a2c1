package com.velvedex.ncoweb.nova;

import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads a Nova from text in either format: XML if the text starts with '<', WAVE otherwise.
 */
public class Parser
{
    /**
     * @throws UnknownFormatException if the text starts like neither format.
     * @throws ParseException if the text is malformed or cannot be read.
     */
    public Nova parseReader(Reader reader) throws UnknownFormatException, ParseException
    {
        // Reads the whole text once, because the format depends on its first non-blank character
        // and the same text is then parsed.
        String text = WAVEDataParser.readText(reader);
        String start = text.trim();
        // Leading blanks are ignored when choosing the format, but the untrimmed text is parsed.
        if (start.startsWith("<"))
        {
            try
            {
                return new XMLSAXDataParser().parseString(text);
            }
            catch (ParserConfigurationException e)
            {
                // Configuration and SAX errors become ParseException, so callers catch one type
                // for malformed text.
                throw new ParseException(e.getMessage());
            }
            catch (SAXException e)
            {
                throw new ParseException(e.getMessage());
            }
        }
        // Blank text goes to the WAVE reader, which returns an empty untyped Nova.
        if (start.length() == 0 || start.charAt(0) == '#' || start.charAt(0) == '(' || start.charAt(0) == '{'
                || Character.isLetterOrDigit(start.charAt(0)) || start.charAt(0) == '_')
        {
            return new WAVEDataParser().parseString(text);
        }
        // The text is not blank here, so charAt(0) is in range.
        throw new UnknownFormatException("Unknown Nova format, text starts with '" + start.charAt(0) + "'");
    }
}
