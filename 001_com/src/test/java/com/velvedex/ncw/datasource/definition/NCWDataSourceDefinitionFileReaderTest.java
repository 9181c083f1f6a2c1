/*
 * Reads data source definitions from XML, both the shipped file and definitions built in the
 * tests, through NCWDataSourceDefinitionFileReader and the single and multi server definition
 * factories. Each definition is parsed into a Nova tree by XMLSAXDataParser and handed to a
 * factory; a definition without a failover pair is rejected by both factories, and the file reader
 * drops it while keeping the rest.
 */
package com.velvedex.ncw.datasource.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.XMLSAXDataParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NCWDataSourceDefinitionFileReaderTest
{
    /**
     * A primary at localhost:4101 and a backup host with no port, which the file reader test shows
     * comes out as 4100.
     */
    private static final String PAIR = "<ncwFailOverPairDefinition><ncwPrimaryServer host=\"localhost\" port=\"4101\"/>"
            + "<ncwBackUpServer host=\"backup\"/></ncwFailOverPairDefinition>";
    private static final String CACHE = "<ncwCacheConfiguration enabled=\"false\"/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses XML text into the Nova tree that the definition factories take.
     */
    private static Nova nova(String xml) throws Exception
    {
        return new XMLSAXDataParser().parseString(xml);
    }

    /**
     * The shipped definitions file (with its DTD beside it) gives the single server NCOMS on this
     * machine.
     */
    @Test
    public void shippedDefinitionsFile() throws Exception
    {
        NCWDataSourceDefinitionFileReader reader = new NCWDataSourceDefinitionFileReader();
        // Resolved against basedir, which defaults to the working directory.
        reader.setFilePath(System.getProperty("basedir", ".")
                + "/src/main/profile/etc/webtop/datasources/ncwDataSourceDefinitions.xml");

        List definitions = reader.getDataSourceDefinitionList();

        assertEquals(1, definitions.size());
        NCWSSDataSourceDefinition definition = (NCWSSDataSourceDefinition) definitions.get(0);
        // The type number is asserted as the reader gives it for the shipped single server
        // definition.
        assertEquals(-101, definition.getType());
        assertEquals("NCOMS", definition.getName());
        assertEquals("localhost", definition.getPrimaryOSDefinition().getHost());
        assertEquals(4100, definition.getPrimaryOSDefinition().getPort());
        // The shipped file has no backup server, so the backup is null.
        assertNull(definition.getBackupOSDefinition());
        assertFalse(definition.getCacheProperties().isEnabled());
    }

    @Test
    public void definitionWithoutFailoverPairIsRejected() throws Exception
    {
        // No type attribute and only a cache element, so no failover pair.
        String noPair = "<ncwDataSourceDefinition name=\"NOPAIR\">" + CACHE + "</ncwDataSourceDefinition>";
        try
        {
            new NCWSSDataSourceDefinitionFactory().generateDefinition(nova(noPair));
            fail("single server definition without a failover pair accepted");
        }
        catch (NCWMalformedDataSourceDefinitionException expected)
        {
        }
        try
        {
            // The same definition marked multiServer.
            new NCWMSDataSourceDefinitionFactory().generateDefinition(nova(noPair.replace("name=", "type=\"multiServer\" name=")));
            fail("multi server definition without a failover pair accepted");
        }
        catch (NCWMalformedDataSourceDefinitionException expected)
        {
        }

        // In a file, the rejected definition is left out and the others are kept.
        File file = folder.newFile("ncwDataSourceDefinitions.xml");
        // The rejected definition comes first, so the reader has to go on past it to reach GOOD.
        Files.write(file.toPath(), ("<ncwDataSourceDefinitions>" + noPair
                + "<ncwDataSourceDefinition name=\"GOOD\">" + PAIR + CACHE + "</ncwDataSourceDefinition>"
                + "</ncwDataSourceDefinitions>").getBytes(StandardCharsets.UTF_8));
        NCWDataSourceDefinitionFileReader reader = new NCWDataSourceDefinitionFileReader();
        reader.setFilePath(file.getPath());

        List definitions = reader.getDataSourceDefinitionList();

        assertEquals(1, definitions.size());
        // GOOD, with no type, is read as a failover pair definition, and its portless backup gets
        // port 4100 although the primary is 4101.
        NCWFailoverPairDefinition good = (NCWFailoverPairDefinition) definitions.get(0);
        assertEquals("GOOD", good.getName());
        assertEquals("backup", good.getBackupOSDefinition().getHost());
        assertEquals(4100, good.getBackupOSDefinition().getPort());
    }

    /**
     * The fail-back wait of a multi server data source comes from its definition.
     */
    @Test
    public void multiServerFailBackWaitIsRead() throws Exception
    {
        NCWMSDataSourceDefinition definition = (NCWMSDataSourceDefinition) new NCWMSDataSourceDefinitionFactory()
                .generateDefinition(nova("<ncwDataSourceDefinition name=\"MS\" type=\"multiServer\">" + PAIR
                        + "<ncwReadServerCloud><ncwReadServer host=\"reader\" port=\"4102\"/></ncwReadServerCloud>"
                        + "<ncwDataSourcePollingParameters><ncwFailbackResyncWait basePollingTime=\"45\"/>"
                        + "</ncwDataSourcePollingParameters>" + CACHE + "</ncwDataSourceDefinition>"));

        assertEquals(-100, definition.getType());
        // The fail back wait is the basePollingTime of ncwFailbackResyncWait, 45 here.
        assertEquals(45, definition.getFailBackResyncWaitTime());
        // One read server in the cloud gives one OS definition.
        assertEquals(1, definition.getNCWReadCloudDefinition().getOSDefinitions().size());
    }
}
