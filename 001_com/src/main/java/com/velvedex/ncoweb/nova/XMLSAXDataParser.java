/*
 * Builds a Nova tree from XML through a SAX parse. Each public entry wraps its input in an
 * InputSource and calls parse, which runs a new JAXP SAX parser with a new NovaHandler and returns
 * the handler's root. The handler keeps the element being filled and a stack of its ancestors, so
 * startElement attaches each new element under the current one and endElement moves back up one
 * level.
 */
package com.velvedex.ncoweb.nova;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML into a Nova: the root element becomes the Nova (element name = type), attributes
 * become String properties and child elements become children. Text content is ignored.
 */
public class XMLSAXDataParser
{
    public Nova parseString(String text) throws ParserConfigurationException, SAXException, ParseException
    {
        return parse(new InputSource(new StringReader(text)));
    }

    public Nova parseInputStream(InputStream in) throws ParserConfigurationException, SAXException, ParseException
    {
        return parse(new InputSource(in));
    }

    /**
     * As parseInputStream(in), with relative references (such as the DTD a DOCTYPE names)
     * resolved against systemId, the URI of the document.
     */
    public Nova parseInputStream(InputStream in, String systemId) throws ParserConfigurationException, SAXException, ParseException
    {
        InputSource source = new InputSource(in);
        source.setSystemId(systemId);
        return parse(source);
    }

    private Nova parse(InputSource source) throws ParserConfigurationException, SAXException, ParseException
    {
        NovaHandler handler = new NovaHandler();
        try
        {
            // IOExceptions become ParseException; SAX and configuration errors pass straight to
            // the caller.
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        }
        catch (IOException e)
        {
            throw new ParseException("Read error: " + e.getMessage());
        }
        return handler._root;
    }

    private static class NovaHandler extends DefaultHandler
    {
        private Nova _root;
        private Nova _current;
        private final LinkedList<Nova> _stack = new LinkedList<Nova>();

        /**
         * qName is used because the default factory is not namespace-aware and may leave localName
         * empty.
         */
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            Nova nova = new Nova(qName);
            for (int i = 0; i < attributes.getLength(); i++)
            {
                nova.setProperty(attributes.getQName(i), attributes.getValue(i));
            }
            // The first element has no current parent and becomes the root; later ones are added
            // to the current element, whose parent is pushed so endElement can return to it.
            if (_current == null)
            {
                _root = nova;
            }
            else
            {
                _current.addNova(nova);
                _stack.addFirst(_current);
            }
            _current = nova;
        }

        public void endElement(String uri, String localName, String qName)
        {
            // Closing the root finds the stack empty and resets the current element to null.
            _current = _stack.isEmpty() ? null : _stack.removeFirst();
        }
    }
}
