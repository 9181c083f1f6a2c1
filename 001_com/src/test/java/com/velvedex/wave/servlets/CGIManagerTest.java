/*
 * Tests the CGI registry singleton read from the shipped cgi.group. readRewriteAndAllow changes
 * entries through request objects and checks both the rewritten group file and allow()'s access
 * answers under the registered and "all" policies. The other tests register, modify and unregister
 * CGIs through the WAAPI "cgi" handler, once by calling AutoAdminXMLRPCServer directly and once
 * over HTTP on a running web app whose /cgi-bin then runs the script. Each test leaves the group
 * holding only the shipped "hello".
 */
package com.velvedex.wave.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CGI registry as start-up creates it: the shipped cgi.group is read, changes rewrite it,
 * and allow() answers by policy and group; the WAAPI "cgi" handler works through XML-RPC.
 */
public class CGIManagerTest
{
    private static File _groupFile;
    private static File _cgiDir;

    @BeforeClass
    public static void profile() throws Exception
    {
        File root = TestProfile.init();
        _groupFile = new File(root, "etc/webtop/cgi/cgi.group");
        _cgiDir = new File(root, "etc/webtop/cgi-bin");
    }

    /** The names of the cgi entries in the group file on disk. */
    private static String registered() throws Exception
    {
        // Parses the group file as WAVE data and lists its type followed by each entry's name,
        // e.g. "cgiGroup: hello".
        Nova group = new WAVEDataParser().parseString(new String(Files.readAllBytes(_groupFile.toPath()), StandardCharsets.UTF_8));
        StringBuilder names = new StringBuilder(group.getType() + ":");
        for (Enumeration e = group.getNova(); e.hasMoreElements();)
            names.append(" ").append(((Nova) e.nextElement()).getProperty("name"));
        return names.toString();
    }

    @Test
    public void readRewriteAndAllow() throws Exception
    {
        CGIManager manager = CGIManager.getInstance();

        // registered policy: the shipped "hello" is for the group operators only
        CgiInvokation allowed = manager.allow("desktop", "/hello");
        assertEquals(CGIManager.ACCESS_ALLOW, allowed.getAccess());
        // Compares canonical paths, so relative parts in the full path do not affect the result.
        assertEquals(new File(_cgiDir, "hello.sh").getCanonicalPath(), new File(allowed.getFullPath()).getCanonicalPath());
        assertEquals(CGIManager.ACCESS_DENIED, manager.allow("webuser", "/hello").getAccess());
        // Under the registered policy a file name that is not a registered CGI name is reported as
        // not found.
        assertEquals(CGIManager.ACCESS_FILE_NOT_FOUND, manager.allow("desktop", "/hello.sh").getAccess());

        CgiDescription greet = new CgiDescription();
        greet.setName("greet");
        greet.setFileName("hello.sh");
        greet.setAcls(new String[] { "*" });
        // Written to the file as useSmartPageCommands.
        greet.setUseSmartCommands(true);
        assertTrue(manager.changeCgi(new AddNewCgiRequest(greet)).getSuccessful());
        List<String> lines = Files.readAllLines(_groupFile.toPath());
        // The rewrite starts with the header constant and leaves the previous file beside it as
        // cgi.group.bak.
        assertEquals(CGIManager._HEADER_1_0, lines.get(0));
        assertTrue(new File(_groupFile.getPath() + ".bak").isFile());
        // The exact line also fixes the attribute order and shows that a bare file name is stored
        // with pathType "relative".
        assertTrue(lines.contains("cgi(name=\"greet\",useSmartPageCommands=\"true\",acl=\"*\",pathType=\"relative\",fileName=\"hello.sh\")"));
        assertTrue(manager.allow("webuser", "greet").useSmartPage());

        // A second add with the same name fails inside the response with CgiExistsException.
        CgiChangeResponse duplicate = manager.changeCgi(new AddNewCgiRequest(greet));
        assertFalse(duplicate.getSuccessful());
        assertTrue(duplicate.getException() instanceof CgiExistsException);

        greet.setAcls(new String[] { "operators" });
        assertTrue(manager.changeCgi(new ModifyExistingCgiRequest(greet)).getSuccessful());
        assertEquals("operators", manager.getCgiDescription("greet").getAclsString());
        assertEquals(CGIManager.ACCESS_DENIED, manager.allow("webuser", "greet").getAccess());

        assertTrue(manager.changeCgi(new DeleteCgiRequest(new CgiDescription("greet"))).getSuccessful());
        // Checks the file on disk, so the delete has been written out, not just applied in memory.
        assertEquals("cgiGroup: hello", registered());
        assertTrue(manager.changeCgi(new DeleteCgiRequest(new CgiDescription("greet"))).getException() instanceof NoSuchCgiException);

        // policy "all": any file of the CGI folder runs, nothing outside it
        manager.setDefaultPolicy(CGIManager.ACCESS_POLICY_ALL);
        try
        {
            assertEquals(CGIManager.ACCESS_ALLOW, manager.allow("webuser", "/hello.sh").getAccess());
            // A path that climbs out of the CGI folder with ".." is reported as not found even
            // under policy "all".
            assertEquals(CGIManager.ACCESS_FILE_NOT_FOUND, manager.allow("webuser", "/../cgi/cgi.group").getAccess());
        }
        finally
        {
            // Puts the registered policy back even if an assert fails, since the manager is shared
            // with the other tests.
            manager.setDefaultPolicy(CGIManager.ACCESS_POLICY_REGISTERED);
        }
    }

    private static String call(String method, String params) throws Exception
    {
        // Makes sure the manager singleton exists before the XML-RPC request is sent.
        CGIManager.getInstance();
        // The given params become the elements of one array, which is the call's single parameter.
        String body = "<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params><param><value><array><data>"
            + params + "</data></array></value></param></params></methodCall>";
        byte[] reply = AutoAdminXMLRPCServer.getInstance().execute(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    public void waapiRegisterAndUnregister() throws Exception
    {
        String script = Base64.getEncoder().encodeToString("#!/bin/sh\necho\n".getBytes(StandardCharsets.US_ASCII));
        // The arguments in order are the name, the ACL, the smart-page flag, the script path and
        // the base64 content. Only the file name, waapi.sh, is kept from the Windows-style path,
        // as the read from cgi-bin below shows.
        String reply = call("cgi.registerCGI", "<value><array><data><value>waapicgi</value><value>operators</value><value>false</value>"
            + "<value>C:\\scripts\\waapi.sh</value><value><base64>" + script + "</base64></value></data></array></value>");
        // Success is an empty string value, accepted in either XML-RPC encoding.
        assertTrue(reply, reply.contains("<value></value>") || reply.contains("<value><string></string></value>"));
        assertEquals("#!/bin/sh\necho\n", new String(Files.readAllBytes(new File(_cgiDir, "waapi.sh").toPath()), StandardCharsets.US_ASCII));
        assertTrue(registered().contains("waapicgi"));
        assertEquals(CGIManager.ACCESS_ALLOW, CGIManager.getInstance().allow("readonly", "waapicgi").getAccess());

        reply = call("cgi.unregisterCGI", "<value>cgi(name=\"waapicgi\")</value>");
        assertFalse(reply, reply.contains("Error"));
        assertEquals("cgiGroup: hello", registered());

        reply = call("cgi.unregisterCGI", "<value>cgi(name=\"waapicgi\")</value>");
        // Unregistering again reports an error that names the CGI.
        assertTrue(reply, reply.contains("Error") && reply.contains("waapicgi"));
    }

    /** A CGI registered, then modified, through WAAPI at /XMLRPCHandler runs at /cgi-bin/<name>. */
    @Test
    public void waapiCgiRuns() throws Exception
    {
        WebApp.start();
        WebApp.Browser admin = new WebApp.Browser("admin", "admin");
        // Loads the login page first, so the requests below are sent as the logged-in admin.
        admin.get("/Login/");
        try
        {
            // Registers and then modifies the same name, runcgi. Each script prints its own method
            // name, so the second run shows the modify replaced the first script.
            for (String method : new String[] { "cgi.registerCGI", "cgi.modifyCGI" })
            {
                // The script prints a Content-type header and a blank line before the text, so
                // only "<method> ran" followed by a newline is the response body.
                String script = Base64.getEncoder().encodeToString(("#!/bin/sh\necho \"Content-type: text/plain\"\necho \"\"\necho \""
                    + method + " ran\"\n").getBytes(StandardCharsets.US_ASCII));
                // The parameter is an array holding one array per CGI, here a single runcgi entry
                // with ACL "*".
                String reply = admin.post("/XMLRPCHandler", "text/xml", "<?xml version=\"1.0\"?><methodCall><methodName>" + method
                    + "</methodName><params><param><value><array><data><value><array><data><value>runcgi</value><value>*</value>"
                    + "<value>false</value><value>" + method + ".sh</value><value><base64>" + script + "</base64></value>"
                    + "</data></array></value></data></array></value></param></params></methodCall>").body;
                assertFalse(reply, reply.contains("Error"));
                assertEquals(method + " ran\n", admin.get("/cgi-bin/runcgi").body);
            }
        }
        finally
        {
            // Deletes runcgi even if an assert failed, so the group file is left with only hello.
            CGIManager.getInstance().changeCgi(new DeleteCgiRequest(new CgiDescription("runcgi")));
        }
    }
}
