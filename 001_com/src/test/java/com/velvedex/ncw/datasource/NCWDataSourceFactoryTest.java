/*
 * Brings up four data sources from a definitions file written to a temporary folder, through the
 * one per-JVM NCWDataSourceFactory, and checks querying, journals, row security, caching, read
 * routing, fail over and connection heartbeats against the servers on the listed ports. The class
 * setup writes an AES key file, stops the LATE server before loading, waits until the others are
 * up, and seeds users and a group, so every test shares these data sources and their server
 * tables. Tests insert rows under their own Identifier values and restart any server they stop, so
 * one test's data or outage does not spill into another's checks.
 */
package com.velvedex.ncw.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.jdbc3.jdbc.SybDriver;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReportFormat;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWUserIdentifier;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;
import com.velvedex.ncw.datasource.generator.NCWConnectionFactory;
import com.velvedex.ncw.datasource.utils.NCWUpdateRequestFactory;
import com.velvedex.ncw.datasource.utils.NCWUpdateRequestTemplate;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data sources defined in a definitions file, brought up by NCWDataSourceFactory against the
 * event server stand-in: SS (single server), LATE (its server starts late; FIPS encrypted
 * password), CACHE (results cache on) and MS (primary, backup, two read servers).
 */
public class NCWDataSourceFactoryTest
{
    /**
     * A class rule, so the key file and definitions file live as long as the factory that read
     * them in the class setup.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The factory reads the definitions path from this system property; the setup points it at the
     * temporary file only around loadDataSourceDefinitions and then puts the shipped path back.
     */
    private static final String DEFINITIONS_PROPERTY = "datasource.definitions.file";

    /**
     * Sixteen ASCII bytes make a 128-bit AES key; the same bytes go Base64-encoded into the key
     * file named by webtop.security.key and into encrypt, so passwords made by encrypt can be
     * decrypted with the file's key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * The {0} placeholder is filled from the $serial parameter stored under key 0 in filtered;
     * toolSQL builds the text expected after that substitution.
     */
    private static final String TOOL_SQL = "update alerts.status set Acknowledged = 1 where Serial in ({0});";

    private static NCWDataSourceFactory factory;

    /**
     * Every definition gets the same reconnect polling element, with basePollingTime and
     * backoffMultiplier both 1; the polling argument is appended inside the same parameters
     * element, which is how MS adds its fail back wait.
     */
    private static String definition(String name, String type, String credentials, String servers, String polling,
            String cache)
    {
        return "<ncwDataSourceDefinition name=\"" + name + "\" type=\"" + type + "\">" + credentials
                + servers + "<ncwDataSourcePollingParameters><ncwReconnectPolling basePollingTime=\"1\""
                + " backoffMultiplier=\"1\"/>" + polling + "</ncwDataSourcePollingParameters>" + cache
                + "</ncwDataSourceDefinition>\n";
    }

    /**
     * A backup port of 0 leaves the backup element out: pair(14100, 0) gives a primary only, while
     * pair(14110, 14111) gives both servers of MS.
     */
    private static String pair(int primary, int backup)
    {
        return "<ncwFailOverPairDefinition><ncwPrimaryServer host=\"localhost\" port=\"" + primary + "\"/>"
                + (backup == 0 ? "" : "<ncwBackUpServer host=\"localhost\" port=\"" + backup + "\"/>")
                + "</ncwFailOverPairDefinition>";
    }

    @BeforeClass
    public static void bringUpDataSources() throws Exception
    {
        File key = tmp.newFile("webtop.key");
        // The key file holds the key Base64-encoded, not as raw bytes.
        Files.write(key.toPath(), Base64.getEncoder().encode(KEY));
        System.setProperty("webtop.security.key", key.getPath());

        String noCache = "<ncwCacheConfiguration enabled=\"false\"/>";
        String root = "<ncwDataSourceCredentials userName=\"root\" password=\"\"/>";
        File definitions = tmp.newFile("ncwDataSourceDefinitions.xml");
        // SS, LATE and CACHE each have a single server on their own port; MS has primary 14110,
        // backup 14111 and read servers 14112 and 14113; only CACHE has the results cache enabled.
        Files.write(definitions.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncwDataSourceDefinitions>\n"
                + definition("SS", "singleServer", root, pair(14100, 0), "", noCache)
                + definition("LATE", "singleServer", "<ncwDataSourceCredentials userName=\"root\" password=\""
                        + encrypt("") + "\" encrypted=\"true\" algorithm=\"FIPS\"/>", pair(14101, 0), "", noCache)
                + definition("CACHE", "singleServer", root, pair(14103, 0), "",
                        "<ncwCacheConfiguration enabled=\"true\" maxAge=\"600\" cleanerSleepTime=\"60\"/>")
                + definition("MS", "multiServer", root, pair(14110, 14111) + "<ncwReadServerCloud>"
                        + "<ncwReadServer host=\"localhost\" port=\"14112\"/>"
                        + "<ncwReadServer host=\"localhost\" port=\"14113\"/></ncwReadServerCloud>",
                        "<ncwFailbackResyncWait basePollingTime=\"5\"/>", noCache)
                + "</ncwDataSourceDefinitions>\n").getBytes(StandardCharsets.UTF_8));

        // Stopped before loading so LATE is brought up while its server does not answer;
        // bringUpRetriesUntilTheServerAnswers starts it later.
        SybDriver.stopServer("localhost", 14101);

        // The factory is made once per JVM, as at start-up from the shipped definitions; this
        // file's data sources are then loaded into it.
        if (System.getProperty(DEFINITIONS_PROPERTY) == null)
            System.setProperty(DEFINITIONS_PROPERTY, System.getProperty("basedir", ".")
                    + "/src/main/profile/etc/webtop/datasources/ncwDataSourceDefinitions.xml");
        // getInstance runs while the property still names the shipped file; the property is
        // swapped only for this load and restored after it, so other classes that read it, such as
        // NCWOSConfigTest, keep the shipped path.
        factory = NCWDataSourceFactory.getInstance();
        String shipped = System.getProperty(DEFINITIONS_PROPERTY);
        System.setProperty(DEFINITIONS_PROPERTY, definitions.getPath());
        factory.loadDataSourceDefinitions();
        System.setProperty(DEFINITIONS_PROPERTY, shipped);

        final NCWDataSource ms = factory.getDataSource("MS");
        // Waits up to about 10 s; for MS the report must also carry no "Is available:false" line
        // before any test runs.
        await("data sources up", () -> factory.isDataSourceAvailable("SS") && factory.isDataSourceAvailable("CACHE")
                && ms.isInAvailable() && !report(ms).contains("Is available:false"));

        // Users and a group for the row security
        NCWDataSource ss = factory.getDataSource("SS");
        // UIDs 101 to 104 with privileges 3, 2, 3 and 3; group 10 holds 101, 102 and 103 but not
        // 104, which is what the row security tests check against. These rows go to the SS server
        // only.
        update(ss, "insert into master.names (UID, Name, Privilege) values (101, 'alice', 3), (102, 'bob', 2),"
                + " (103, 'carol', 3), (104, 'dave', 3);");
        update(ss, "insert into master.groups values ('Ops', 10);");
        update(ss, "insert into master.members values (10, 101), (10, 102), (10, 103);");
        // The config is a cache: without this resync the new users and group would not be known to
        // getUser or to the row filter.
        ss.getDataSourceConfig().resync();
    }

    /**
     * Returns Base64 of the 16-byte IV followed by the AES/CBC ciphertext; for "secret", PKCS5
     * pads 6 bytes to one 16-byte block, so 32 bytes give 44 Base64 characters.
     */
    private static String encrypt(String password) throws Exception
    {
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // copyOf widens the IV array to its final length, and arraycopy then fills the tail from
        // offset 16 with the ciphertext.
        byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, data, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Up to 200 polls 50 ms apart, about 10 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // The condition is checked once more so a success on the last poll still passes, and a
        // failure reports what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    private static String report(NCWDataSource ds)
    {
        // Tests search this text for lines such as "Is available:" and "Active ObjectServer:" to
        // see the connection state.
        return new NCWSimpleReportFormat().format(ds.getReport(new NCWReportRequest()));
    }

    /** The first value of a select, or the row count of an update, straight from the server at the port */
    private static Object server(int port, String sql) throws Exception
    {
        // A direct JDBC connection that bypasses the data sources, used to seed a single read
        // server or to check the backup on its own.
        try (Connection connection = DriverManager.getConnection("jdbc:sybase:Tds:localhost:" + port, "root", "");
             Statement statement = connection.createStatement())
        {
            // execute returns false for an update, whose count is returned instead of a row.
            if (!statement.execute(sql))
                return statement.getUpdateCount();
            ResultSet rs = statement.getResultSet();
            rs.next();
            return rs.getObject(1);
        }
    }

    private static int update(NCWDataSource ds, String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        // The status is 0 on success; the tests expect 1 where the server rejects the SQL or the
        // write meets a lost link.
        return ds.doUpdate(request).getStatus();
    }

    private static List query(NCWDataSource ds, NCWSimpleSQLQueryRequest request) throws Exception
    {
        NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) ds.doQuery(request);
        // Fails the test on any non-zero status, so callers get rows only from a successful query;
        // each row is an Object[] of column values.
        assertEquals(0, result.getStatus());
        return result.getResultsList();
    }

    private static Object first(NCWDataSource ds, String sql) throws Exception
    {
        return ((Object[]) query(ds, new NCWSimpleSQLQueryRequest(sql)).get(0))[0];
    }

    private static int serial(NCWDataSource ds, String identifier) throws Exception
    {
        // Each test inserts rows under its own Identifier, so this finds that test's row even
        // though all tests share the SS server's table.
        return ((Integer) first(ds, "select Serial from alerts.status where Identifier = '" + identifier + "';")).intValue();
    }

    /** Records the types of the events it is told of. */
    private static class Events implements NCWConnectionListener
    {
        /**
         * Synchronized because events are added while tests read or clear the list.
         */
        final List types = Collections.synchronizedList(new ArrayList());

        public void connectionEvent(NCWConnectionEvent connectionEvent)
        {
            types.add(Integer.valueOf(connectionEvent.getType()));
        }
    }

    @Test
    public void bringUpRetriesUntilTheServerAnswers() throws Exception
    {
        // its server was down when the data sources were brought up
        NCWDataSource late = factory.getDataSource("LATE");
        // Still not available because its server was stopped before the data sources were loaded.
        assertFalse(late.isInAvailable());

        SybDriver.startServer("localhost", 14101);
        // connected with the decrypted password; the version and the config are then read
        NCWOSConfig config = (NCWOSConfig) late.getDataSourceConfig();
        // The users being known shows that the reconnect succeeded with the decrypted password and
        // that the config was read afterwards.
        await("config read", () -> config.getUsers().userExists("root"));
        assertTrue(factory.isDataSourceAvailable("LATE"));
        assertTrue(report(late).contains("Version:7.3"));
    }

    @Test
    public void sqlQueryAndUpdate() throws Exception
    {
        NCWDataSource ds = factory.getDataSource("SS");
        assertEquals(0, update(ds, "insert into alerts.status (Identifier, Node, Severity) values ('qu1', 'host1', 4);"));
        Object[] row = (Object[]) query(ds, new NCWSimpleSQLQueryRequest(
                "select Serial, Node, Severity from alerts.status where Identifier = 'qu1';")).get(0);
        assertEquals("host1", row[1]);
        assertEquals(Integer.valueOf(4), row[2]);

        // An unknown field gives status 1 rather than an exception.
        assertEquals(1, update(ds, "update alerts.status set NoSuchField = 1;"));
        try
        {
            // An unknown name throws NCWDataSourceException instead of returning null.
            factory.getDataSource("NOSUCH");
            fail("unknown data source found");
        }
        catch (NCWDataSourceException expected)
        {
        }
    }

    @Test
    public void journalInsert() throws Exception
    {
        NCWDataSource ds = factory.getDataSource("SS");
        update(ds, "insert into alerts.status (Identifier) values ('jn1');");
        int serial = serial(ds, "jn1");
        // 5 + 300 = 305 characters, with an apostrophe that must survive the insert.
        String text = "it's " + String.join("", Collections.nCopies(300, "x"));

        NCWJournalUpdateRequest request = new NCWJournalUpdateRequest();
        request.setRowIdentifiers(new Object[] {Integer.valueOf(serial)});
        request.setUserID(((NCWOSConfig) ds.getDataSourceConfig()).getUsers().getUser("alice"));
        request.setJournalEntry(text);
        assertEquals(0, ds.doUpdate(request).getStatus());

        Object[] row = (Object[]) query(ds, new NCWSimpleSQLQueryRequest(
                "select * from alerts.journal where Serial = " + serial + ";")).get(0);
        // Column 2 holds the UID of the user given to the request (101), column 4 the first
        // 255-character chunk and column 5 the remaining 50, so the two joined give back all 305
        // characters.
        assertEquals(Integer.valueOf(101), row[2]);
        assertEquals(255, ((String) row[4]).length());
        assertEquals(text, row[4] + (String) row[5]);

        // an entry of more than 16 chunks keeps its first 16
        update(ds, "insert into alerts.status (Identifier) values ('jn2');");
        int serial2 = serial(ds, "jn2");
        request.setRowIdentifiers(new Object[] {Integer.valueOf(serial2)});
        // 4100 characters: 16 chunks of 255 take 4080, so 20 are dropped; columns 4 to 19 hold the
        // 16 chunks and the last of them is full.
        request.setJournalEntry(String.join("", Collections.nCopies(4100, "y")));
        assertEquals(0, ds.doUpdate(request).getStatus());
        row = (Object[]) query(ds, new NCWSimpleSQLQueryRequest(
                "select * from alerts.journal where Serial = " + serial2 + ";")).get(0);
        assertEquals(255, ((String) row[19]).length());
    }

    private static NCWSQLToolUpdateRequest filtered(NCWDataSource ds, String user, String serials) throws Exception
    {
        // Looks the user up in the data source's config, which throws for an unknown name.
        return filtered(ds, ((NCWOSConfig) ds.getDataSourceConfig()).getUsers().getUser(user), serials);
    }

    private static NCWSQLToolUpdateRequest filtered(NCWDataSource ds, NCWUserIdentifier user, String serials) throws Exception
    {
        // The $serial parameter, under key 0 to match {0} in TOOL_SQL, carries the comma-separated
        // serials the request is asked to touch.
        NCWToolUpdateDollarSerialParam param = new NCWToolUpdateDollarSerialParam();
        param.setSQLString(serials);
        Map params = new HashMap();
        params.put(Integer.valueOf(0), param);

        NCWUpdateRequestTemplate template = new NCWUpdateRequestTemplate();
        template.setSqlToolUpdateRequest(new NCWSQLToolUpdateRequest(TOOL_SQL, params));
        template.setUser(user);
        template.setDataSource(ds);
        template.setConnectionSessions(new NCWConnectionSessions());
        // The factory returns a request whose SQL keeps only the serials that the template's user
        // may change.
        return (NCWSQLToolUpdateRequest) new NCWUpdateRequestFactory().getUpdateRequest(template);
    }

    private static String toolSQL(String serials)
    {
        return "update alerts.status set Acknowledged = 1 where Serial in (" + serials + ");";
    }

    @Test
    public void sqlToolRowSecurity() throws Exception
    {
        NCWDataSource ds = factory.getDataSource("SS");
        // Owners are UID 101, 103 and 102, with all three rows in group 10.
        update(ds, "insert into alerts.status (Identifier, OwnerUID, OwnerGID) values ('rs1', 101, 10), ('rs2', 103, 10),"
                + " ('rs3', 102, 10);");
        String s1 = "" + serial(ds, "rs1"), s2 = "" + serial(ds, "rs2"), s3 = "" + serial(ds, "rs3");
        String all = s1 + "," + s2 + "," + s3;

        // the owner; a group member of a lower privilege number than the owner; privilege 1
        NCWSQLToolUpdateRequest alice = filtered(ds, "alice", all);
        // UID 101 with privilege 3 keeps only the row it owns; UID 102 with privilege 2 keeps all
        // three, as does root; UID 104, outside group 10, keeps none and the list inside the
        // brackets becomes empty.
        assertEquals(toolSQL(s1), alice.getSQL());
        assertEquals(toolSQL(all), filtered(ds, "bob", all).getSQL());
        assertEquals(toolSQL(all), filtered(ds, "root", all).getSQL());
        // not in the group
        assertEquals(toolSQL(""), filtered(ds, "dave", all).getSQL());
        // a user the data source does not know gets no request
        try
        {
            // A user object the config does not hold makes the factory throw
            // IllegalArgumentException rather than return a request.
            filtered(ds, new NCWOSUser(), all);
            fail("request not filtered for an unknown user");
        }
        catch (IllegalArgumentException expected)
        {
        }

        assertEquals(0, ds.doUpdate(alice).getStatus());
        // Only the filtered serial is acknowledged; the other rows stay at 0.
        assertEquals(Integer.valueOf(1), first(ds, "select Acknowledged from alerts.status where Serial = " + s1 + ";"));
        assertEquals(Integer.valueOf(0), first(ds, "select Acknowledged from alerts.status where Serial = " + s2 + ";"));

        // weak security: any group member
        update(ds, "update catalog.properties set IntValue = 1 where PropName = 'AlertSecurityModel';");
        try
        {
            ds.getDataSourceConfig().resync();
            // After the resync UID 103, which owns only rs2, keeps all three rows; UID 104 still
            // gets none.
            assertEquals(toolSQL(all), filtered(ds, "carol", all).getSQL());
            assertEquals(toolSQL(""), filtered(ds, "dave", all).getSQL());
        }
        finally
        {
            // Resetting the model and resyncing in finally puts the default rule back for other
            // tests on SS, even when an assertion above fails.
            update(ds, "update catalog.properties set IntValue = 0 where PropName = 'AlertSecurityModel';");
            ds.getDataSourceConfig().resync();
        }
    }

    @Test
    public void ownerKeepsRowOfUnknownGroup() throws Exception
    {
        NCWDataSource ds = factory.getDataSource("SS");
        update(ds, "insert into alerts.status (Identifier, OwnerUID, OwnerGID) values ('rs4', 101, 99);");
        String s4 = "" + serial(ds, "rs4");
        // Group 99 is not defined, yet the owner UID 101 still keeps the row.
        assertEquals(toolSQL(s4), filtered(ds, "alice", s4).getSQL());
    }

    @Test
    public void fieldMetaData() throws Exception
    {
        NCWRelationalDataSource ds = (NCWRelationalDataSource) factory.getDataSource("SS");
        NCWTableReference status = new NCWTableReference("alerts", "status");
        // getFieldNames keeps the table's column order: the first three are Identifier, Serial and
        // Node.
        assertEquals(Arrays.asList("Identifier", "Serial", "Node"), Arrays.asList(ds.getFieldNames(status)).subList(0, 3));
        assertEquals(0, ds.getFieldDescriptor(new NCWFieldAddress(status, "Severity")).getFieldType());
        assertEquals(5, ds.getFieldDescriptor(new NCWFieldAddress(status, "Serial")).getFieldType());
        assertEquals(2, ds.getFieldDescriptor(new NCWFieldAddress(status, "Summary")).getFieldType());
        // An unknown field gives a null descriptor, not an exception, and fieldExists gives false.
        assertNull(ds.getFieldDescriptor(new NCWFieldAddress(status, "NoSuchField")));
        assertFalse(ds.fieldExists(new NCWFieldAddress(status, "NoSuchField")));
        // The journal has 20 fields, matching columns 0 to 19 read by journalInsert.
        assertEquals(20, ds.getFieldNames(new NCWTableReference("alerts", "journal")).length);
    }

    @Test
    public void resultsCache() throws Exception
    {
        NCWDataSource ds = factory.getDataSource("CACHE");
        String select = "select Summary from alerts.status where Identifier = 'rc1';";
        update(ds, "insert into alerts.status (Identifier, Summary) values ('rc1', 'before');");
        // This first read puts the result in the cache (maxAge 600), so it has to come before the
        // update.
        assertEquals("before", first(ds, select));

        update(ds, "update alerts.status set Summary = 'after' where Identifier = 'rc1';");
        // The same select text is answered from the cache, ignoring the update.
        assertEquals("before", first(ds, select));
        NCWSimpleSQLQueryRequest uncached = new NCWSimpleSQLQueryRequest(select);
        // Marking the request not cachable sends it to the server, which returns the new value.
        uncached.getResultOptions().setCachable(false);
        assertEquals("after", ((Object[]) query(ds, uncached).get(0))[0]);
    }

    private static String readFrom(NCWDataSource ds, NCWConnectionSessions sessions) throws Exception
    {
        // Each server holds a row with Identifier 'where' whose Node names that server, so the
        // result shows which server answered.
        NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest("select Node from alerts.status where Identifier = 'where';");
        request.setConnectionSessions(sessions);
        // A sessioned request runs on the read server held by its sessions object.
        request.setIsSessioned(true);
        return (String) ((Object[]) query(ds, request).get(0))[0];
    }

    @Test
    public void multiServerReadRouting() throws Exception
    {
        NCWMSDataSource ms = (NCWMSDataSource) factory.getDataSource("MS");
        for (int port = 14112; port <= 14113; port++)
            server(port, "insert into alerts.status (Identifier, Node) values ('where', 'localhost:" + port + "');");
        update(ms, "insert into alerts.status (Identifier, Node) values ('where', 'primary');");

        // sessions are given the read servers in turn, and keep theirs
        NCWConnectionSessions a = new NCWConnectionSessions(), b = new NCWConnectionSessions();
        String readA = readFrom(ms, a), readB = readFrom(ms, b);
        assertNotEquals(readA, readB);
        assertEquals(readA, readFrom(ms, a));
        // An unsessioned query is not routed to a read server and reads the primary's row.
        assertEquals("primary", first(ms, "select Node from alerts.status where Identifier = 'where';"));

        // a lost read server is reported, and its sessions move on
        Events events = new Events();
        ms.addConnectionListener(events);
        // A Node of "localhost:14112" gives port 14112, the read server held by session a.
        int port = Integer.parseInt(readA.substring(readA.indexOf(':') + 1));
        SybDriver.stopServer("localhost", port);
        try
        {
            try
            {
                // The read that finds its server gone fails, and the listener is told
                // READ_CONNECTION_DOWN.
                readFrom(ms, a);
                fail("read from a stopped server");
            }
            catch (NCWDataSourceException expected)
            {
            }
            assertTrue(events.types.contains(Integer.valueOf(NCWConnectionEvent.READ_CONNECTION_DOWN)));
            // Session a then moves to the remaining read server, the one session b uses.
            assertEquals(readB, readFrom(ms, a));
        }
        finally
        {
            // Restarted in finally so MS keeps both read servers for later tests.
            SybDriver.startServer("localhost", port);
        }
    }

    @Test
    public void multiServerFailBack() throws Exception
    {
        NCWDataSource ms = factory.getDataSource("MS");

        // a restart loses the open link: the write that finds it fails, the backup takes the next
        SybDriver.stopServer("localhost", 14110);
        SybDriver.startServer("localhost", 14110);
        // Status 1 for the write that met the broken link, status 0 for the next, which went to
        // the backup as the direct count at 14111 shows.
        assertEquals(1, update(ms, "insert into alerts.status (Identifier) values ('fb1');"));
        assertEquals(0, update(ms, "insert into alerts.status (Identifier) values ('fb2');"));
        assertEquals(1, ((Number) server(14111, "select count(*) from alerts.status where Identifier = 'fb2';")).intValue());

        // the primary is back at once, but takes over only after the fail back wait of the
        // definition (5 s)
        await("primary up", () -> !report(ms).contains("Is available:false"));
        Thread.sleep(500);
        // Half a second after the primary answers again the backup is still active, since the fail
        // back wait is 5 s.
        assertTrue(report(ms).contains("Active ObjectServer:localhost:14111"));
        // await allows about 10 s, enough for the 5 s wait to pass.
        await("failed back", () -> report(ms).contains("Active ObjectServer:localhost:14110"));
    }

    @Test
    public void report() throws Exception
    {
        // The SS report shows its primary at 14100 as active and the server version read on
        // connect.
        String text = report(factory.getDataSource("SS"));
        assertTrue(text, text.contains("Is available:true"));
        assertTrue(text, text.contains("Active ObjectServer:localhost:14100"));
        assertTrue(text, text.contains("Port:14100"));
        assertTrue(text, text.contains("Version:7.3"));
    }

    /** A connection to the server at 14102, made as the data sources make theirs, and brought up */
    private static NCWConnection connection(Events events) throws Exception
    {
        // A connection outside any data source, to port 14102, which the definitions file does not
        // list; it borrows the SS config.
        NCWOSDefinition definition = new NCWOSDefinition();
        definition.setPort(14102);
        NCWDataSourceCredentials root = new NCWDataSourceCredentials();
        root.setUserName("root");
        root.setPassword("");
        NCWConnection connection = new NCWConnectionFactory().getOSConnection(definition, factory.getDataSource("SS").getDataSourceConfig());
        connection.setCredentials(root);
        // The heartbeat time that the two heartbeat tests below compare idle time against.
        connection.setHeartBeatTime(10);
        connection.addConnectionListener(events);
        connection.bringUp();
        // Waits for CONNECTION_UP, then clears the list so each test sees only the events its own
        // steps cause.
        await("connected", () -> events.types.contains(Integer.valueOf(NCWConnectionEvent.CONNECTION_UP)));
        events.types.clear();
        return connection;
    }

    @Test
    public void heartBeatFindsLostLinkAndReconnects() throws Exception
    {
        Events events = new Events();
        NCWConnection connection = connection(events);

        // a restart loses the open link; nothing used the connection for longer than the
        // heartbeat time, so the next poll sends a heartbeat, which finds the link lost
        SybDriver.stopServer("localhost", 14102);
        SybDriver.startServer("localhost", 14102);
        // An access time of 0 makes the connection look idle far longer than the heartbeat time.
        connection.setLastAccessTime(0L);
        connection.poll();
        // The first event after the poll is CONNECTION_DOWN; the connection then reconnects by
        // itself, and the query shows it works again.
        assertEquals(Integer.valueOf(NCWConnectionEvent.CONNECTION_DOWN), events.types.get(0));
        await("reconnected " + events.types, () -> events.types.contains(Integer.valueOf(NCWConnectionEvent.CONNECTION_UP)));
        query(connection, new NCWSimpleSQLQueryRequest("select Serial from alerts.status;"));
    }

    @Test
    public void heartBeatWaitsWhileTheConnectionIsUsed() throws Exception
    {
        NCWConnection connection = connection(new Events());
        // A query has just used the connection, and 50 ms later it is still known to be alive.
        first(connection, "select count(*) from alerts.status;");
        Thread.sleep(50);
        assertTrue(connection.connectionIsKnownToBeAlive());
    }

    private static NCWConnection sslConnection() throws Exception
    {
        NCWOSDefinition definition = new NCWOSDefinition();
        definition.setPort(14199);
        definition.setSSL(true);
        // SSL is on, but the connection is not brought up; the tests read only the connection
        // properties it would use.
        return new NCWConnectionFactory().getOSConnection(definition, factory.getDataSource("SS").getDataSourceConfig());
    }

    @Test
    public void trustStoreIsReadFromItsOwnSetting() throws Exception
    {
        // The key store property is set too, so the check shows that the trust store comes from
        // webtop.ssl.trustStore and not from the key store setting.
        System.setProperty("javax.net.ssl.keyStore", "/keys/client.p12");
        System.setProperty("webtop.ssl.trustStore", "/keys/trust.p12");
        try
        {
            NCWConnection connection = sslConnection();
            Properties props = connection.getOSConnectionProperties(connection.getCredentials());
            assertEquals("/keys/trust.p12", props.getProperty("javax.net.ssl.trustStore"));
        }
        finally
        {
            // Both properties are cleared in finally so later tests build connections without
            // them.
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("webtop.ssl.trustStore");
        }
    }

    @Test
    public void applicationNameFollowsTheGivenCredentials() throws Exception
    {
        NCWConnection connection = sslConnection();
        NCWDataSourceCredentials encrypted = new NCWDataSourceCredentials();
        encrypted.setPassword(encrypt("secret"));
        // Credentials marked encrypted, with an encrypt result as the password.
        encrypted.setEncrypted(true);

        Properties props = connection.getOSConnectionProperties(encrypted);
        assertEquals("JJELD", props.getProperty("APPLICATIONNAME"));
        // With encrypted credentials the properties carry a different application name and a
        // password other than the encrypted text; the connection's own credentials give WEBTOP.
        assertNotEquals(encrypted.getPassword(), props.getProperty("password"));
        assertEquals("WEBTOP", connection.getOSConnectionProperties(connection.getCredentials()).getProperty("APPLICATIONNAME"));
    }
}
