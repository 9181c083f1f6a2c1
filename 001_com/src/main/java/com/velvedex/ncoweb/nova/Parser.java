package com.velvedex.ncoweb.nova;

import java.io.IOException;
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
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[4096];
        try
        {
            int n;
            while ((n = reader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            throw new ParseException("Read error: " + e.getMessage());
        }
        String text = sb.toString();
        String start = text.trim();
        if (start.startsWith("<"))
        {
            try
            {
                return new XMLSAXDataParser().parseString(text);
            }
            catch (ParserConfigurationException e)
            {
                throw new ParseException(e.getMessage());
            }
            catch (SAXException e)
            {
                throw new ParseException(e.getMessage());
            }
        }
        if (start.length() == 0 || start.charAt(0) == '#' || start.charAt(0) == '(' || start.charAt(0) == '{'
                || Character.isLetterOrDigit(start.charAt(0)) || start.charAt(0) == '_')
        {
            return new WAVEDataParser().parseString(text);
        }
        throw new UnknownFormatException("Unknown Nova format, text starts with '" + start.charAt(0) + "'");
    }
}
