/*
 * Asks for the server report through XML-RPC method webtopprobe.generateReport, with one
 * empty-array parameter, once the probe singleton exists. The test checks that the reply holds the
 * system properties section, the mapgen prefix setting, the NCOMS name and the version of the JVM
 * running the test.
 */
package com.velvedex.wave.reporting;

import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server report, asked for through the WAAPI handler "webtopprobe".
 */
public class WebtopProbeTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestProfile.init();
        WebtopProbe.getInstance();
    }

    @Test
    public void generateReport() throws Exception
    {
        String body = "<?xml version=\"1.0\"?><methodCall><methodName>webtopprobe.generateReport</methodName>"
            + "<params><param><value><array><data></data></array></value></param></params></methodCall>";
        String report = new String(AutoAdminXMLRPCServer.getInstance().execute(
            new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("System Properties") && report.contains("mapgen.prefix:DYNAMIC_")
            && report.contains("NCOMS"));
        // java.version is read from the running JVM, so the report must reflect the live process's
        // properties.
        assertTrue(report, report.contains(System.getProperty("java.version")));
    }
}
