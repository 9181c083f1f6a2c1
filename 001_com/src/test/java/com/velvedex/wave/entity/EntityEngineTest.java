/*
 * Checks the EntityEngine singleton as started over the profile's entity tree, with events written
 * to alerts.status through the NCOMS data source. The class setup first adds a group Edge nested
 * under Network. It then starts the engine, waits until the data source answers, and replaces the
 * EntityTest rows with three rows: et1 on node a with severity 5, and et2 and et3 on node b with
 * severities 3 and 2. The status and query checks count these rows. The tests share the engine,
 * the entity files and these rows, and each test deletes the entities it adds. Saved files are
 * read back as text to check what each change wrote.
 */
package com.velvedex.wave.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.jdbc3.jdbc.SybDriver;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.ncw.entity.registry.NCWEntityRegisterRequest;
import com.velvedex.ncw.entity.registry.NCWTransientEntityRegistry;
import com.velvedex.ncw.entity.store.NCWEntityStoreManager;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.utility.DataHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entity engine as start-up creates it, over the shipped entity tree, with the status of its
 * entities read from the events of the event-server stand-in.
 */
public class EntityEngineTest
{
    /**
     * Root folder of the entity tree. TestProfile.init returns the profile root.
     */
    private static File _entityDir;
    private static NCWDataSource _ds;

    @BeforeClass
    public static void start() throws Exception
    {
        _entityDir = new File(TestProfile.init(), "etc/webtop/entities");
        // a nested group, Network/Edge
        Files.write(new File(_entityDir, "Network/entity.group").toPath(), "entitygroup(value=\"Edge\")\n".getBytes());
        // The folder must exist before its entity.group file can be written.
        new File(_entityDir, "Network/Edge").mkdirs();
        // An empty group file makes Edge a group with no entities.
        Files.write(new File(_entityDir, "Network/Edge/entity.group").toPath(), new byte[0]);
        // The engine starts only once the nested group is in place, so it loads Network/Edge.
        EntityEngine.getInstance().start();

        _ds = NCWDataSourceFactory.getInstance().getDataSource("NCOMS");
        // Polls up to 300 times at 100 ms, about 30 s, until a select succeeds. The loop ends
        // either way, and a data source that is still down then fails the update assertions below.
        for (int i = 0; i < 300 && !query(); i++)
            Thread.sleep(100);
        // Clearing the group first means the counts start from exactly the three rows inserted
        // next.
        update("delete from alerts.status where AlertGroup = 'EntityTest';");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity) values ('et1', 'EntityTest', 'a', 5);");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity) values ('et2', 'EntityTest', 'b', 3);");
        update("insert into alerts.status (Identifier, AlertGroup, Node, Severity) values ('et3', 'EntityTest', 'b', 2);");
    }

    @AfterClass
    public static void clean() throws Exception
    {
        // Removes every row of the group, including et4 if a test left it behind.
        update("delete from alerts.status where AlertGroup = 'EntityTest';");
    }

    private static boolean query()
    {
        try
        {
            // An exception, a null result or a non-zero status all count as not ready yet.
            NCWSimpleSQLQueryResult r = (NCWSimpleSQLQueryResult) _ds.doQuery(new NCWSimpleSQLQueryRequest("select Serial from alerts.status;"));
            return r != null && r.getStatus() == 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void update(String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        // The SQL is used as the failure message, so a failure names the statement.
        assertEquals(sql, 0, _ds.doUpdate(request).getStatus());
    }

    private static String read(String path) throws Exception
    {
        // Reads the file under the entity tree with the platform's default charset.
        return new String(Files.readAllBytes(new File(_entityDir, path).toPath()));
    }

    @Test
    public void loadGroupsAndChanges() throws Exception
    {
        EntityEngine ee = EntityEngine.getInstance();
        List groups = Arrays.asList(ee.getGroups());
        // containsAll allows for other groups in the profile. "<default>" is the top group.
        assertTrue(groups.toString(), groups.containsAll(Arrays.asList("<default>", "Network", "Edge")));
        assertTrue(ee.groupHasSubGroups("Network"));
        // Critical is a shipped filter in the top group with store type 0. Routers sits in Network
        // with store type 1.
        assertEquals("Severity = 5", ee.getEntityFilter("Critical", null));
        assertEquals("<default>", ee.getEntityGroup("Critical", null));
        assertEquals(0, ee.getStoreType("Critical"));
        assertEquals("Network", ee.getEntityGroup("Routers", null));
        assertEquals(1, ee.getStoreType("Routers"));
        assertEquals("Count", ee.getEntityMetricShowSetting("Routers"));
        assertEquals("default", ee.getEntityView("Routers", null));
        assertEquals("default", ee.getEntityViewSetting("Routers"));

        // a filtered entity in a new group, a list of two entities in the top group
        ee.addEntity("ETGroup", "ETHigh", "AlertGroup = 'EntityTest' and Severity > 2", "default", "Metric:",
                     "Maximum", "Severity", -1, true, true, false);
        // ETList lists ETHigh and then Critical. Saving it writes the files checked below.
        ee.addEntity("<default>", "ETList", new String[] { "ETHigh", "Critical" }, null, "Metric:", "Average", "Severity", 0, false);
        ee.saveEntities("ETList");
        // ETHigh is saved as ETHigh.ent in a new ETGroup folder. The top entity.group names both
        // that group and the list.
        assertTrue(read("ETGroup/ETHigh.ent").contains("filter=\"AlertGroup = 'EntityTest' and Severity > 2\""));
        assertTrue(read("entity.group").contains("entitygroup(value=\"ETGroup\")"));
        assertTrue(read("entity.group").contains("entitylist(name=\"ETList\""));
        // A list has entity type 1, and ETHigh now has ETList as a dependent.
        assertEquals(1, ee.getEntityType("ETList"));
        assertArrayEquals(new String[] { "ETList" }, ee.getDependentEntities("ETHigh"));
        try
        {
            // The same name again throws CantModifyEntityException, whatever the group or filter.
            ee.addEntity("<default>", "ETHigh", "Severity = 1", null, null, "Average", "Severity", -1, false);
            fail("added twice");
        }
        catch (CantModifyEntityException expected)
        {
        }

        // changes: a list may not lead back to itself; a filter change reaches the list
        ee.addEntity("<default>", "ETOuter", new String[] { "ETList" }, null, null, "Average", "Severity", 1, true);
        try
        {
            // ETOuter contains ETList, so giving ETList the member ETOuter would close a loop. The
            // engine rejects it with a message starting "Circular reference".
            ee.modifyEntity("ETList", new String[] { "ETOuter" }, null, null, "Average", "Severity", 0, false);
            fail("circular list accepted");
        }
        catch (EntityException expected)
        {
            assertTrue(expected.getMessage().startsWith("Circular reference"));
        }
        ee.modifyEntity("ETHigh", "AlertGroup = 'EntityTest' and Severity > 3", null, "Metric:", "Count", "Serial", 1, false);
        ee.saveEntities("ETHigh");
        // A list's filter is its members' filters joined by "or", each in parentheses, in member
        // order: ETHigh's new Severity > 3, then Critical's Severity = 5.
        assertEquals(" ( AlertGroup = 'EntityTest' and Severity > 3 )  or  ( Severity = 5 ) ",
                     ee.getEntityFilter("ETList", null));

        // an entity others depend on stays
        try
        {
            // ETList still lists ETHigh, so the delete is refused.
            ee.deleteEntity("ETHigh");
            fail("deleted an entity a list depends on");
        }
        catch (DeleteDependEntityException expected)
        {
        }
        // Nothing depends on ETOuter, so it goes, and so does its file in the top folder.
        ee.deleteEntity("ETOuter");
        assertFalse(new File(_entityDir, "ETOuter.ent").exists());

        // what was saved is what the next start loads
        ee.start();
        // After the restart the changed filter, the group, the deletion and the member order all
        // come back from the saved files.
        assertEquals("AlertGroup = 'EntityTest' and Severity > 3", ee.getEntityFilter("ETHigh", null));
        assertEquals("ETGroup", ee.getEntityGroup("ETHigh", null));
        assertEquals(null, ee.getEntityFromMap("ETOuter"));
        assertArrayEquals(new String[] { "ETHigh", "Critical" }, ee.getEntityDependencies("ETList"));

        // The list goes first so that ETHigh has no dependents left. ETGroup is removed last, once
        // it is empty.
        ee.deleteEntity("ETList");
        ee.deleteEntity("ETHigh");
        ee.processDeleteGroup("ETGroup");
        assertFalse(Arrays.asList(ee.getGroups()).contains("ETGroup"));
        assertFalse(read("entity.group").contains("ETGroup"));
    }

    /**
     * A group below another keeps its own folder when saved (it was once written to
     * Edge/Edge/ instead of Network/Edge/).
     */
    @Test
    public void nestedGroupSaved() throws Exception
    {
        EntityEngine ee = EntityEngine.getInstance();
        // Edge has no folder of its own at the top. It is a group below Network.
        ee.addEntity("Edge", "ETEdge", "Node = 'edge'", null, null, "Average", "Severity", 0, true);
        try
        {
            assertTrue(read("Network/Edge/entity.group").contains("entity(name=\"ETEdge\""));
            // Nothing may be written to a top-level Edge folder.
            assertFalse(new File(_entityDir, "Edge").exists());
        }
        finally
        {
            // Deleting in finally keeps ETEdge out of the other tests even when an assertion
            // fails.
            ee.deleteEntity("ETEdge");
        }
    }

    /**
     * An entity overwritten by a list whose dependencies do not resolve stays as it was.
     */
    @Test
    public void failedOverwriteKeepsEntity() throws Exception
    {
        EntityEngine ee = EntityEngine.getInstance();
        // A plain filter entity, later overwritten by a list that cannot resolve.
        ee.addEntity("<default>", "ETKept", "Severity = 4", null, null, "Average", "Severity", 0, false);
        try
        {
            // ETMissing does not exist, so the list's dependencies fail and EntityException is
            // thrown.
            ee.addEntity("<default>", "ETKept", new String[] { "ETMissing" }, null, null, "Average", "Severity", 0, false, false, true);
            fail("a list of a missing entity accepted");
        }
        catch (EntityException expected)
        {
        }
        try
        {
            // The failed overwrite left the earlier filter in place.
            assertEquals("Severity = 4", ee.getEntityFilter("ETKept", null));
        }
        finally
        {
            ee.deleteEntity("ETKept");
        }
    }

    @Test
    public void statusPerEntityAndUser() throws Exception
    {
        EntityEngine ee = EntityEngine.getInstance();
        // ETAll counts the Serial of every EntityTest row.
        ee.addEntity("<default>", "ETAll", "AlertGroup = 'EntityTest'", null, null, "Count", "Serial", 0, false);
        try
        {
            // Three rows with severities 5, 3 and 2 give metric 3, minimum 2 and maximum 5. The
            // distribution is indexed by severity 0 to 5, with one row each at 2, 3 and 5.
            DataHolder all = ee.getEntityDataValues(null, "ETAll", null, null);
            assertEquals(3, all.getMetric());
            assertEquals(2, all.getMinSeverity());
            assertEquals(5, all.getMaxSeverity());
            assertArrayEquals(new int[] { 0, 0, 1, 1, 0, 1 }, all.getDistribution());

            // the user's own filter narrows the entity's events
            UserBox.getInstance().getUserNames();
            // With webuser's filter Node = 'b', only et2 and et3 remain: metric 2 and maximum
            // severity 3.
            UserBox.getInstance().setUserProperty("webuser", "filter", "Node = 'b'");
            DataHolder user = ee.getEntityDataValues("webuser", "ETAll", "NCOMS", null);
            assertEquals(2, user.getMetric());
            assertEquals(3, user.getMaxSeverity());

            // a smudge makes the next read see new events
            update("insert into alerts.status (Identifier, AlertGroup, Node, Severity) values ('et4', 'EntityTest', 'c', 1);");
            // smudge makes the next read fetch the rows again, and the new et4 brings the count to
            // 4.
            ee.getEntityFromMap("ETAll").smudge();
            assertEquals(4, ee.getEntityDataValues(null, "ETAll", null, null).getMetric());

            // a read that fails keeps the last status
            SybDriver.stopServer("localhost", 4100);
            // With the server at localhost:4100 stopped, the read fails and the entity keeps the
            // status it last read, 4.
            ee.getEntityFromMap("ETAll").smudge();
            assertEquals(4, ee.getEntityDataValues(null, "ETAll", null, null).getMetric());
        }
        finally
        {
            // In finally the server is restarted and awaited before et4 is removed. The user
            // filter is also reset, so later tests see the three setup rows unfiltered.
            SybDriver.startServer("localhost", 4100);
            for (int i = 0; i < 300 && !query(); i++)
                Thread.sleep(100);
            update("delete from alerts.status where Identifier = 'et4';");
            // An empty string clears the user's filter.
            UserBox.getInstance().setUserProperty("webuser", "filter", "");
            ee.deleteEntity("ETAll");
        }
    }

    /**
     * The event list's queries: the entity's events with its view's fields, those changed since a
     * time, their serials, and the first n of them.
     */
    @Test
    public void eventQueries() throws Exception
    {
        EntityEngine.getInstance().addEntity("<default>", "ETQuery", "AlertGroup = 'EntityTest'", null, null, "Count", "Serial", 0, false);
        // Only et2 is given a StateChange of 100, which the changed-since query below relies on.
        update("update alerts.status set StateChange = 100 where Identifier = 'et2';");
        AlertData data = AlertData.getInstance();
        try
        {
            // These are the view's fields in query order: Serial first, Node second.
            String[] fields = data.getQueryFieldsAsArray("ETQuery", null, null);
            assertEquals(Arrays.asList("Serial", "Node", "Tally", "LastOccurrence", "Summary", "StateChange", "Severity", "Acknowledged", "Class"), Arrays.asList(fields));
            // Only et2 is expected to have changed since time 50. Its second field, Node, is b.
            List changed = data.getChangedAlerts("ETQuery", null, null, 50);
            assertEquals(1, changed.size());
            assertEquals("b", ((Object[]) changed.get(0))[1]);
            // One row for each of the three events, each holding only Serial.
            List serials = data.getAlertSerials("ETQuery", "NCOMS", null);
            assertEquals(3, serials.size());
            assertEquals(1, ((Object[]) serials.get(0)).length);

            // ael.topn.value limits getAlerts to the first n rows. It is reset to 0 in finally so
            // other reads get every row.
            System.setProperty("ael.topn.value", "2");
            assertTrue(data.isTopNSupported("NCOMS"));
            // the first two by the view's order, severity highest first
            List top = data.getAlerts("ETQuery", "NCOMS", null);
            // Two rows come back, and the first is et1 on node a, severity 5, the highest.
            assertEquals(2, top.size());
            assertEquals("a", ((Object[]) top.get(0))[1]);
        }
        finally
        {
            System.setProperty("ael.topn.value", "0");
            EntityEngine.getInstance().deleteEntity("ETQuery");
        }
    }

    @Test
    public void transientEntities() throws Exception
    {
        EntityEngine ee = EntityEngine.getInstance();
        // The two sessions have different MASTERJSESSIONIDSSO values, so each has its own store
        // and neither sees the other's entities.
        HttpSession session = TestProfile.session("entitytest");
        session.setAttribute("login.name", "webuser");
        session.setAttribute("MASTERJSESSIONIDSSO", "sso-entitytest");
        HttpSession other = TestProfile.session("other");
        other.setAttribute("MASTERJSESSIONIDSSO", "sso-other");

        // the global filter "Critical", on the user's default view (the global one)
        EntityNode node = TransientEntityFactory.registerUserTransientEntity("Critical", null, session, null);
        // The name is the filter name, then the view Default, then the data source:
        // Critical-Default@NCOMS.
        assertEquals("Critical-Default@NCOMS", node.getName());
        assertEquals("Default", ee.getEntityView(node.getName(), session));
        assertEquals("Severity = 5", ee.getEntityFilter(node.getName(), session));
        // The entity lives only in the session, not among the saved entities, and the other
        // session gets null for it.
        assertFalse(ee.entityExists(node.getName()));
        assertNull(ee.getUserEntity(node.getName(), other));
        // its events are read with the fields of that view of the filter and view builder
        assertEquals(Arrays.asList("Serial", "Node", "Summary", "StateChange", "Severity", "Acknowledged", "Class"),
                     Arrays.asList(AlertData.getInstance().getQueryFieldsAsArray(node.getName(), session, null)));

        // etdyn matches Node = 'b', that is et2 and et3, which gives a count of 2.
        EntityNode dynamic = TransientEntityFactory.registerDynamicTransientEntity("etdyn",
                "AlertGroup = 'EntityTest' and Node = 'b'", "Count", "Serial", null, "default", session);
        assertEquals(2, ee.getEntityDataValues(null, dynamic.getName(), null, session).getMetric());
        // the store's report holds the user's group once, with both entities
        Nova groups = NCWEntityStoreManager.getInstance().getStore("sso-entitytest", "entitytest").toNova();
        // One group for the user, holding both the Critical entity and etdyn.
        assertEquals(1, groups.getNovaCount());
        assertEquals(2, groups.getNovaAt(0).getNovaCount());

        // registered by request into the session's store (the light-weight event list's way)
        NCWEntityRegisterRequest request = new NCWEntityRegisterRequest();
        // The container is the same session store, looked up by SSO id and session name.
        request.put("container", NCWEntityStoreManager.getInstance().getStore("sso-entitytest", "entitytest"));
        request.put("name", "etreg");
        request.put("sql", "AlertGroup = 'EntityTest' and Node = 'a'");
        request.put("metriccondition", "Count");
        request.put("metricfield", "Serial");
        NCWTransientEntityRegistry.getInstance().register(request);
        // etreg matches Node = 'a', only et1, which gives a count of 1.
        assertEquals(1, ee.getEntityDataValues(null, "etreg", "NCOMS", session).getMetric());

        // the user's filter removed: its transient entities go
        TransientEntityFactory.deleteTransientEntities("webuser",
                DAO.getDAO(DAO.XML).getFilterBox("global").getFilter("Critical"));
        // The entity made from the removed Critical filter is gone. etdyn was not made from that
        // filter and stays.
        assertNull(ee.getUserEntity(node.getName(), session));
        assertTrue(ee.getUserEntity("etdyn", session) != null);
    }
}
