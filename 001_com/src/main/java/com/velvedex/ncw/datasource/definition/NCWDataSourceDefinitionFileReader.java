/*
 * Turns one XML file into a list of data source definitions in two stages. First the whole file is
 * parsed into a Nova tree. Then each ncwDataSourceDefinition element is handed to a factory picked
 * by its type attribute. A failure to parse the file as a whole aborts the call, while a failure
 * inside one factory call only drops that entry. The file path must be set before the list is
 * asked for.
 */
package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.XMLSAXDataParser;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the data source definitions file (ncwDataSourceDefinitions.xml, see ncwDataSource.dtd).
 * Each ncwDataSourceDefinition element goes to the multi server factory when its type is
 * "multiServer", otherwise to the single server factory.
 */
public class NCWDataSourceDefinitionFileReader implements NCWDataSourceDefinitionProvider
{
    /**
     * Compared case-sensitively with the type attribute; any other value, or a missing attribute,
     * selects the single server factory.
     */
    public static final String MULTI_SERVER_TYPE = "multiServer";

    protected String _filePath = null;
    /**
     * Both factories are created once per reader and reused for every definition in every call.
     */
    protected NCWDataSourceDefinitionFactory _ssDefinitionFactory = new NCWSSDataSourceDefinitionFactory();
    protected NCWDataSourceDefinitionFactory _msDefinitionFactory = new NCWMSDataSourceDefinitionFactory();

    public void setFilePath(String filePath)
    {
        _filePath = filePath;
    }

    /**
     * A malformed definition is logged and left out; the others are still returned.
     */
    public List getDataSourceDefinitionList() throws IOException, NCWMalformedDataSourceDefinitionException
    {
        List definitions = new ArrayList();
        Nova root = null;

        // The stream is closed whether parsing succeeds or throws; an IOException from opening or
        // reading goes straight to the caller.
        try (InputStream in = new FileInputStream(_filePath))
        {
            // The file's URI is given as the system id, so relative references such as the DTD
            // resolve against the file's own directory.
            root = new XMLSAXDataParser().parseInputStream(in, new File(_filePath).toURI().toString());
        }
        catch (ParserConfigurationException | SAXException | ParseException e)
        {
            // Parser setup and syntax errors all become the checked malformed-definition
            // exception, keeping only the cause's text.
            throw new NCWMalformedDataSourceDefinitionException("Unable to parse " + _filePath + ": " + e);
        }

        for (Iterator i = root.getChildrenByName("ncwDataSourceDefinition").iterator(); i.hasNext(); )
        {
            Nova novaDefinition = (Nova) i.next();
            NCWDataSourceDefinitionFactory factory = MULTI_SERVER_TYPE.equals(novaDefinition.getAttributeValueByName("type"))
                    ? _msDefinitionFactory : _ssDefinitionFactory;
            try
            {
                // The list keeps the order of the elements in the file.
                definitions.add(factory.generateDefinition(novaDefinition));
            }
            catch (Exception e)
            {
                // Catching every Exception keeps one bad entry from discarding the rest; both a
                // stack trace and a one-line log record it.
                Utility.printStackTrace(e);
                LogFile.println("Datasource definition rejected: " + e.getMessage());
            }
        }
        // Empty when the file holds no definitions or every one was rejected.
        return definitions;
    }
}
