/*
 * Reads the configuration cache of the shipped NCOMS data source: it waits for the first resync,
 * checks users, groups, colours, conversions and column visuals against the server, then writes a
 * new user, group member and conversion and resyncs. The listener added before that resync records
 * the config events, and the finally block deletes the rows and resyncs again so the cache and the
 * server tables end as they started.
 */
package com.velvedex.ncw.datasource.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Object Server configuration cache of the shipped data source NCOMS, read from the event
 * server stand-in when the data source comes up, and read again by a resync.
 */
public class NCWOSConfigTest
{
    @BeforeClass
    public static void useShippedDefinitions()
    {
        // Sets the shipped definitions path only if none is set, the same default the factory test
        // uses, so whichever class reaches the factory first builds it from the shipped file that
        // holds NCOMS.
        if (System.getProperty("datasource.definitions.file") == null)
            System.setProperty("datasource.definitions.file", System.getProperty("basedir", ".")
                    + "/src/main/profile/etc/webtop/datasources/ncwDataSourceDefinitions.xml");
    }

    private static void update(NCWDataSource ds, String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        // The SQL is the assertion message, so a failing write names itself.
        assertEquals(sql, 0, ds.doUpdate(request).getStatus());
    }

    private static String conversion(NCWOSConfig config, int severity) throws Exception
    {
        // A conversion is keyed by field name and value, here Severity and the given number.
        return config.getConversions().getConversion(new NCWConversionKey("Severity", severity)).getConversion();
    }

    @Test
    public void configCacheAndResync() throws Exception
    {
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource("NCOMS");
        NCWOSConfig config = (NCWOSConfig) ds.getDataSourceConfig();
        // getLastResyncTime stays 0 until the first read; this waits up to 300 × 100 ms, 30 s.
        for (int i = 0; i < 300 && config.getLastResyncTime() == 0; i++)
            Thread.sleep(100);

        // Read when the data source came up
        assertEquals(0, config.getProperties().getProperty("AlertSecurityModel").getIntegerValue());
        NCWOSUser root = config.getUsers().getUser("root");
        // Looking root up by name and by UID 0 gives the same object.
        assertSame(root, config.getUsers().getUser(0));
        assertEquals(NCWOSUserPrivilege.SUPER_USER, root.getPrivilege().getType());
        assertTrue(root.allowISQL());
        assertTrue(config.getGroups().getGroup(1).containsMember(root));
        assertEquals(new Color(255, 0, 0), config.getColors().getColor(5).getUnacknowledgedColor());
        assertEquals("Critical", conversion(config, 5));
        List visuals = ((NCWSimpleSQLQueryResult) ds.doQuery(new NCWSimpleSQLQueryRequest(
                "select Colname from alerts.col_visuals;"))).getResultsList();
        // The cache holds one column visual per row of alerts.col_visuals.
        assertEquals(visuals.size(), config.getColumnVisuals().getColumnVisuals().size());
        try
        {
            // An unknown user name throws NCWDataSourceConfigException rather than returning null.
            config.getUsers().getUser("nosuchuser");
            fail("unknown user found");
        }
        catch (NCWDataSourceConfigException expected)
        {
        }

        // A resync reads the changes, telling the listeners before and after
        final List events = new ArrayList();
        config.addListener(event -> events.add(event.getType()));
        // UID 77 gets the filter 'Severity > 3', is then added to group 1, and a Severity 6
        // conversion follows.
        update(ds, "insert into master.names values (77, 'cfgtest', 3, '', 0, 0, 'Severity > 3', 1);");
        update(ds, "insert into master.members values (1, 77);");
        update(ds, "insert into alerts.conversions values ('Severity6', 'Severity', 6, 'Fatal');");
        try
        {
            config.resync();

            // One resync tells the listener IS_RESYNCHRONIZING and then RESYNCHRONIZED, in that
            // order.
            assertEquals(Arrays.asList(NCWConfigChangeEvent.IS_RESYNCHRONIZING, NCWConfigChangeEvent.RESYNCHRONIZED), events);
            NCWOSUser added = config.getUsers().getUser("cfgtest");
            assertTrue(added.getUserFilter().filterEnabled());
            assertEquals("Severity > 3", added.getUserFilter().getFilter());
            assertEquals(NCWOSAuthenticationType.NIS_AUTHENTICATION, added.getAuthenticationType().getType());
            assertTrue(config.getGroups().getGroup(1).containsMember(added));
            assertEquals("Fatal", conversion(config, 6));
        }
        finally
        {
            update(ds, "delete from master.members where UID = 77;");
            update(ds, "delete from master.names where UID = 77;");
            update(ds, "delete from alerts.conversions where KeyField = 'Severity6';");
            config.resync();
        }
    }
}
