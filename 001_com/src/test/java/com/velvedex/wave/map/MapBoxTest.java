/*
 * Works on the map and resource singletons after start-up, mostly through the WAAPI "map" and
 * "resource" handlers. Requests are built by call(), which wraps one XML-RPC value built by
 * array(). start() brings up the entity engine and waits for the default data source before it
 * creates MapBox and ResourceBox. The tests check results in the singletons' own answers and in
 * the files under etc/webtop. The dynamic-map test points the map generator fields at a local
 * HttpServer and counts its requests to tell fetches from cache hits.
 */
package com.velvedex.wave.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.entity.EntityEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Maps and their resources as start-up creates them, changed through the WAAPI handlers "map" and
 * "resource" with XML-RPC request bodies; dynamic maps fetched from a map generator over HTTP.
 */
public class MapBoxTest
{
    private static File _root;

    @BeforeClass
    public static void start() throws Exception
    {
        _root = TestProfile.init();
        EntityEngine.getInstance().start();
        // Polls every 100 ms for up to 300 tries, about 30 seconds, and stops as soon as a default
        // data source exists. If none appears, setup carries on without one.
        for (int i = 0; i < 300 && NCWDataSourceFactory.getInstance().getDefaultDataSource() == null; i++)
            Thread.sleep(100);
        MapBox.getInstance();
        ResourceBox.getInstance();
    }

    /** Calls method with one parameter, given as the XML of an XML-RPC value. */
    static String call(String method, String value) throws Exception
    {
        // The given value becomes the call's single parameter, so array() output can be passed
        // straight in.
        String body = "<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params><param>"
            + value + "</param></params></methodCall>";
        byte[] reply = AutoAdminXMLRPCServer.getInstance().execute(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return new String(reply, StandardCharsets.UTF_8);
    }

    /** An XML-RPC array of the given values. */
    static String array(String... values)
    {
        StringBuilder sb = new StringBuilder("<value><array><data>");
        for (String v : values)
            sb.append(v.startsWith("<value>") ? v : "<value>" + v.replace("&", "&amp;").replace("<", "&lt;") + "</value>");
        return sb.append("</data></array></value>").toString();
    }

    @Test
    public void mapsThroughWaapi() throws Exception
    {
        MapBox box = MapBox.getInstance();
        // The shipped profile has a map "Network" that contains the entity "Routers".
        assertTrue(Arrays.asList(box.getMaps()).contains("Network"));
        assertTrue(box.mapContainsEntity("Network", "Routers"));

        // The map is given as WAVE text, a map header with one monitor inside. A reply that
        // contains "Error" means the call failed.
        String reply = call("map.createMap", array("map(name=\"etmap\",acl=\"*\",bgColor=\"red\",w=\"300\",h=\"200\")"
            + "{monitor(name=\"m1\",entity=\"Critical\",x=\"1\",y=\"1\")}"));
        assertFalse(reply, reply.contains("Error"));
        // createMap writes the map to maps/<name>.map in the profile.
        String saved = new String(Files.readAllBytes(new File(_root, "etc/webtop/maps/etmap.map").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("bgColor=\"red\"") && saved.contains("m1"));

        assertFalse(call("map.addMapVisual", array("map(name=\"etmap\"){button(name=\"b1\",x=\"5\",y=\"5\",label=\"Go\")}")).contains("Error"));
        // The visual is found by its name b1, and its label changes from Go to Stop.
        assertFalse(call("map.modifyMapVisual", array("map(name=\"etmap\"){button(name=\"b1\",x=\"5\",y=\"5\",label=\"Stop\")}")).contains("Error"));
        assertTrue(box.getMapData("etmap").contains("Stop"));
        // A visual aimed at an unknown map is refused with "map does not exist".
        assertTrue(call("map.addMapVisual", array("map(name=\"nomap\"){button(name=\"b1\")}")).contains("map does not exist"));

        assertFalse(call("map.deleteMap", array("map(name=\"etmap\")")).contains("Error"));
        assertFalse(Arrays.asList(box.getMaps()).contains("etmap"));
        // deleteMap removes the map both from the list and from disk.
        assertFalse(new File(_root, "etc/webtop/maps/etmap.map").exists());
    }

    /**
     * Resources of a map, with the common ones; without a common resources folder a map's own
     * resources are still listed (this once threw a NullPointerException).
     */
    @Test
    public void resources() throws Exception
    {
        ResourceBox resources = ResourceBox.getInstance();
        // A base64 XML-RPC value of the six ASCII bytes "GIF89a".
        String gif = "<value><base64>" + Base64.getEncoder().encodeToString("GIF89a".getBytes()) + "</base64></value>";
        // Three levels of nesting: the outer array holds one pair, the map name and an array of
        // (file name, base64 content) pairs.
        assertFalse(call("resource.addResource", array(array("Network", array(array("etlogo.gif", gif))))).contains("Error"));
        // The list is sorted and mixes the map's own files with the common ones. The next block
        // shows that blank.gif comes from __common, since only backdrop.gif is left without it.
        assertArrayEquals(new String[] { "backdrop.gif", "blank.gif", "etlogo.gif" }, resources.getResources("Network"));
        assertTrue(new File(_root, "etc/webtop/resources/Network/etlogo.gif").isFile());
        assertFalse(call("resource.removeResource", array("x(mapName=\"Network\"){r(name=\"etlogo.gif\")}")).contains("Error"));

        File common = new File(_root, "etc/webtop/resources/__common");
        File moved = new File(_root, "etc/webtop/common_away");
        // Moves the common folder aside; init() then rereads the resources without it.
        assertTrue(common.renameTo(moved));
        try
        {
            resources.init();
            assertArrayEquals(new String[] { "backdrop.gif" }, resources.getResources("Network"));
        }
        finally
        {
            // Moves the folder back and rereads even when an assert fails, so later tests see the
            // common resources again.
            moved.renameTo(common);
            resources.init();
        }
    }

    /**
     * A dynamic map is fetched once from mapgen.* and then served from the cache whatever the
     * case of its name (it was once cached in upper case but looked up as given, so it
     * was fetched every time).
     */
    @Test
    public void dynamicMap() throws Exception
    {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back with getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mapgen", exchange -> {
            fetches.incrementAndGet();
            // The query is "MapName=<name>", so removing the key leaves the name. The reply is a
            // map with that name and one monitor.
            String name = exchange.getRequestURI().getQuery().replace("MapName=", "");
            byte[] map = ("map(name=\"" + name + "\",w=100,h=100)\nmonitor(name=\"m\",entity=\"Critical\")\n").getBytes();
            exchange.sendResponseHeaders(200, map.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(map);
            }
        });
        server.start();
        MapBox.MAP_GENERATE_HOST = "127.0.0.1";
        MapBox.MAP_GENERATE_PORT = server.getAddress().getPort();
        // MapBox builds the fetch URL from these fields followed by the map name, which matches
        // the server's /mapgen context.
        MapBox.MAP_GENERATE_PATH = "/mapgen?MapName=";
        try
        {
            MapBox box = MapBox.getInstance();
            ParsedMapPage page = box.getParsedMapPage("DYNAMIC_Core");
            assertTrue(page.getDynamic());
            assertEquals("DYNAMIC_Core", page.getName());
            // The same object comes back, and the fetch count stays at 1, so the second lookup was
            // served from the cache.
            assertSame(page, box.getParsedMapPage("DYNAMIC_Core"));
            assertEquals(1, fetches.get());

            // deleteDynamicMap returns the cached page and drops it, so the next lookup fetches
            // again and the count reaches 2.
            assertSame(page, box.deleteDynamicMap("DYNAMIC_Core"));
            box.getParsedMapPage("DYNAMIC_Core");
            assertEquals(2, fetches.get());
            // Drops the second cached copy as well.
            box.deleteDynamicMap("DYNAMIC_Core");
        }
        finally
        {
            server.stop(0);
        }
    }
}
