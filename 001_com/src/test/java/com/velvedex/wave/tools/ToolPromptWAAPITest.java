/*
 * Drives the WAAPI tool.* and prompt.* handlers the way the XMLRPCHandler servlet does, by passing
 * a complete XML-RPC request body to AutoAdminXMLRPCServer.execute. setUp prepares the stores and
 * registers both handlers once, before any test runs. call builds a request whose single parameter
 * is an array of definition strings, fails on any fault, and returns the first result value as
 * plain text. Each test then checks both the reply and the tool or prompt store.
 */
package com.velvedex.wave.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.ncw.waapi.WAAPIHandler;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WAAPI tool.* and prompt.*, registered as WebtopStartServlet does and called with XML-RPC
 * request bodies as the XMLRPCHandler servlet passes them on.
 */
public class ToolPromptWAAPITest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
        // The handlers must be registered before any call; otherwise the XML-RPC server has
        // nothing to dispatch tool.* or prompt.* to.
        WAAPIHandler.registerHandler(new ToolWAAPIHandler());
        WAAPIHandler.registerHandler(new PromptWAAPIHandler());
    }

    /** Calls method with one array parameter holding the given strings; answers the string result. */
    static String call(String method, String... items) throws Exception
    {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method)
            .append("</methodName><params><param><value><array><data>");
        for (String item : items)
            body.append("<value>").append(item.replace("&", "&amp;").replace("<", "&lt;")).append("</value>");
        body.append("</data></array></value></param></params></methodCall>");
        String reply = new String(AutoAdminXMLRPCServer.getInstance().execute(
            new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        // A fault reply fails the test at once and shows the whole reply. Handler errors arrive as
        // ordinary strings starting "Error".
        assertFalse(reply, reply.contains("<fault>"));
        // Removing the string tags lets a value with or without a <string> wrapper come out the
        // same way.
        String text = reply.replace("<string>", "").replace("</string>", "");
        // 14 is the length of "<param><value>", so start points at the first character of the
        // result value.
        int start = text.indexOf("<param><value>") + 14;
        // &lt; is unescaped before &amp;, so an escaped "&amp;lt;" ends as "&lt;" rather than "<".
        return text.substring(start, text.indexOf("</value>", start)).replace("&lt;", "<").replace("&amp;", "&");
    }

    @Test
    public void tool() throws Exception
    {
        String tool = "tool(name=\"waapiack\"){sql(command=\"update alerts.status set Acknowledged = 1 where Serial = @Serial\","
            + "foreach=\"true\") journal(entry=\"acknowledged\",foreach=\"false\")}";
        // An empty string is the success reply of the create, modify and delete calls.
        assertEquals("", call("tool.createTool", tool));
        Nova sql = ServerToolStoreManager.getInstance().getTool("waapiack").getDefinition().getNovaAt(0);
        assertEquals("$(SERVER)/_tb37b/ael/Tool/Controller", sql.getAttributeValueByName("url"));
        // In the stored sql, the second child of the first child is expected to be a field node
        // where the tool text has @Serial.
        assertEquals("field", sql.getNovaAt(0).getNovaAt(1).getType());
        assertTrue(call("tool.getList").contains("waapiack"));

        assertEquals("", call("tool.modifyTool", tool.replace("Acknowledged = 1", "Acknowledged = 0")));
        // The data stops just before @Serial, which shows the modify replaced the statement text
        // and split the field off again.
        assertEquals("update alerts.status set Acknowledged = 0 where Serial = ", ServerToolStoreManager.getInstance()
            .getTool("waapiack").getDefinition().getNovaAt(0).getNovaAt(0).getNovaAt(0).getAttributeValueByName("data"));
        // A tool with an empty command must be refused with an error string, and the store must
        // stay unchanged.
        String reply = call("tool.createTool", "tool(name=\"waapibad\"){sql(command=\"\",foreach=\"true\")}");
        assertTrue(reply, reply.startsWith("Error\nCannot save Tool waapibad"));
        assertFalse(ServerToolStoreManager.getInstance().toolExists("waapibad"));

        assertEquals("", call("tool.deleteTool", "tool(name=\"waapiack\")"));
        assertNull(ServerToolStoreManager.getInstance().getTool("waapiack"));
    }

    @Test
    public void prompt() throws Exception
    {
        String prompt = "prompt(name=\"waapisev\",type=\"FixedChoice\"){parameters(label=\"Severity\",order=\"0\")"
            + "{additionalParams} choice{item(label=\"Critical\",value=\"5\") item(label=\"Clear\",value=\"0\")}}";
        assertEquals("", call("prompt.createPrompt", prompt));
        Nova stored = ServerPromptStoreManager.getInstance().getPrompt("waapisev").getDefinition();
        assertEquals("Severity", stored.getNovaAt(0).getAttributeValueByName("label"));
        // The choice element holds one child for each item, so Critical and Clear give 2.
        assertEquals(2, stored.getNovaAt(1).getNovaCount());
        assertTrue(call("prompt.getList").contains("waapisev"));
        // Creating a prompt under a name that already exists is answered with an error, not a
        // fault.
        String reply = call("prompt.createPrompt", prompt);
        assertTrue(reply, reply.startsWith("Error\nCannot save Prompt waapisev"));

        assertEquals("", call("prompt.deletePrompt", "prompt(name=\"waapisev\")"));
        assertFalse(ServerPromptStoreManager.getInstance().promptExists("waapisev"));
    }
}
