/*
 * Drives the WAAPI file handler through AutoAdminXMLRPCServer with hand-built XML-RPC bodies and
 * checks the effect on disk under the folder named by the file.base property. The single test
 * creates folders and a file and shows that a path leaving the base, or the base itself, is
 * refused. It then removes everything it made.
 */
package com.velvedex.wave.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files under the web app folder (file.base), managed through the WAAPI handler "file" with
 * XML-RPC request bodies.
 */
public class FileManagerTest
{
    private static File _base;

    @BeforeClass
    public static void start() throws Exception
    {
        TestProfile.init();
        FileManager.getInstance();
        // Read after TestProfile.init and FileManager.getInstance, so file.base must name a folder
        // by the time they return.
        _base = new File(System.getProperty("file.base"));
    }

    private static String call(String method, String... values) throws Exception
    {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method)
            .append("</methodName><params><param><value><array><data>");
        // A value already wrapped in <value> is passed through untouched, which lets addFile take
        // a nested array and a base64 value; anything else is wrapped as plain text.
        for (String v : values)
            body.append(v.startsWith("<value>") ? v : "<value>" + v + "</value>");
        body.append("</data></array></value></param></params></methodCall>");
        byte[] reply = AutoAdminXMLRPCServer.getInstance().execute(new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)));
        return new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    public void filesAndFolders() throws Exception
    {
        assertFalse(call("file.addDir", "x(dirName=\"fmtest\")").contains("Error"));
        assertTrue(new File(_base, "fmtest").isDirectory());

        String content = "<value><base64>" + Base64.getEncoder().encodeToString("hello".getBytes()) + "</base64></value>";
        // The nested array holds the target folder, the file name and the content. fmtest/sub did
        // not exist before this call, yet the file still lands there.
        assertFalse(call("file.addFile", "<value><array><data><value>fmtest/sub</value><value>a.txt</value>" + content
            + "</data></array></value>").contains("Error"));
        assertEquals("hello", new String(Files.readAllBytes(new File(_base, "fmtest/sub/a.txt").toPath())));
        // nothing is written outside the file base
        assertTrue(call("file.addDir", "x(dirName=\"../fmout\")").contains("is outside the file base"));

        // fromDir is taken relative to the file base, like dirName.
        assertFalse(call("file.deleteFile", "x(fileName=\"a.txt\",fromDir=\"fmtest/sub\")").contains("Error"));
        assertFalse(new File(_base, "fmtest/sub/a.txt").exists());
        // an empty folder name names the file base itself, which stays
        assertTrue(call("file.recurseRemove", "x(dirName=\"\")").contains("is the file base itself"));
        assertTrue(new File(_base, "fmtest/sub").isDirectory());
        // fmtest still holds the sub folder at this point, so the removal has to recurse to leave
        // nothing.
        assertFalse(call("file.recurseRemove", "x(dirName=\"fmtest\")").contains("Error"));
        assertFalse(new File(_base, "fmtest").exists());
    }
}
