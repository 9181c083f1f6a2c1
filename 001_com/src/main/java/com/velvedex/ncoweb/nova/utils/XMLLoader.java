/*
 * Opens the named file and reads it as XML through XMLSAXDataParser, returning the resulting Nova
 * tree.
 */
package com.velvedex.ncoweb.nova.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.XMLSAXDataParser;

/**
 * Loads XML files as Nova.
 */
public class XMLLoader
{
    public static Nova getNovaFromXMLFile(String fileName)
        throws IOException, ParserConfigurationException, SAXException, ParseException
    {
        InputStream in = new FileInputStream(fileName);
        try
        {
            return new XMLSAXDataParser().parseInputStream(in);
        }
        finally
        {
            // Closing in finally releases the file whether parsing returns or throws any declared
            // exception.
            in.close();
        }
    }
}
