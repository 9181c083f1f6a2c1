/*
 * Calls the chart servlet's doGet with dynamic-proxy request and response objects and checks the
 * PNG that it writes into memory. startServlet runs once. It prepares the profile, defaults the
 * data source definitions file, waits for the NCOMS data source, and initialises one shared
 * servlet. It then swaps in a chart factory that records each chart it builds, with its connection
 * sessions, in the static list _built. get() sends one request through that servlet. The tests
 * read _built by index, so each one clears it first and relies on requests adding entries in call
 * order.
 */
package com.velvedex.dash.charts.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.velvedex.dash.charts.ChartFactory;
import com.velvedex.dash.charts.ChartGenerationRequest;
import com.velvedex.dash.charts.ChartGenerationResponse;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.wave.acl.TestProfile;

import ilog.views.chart.IlvChart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chart servlet driven as the container drives it, drawing the shipped chart
 * BAR_3Deventsbylocation from events inserted into the event server stand-in.
 */
public class BVSimpleChartServletTest
{
    private static NCWDataSource _ds;
    private static BVSimpleChartServlet _servlet;
    /** Each chart the factory built, and the connection sessions it was built with */
    private static final List<Object[]> _built = new ArrayList<Object[]>();

    @BeforeClass
    public static void startServlet() throws Exception
    {
        TestProfile.init();
        // The property is set only when absent, so a definitions file given on the command line
        // takes priority. The default path is read from user.install.root after TestProfile.init()
        // has run.
        if (System.getProperty("datasource.definitions.file") == null)
            System.setProperty("datasource.definitions.file", System.getProperty("user.install.root")
                    + "/etc/webtop/datasources/ncwDataSourceDefinitions.xml");
        _ds = NCWDataSourceFactory.getInstance().getDataSource("NCOMS");
        // Polls every 100 ms for at most 300 tries, about 30 seconds, until isInAvailable()
        // returns true. Nothing is asserted if the wait runs out.
        for (int i = 0; i < 300 && !_ds.isInAvailable(); i++)
            Thread.sleep(100);
        _servlet = new BVSimpleChartServlet();
        // Every method of this config proxy returns null, so init gets null for each init
        // parameter and for the servlet context.
        _servlet.init((ServletConfig) Proxy.newProxyInstance(BVSimpleChartServletTest.class.getClassLoader(),
            new Class[] { ServletConfig.class }, (proxy, method, args) -> null));
        ((BVChartServletSupport) _servlet.getChartServletSupport()).setChartFactory(new ChartFactory()
        {
            // Delegates to normal chart generation, then records the generated chart and the
            // factory's current connection sessions. An unknown chart records a null chart, and
            // the second test compares the recorded sessions by identity.
            public ChartGenerationResponse generateChart(ChartGenerationRequest request)
            {
                ChartGenerationResponse response = super.generateChart(request);
                _built.add(new Object[] { response.getGeneratedChart(), getConnectionSessions() });
                return response;
            }
        });
    }

    private static void update(String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        assertEquals(sql, 0, _ds.doUpdate(request).getStatus());
    }

    /**
     * Runs a GET with the given chartTemplate parameter from a session holding the given
     * connection sessions; returns status (200 unless an error was sent), content type and body.
     */
    private static Object[] get(String chart, NCWConnectionSessions sessions) throws Exception
    {
        // The sessions object is stored in the HTTP session under datasource.connectionsessions.
        // The servlet is expected to pass that exact object to the factory.
        HttpSession session = TestProfile.session("chartsession");
        session.setAttribute("datasource.connectionsessions", sessions);
        Map<String, String> params = new HashMap<String, String>();
        params.put("chartTemplate", chart);
        params.put("width", "300");
        params.put("height", "200");
        // The request proxy answers only getParameter, getSession and getMethod, plus
        // identity-based hashCode and equals so the proxy still behaves correctly in hash maps and
        // sets. Every other method returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(BVSimpleChartServletTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getParameter": return params.get(args[0]);
                    case "getSession": return session;
                    case "getMethod": return "GET";
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return null;
                }
            });
        // Holds status, content type and body. The status starts at 200 and only sendError
        // overwrites it, so it stays 200 when an image is written normally.
        Object[] answer = { 200, null, null };
        Map<String, String> headers = new HashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects the written bytes in memory. isReady always answers true and any write listener
        // is ignored.
        ServletOutputStream out = new ServletOutputStream()
        {
            public void write(int b)
            {
                body.write(b);
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener listener)
            {
            }
        };
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(BVSimpleChartServletTest.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "setHeader": headers.put((String) args[0], (String) args[1]); return null;
                    case "setContentType": answer[1] = args[0]; return null;
                    case "sendError": answer[0] = args[0]; return null;
                    // Once sendError has set a status other than 200, the response reports itself
                    // as committed, as a real container would after an error is sent.
                    case "isCommitted": return !answer[0].equals(200);
                    case "getOutputStream": return out;
                    default: return null;
                }
            });
        _servlet.doGet(req, res);
        // This is checked on every call, so even the not-found response in the first test must
        // have set this header.
        assertEquals("no-cache", headers.get("Cache-Control"));
        answer[2] = body.toByteArray();
        return answer;
    }

    @Test
    public void chartImageFromEvents() throws Exception
    {
        update("insert into alerts.status (Identifier, Location, Severity) values ('chart-1', 'ChartTestA', 5);");
        update("insert into alerts.status (Identifier, Location, Severity) values ('chart-2', 'ChartTestA', 3);");
        update("insert into alerts.status (Identifier, Location, Severity) values ('chart-3', 'ChartTestB', 1);");
        try
        {
            // _built is static and shared by both tests, so it is cleared here to make index 0
            // this test's first chart.
            _built.clear();
            Object[] answer = get("BAR_3Deventsbylocation", new NCWConnectionSessions());
            assertEquals(200, answer[0]);
            assertEquals("image/png", answer[1]);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) answer[2]));
            assertEquals(300, image.getWidth());
            assertEquals(200, image.getHeight());
            IlvChart chart = (IlvChart) _built.get(0)[0];
            assertEquals("Events by location", chart.getTitle());
            // Finds ChartTestA by label, then reads the following label and the values at both
            // positions. A has two events and B has one, so the values 2.0 and 1.0 show counts per
            // location. B must come directly after A, while labels from other events may appear
            // elsewhere.
            int a = chart.getLabels().indexOf("ChartTestA");
            assertArrayEquals(new Object[] { "ChartTestA", "ChartTestB", 2.0, 1.0 }, new Object[] {
                chart.getLabels().get(a), chart.getLabels().get(a + 1), chart.getValues().get(a), chart.getValues().get(a + 1) });

            // An unknown chart: no chart is built, and the servlet answers with an error instead of an image
            answer = get("nosuchchart", new NCWConnectionSessions());
            assertNull(_built.get(1)[0]);
            assertEquals(HttpServletResponse.SC_NOT_FOUND, answer[0]);
            // The error goes through sendError and nothing is written to the output stream, so the
            // body is empty.
            assertEquals(0, ((byte[]) answer[2]).length);
        }
        finally
        {
            // Removes the three inserted rows by their chart- identifier prefix even when an
            // assertion failed, so a rerun starts from the same counts.
            update("delete from alerts.status where Identifier like 'chart-%';");
        }
    }

    @Test
    public void chartIsBuiltWithTheRequestersSessions() throws Exception
    {
        NCWConnectionSessions first = new NCWConnectionSessions();
        NCWConnectionSessions second = new NCWConnectionSessions();
        // No events are inserted here: only the identity of the sessions is compared, not what the
        // chart shows.
        _built.clear();
        get("BAR_3Deventsbylocation", first);
        get("BAR_3Deventsbylocation", second);
        // assertSame requires each chart to be built with the exact object from its own
        // requester's HTTP session, not an equal copy and not the previous request's sessions.
        assertSame(first, _built.get(0)[1]);
        assertSame(second, _built.get(1)[1]);
    }
}
