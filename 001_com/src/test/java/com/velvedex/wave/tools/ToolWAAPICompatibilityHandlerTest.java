/*
 * Feeds tool definitions in the deprecated "tools(" format to ToolWAAPICompatibilityHandler and
 * checks what the tool and prompt stores then hold. A nested prompt is expected to be stored apart
 * as a prompt. ToolTransformer turns a stored tool back into a ToolDescription. Duplicate creation
 * is refused, while createOrReplaceTool overwrites. Setup is shared with ToolPromptWAAPITest, so
 * the handlers are registered and the final delete can go through the XML-RPC entry point.
 */
package com.velvedex.wave.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deprecated WAAPI "tools(" format (tool.createTool etc. hand it to this handler): old tools
 * are migrated into the tool and prompt stores, and turned back for a replacement; the delete
 * goes through the registered WAAPI handler "tool".
 */
public class ToolWAAPICompatibilityHandlerTest
{
    /**
     * The SQL text mixes literal text, a $prompt.node reference and a $selected_rows.Serial list.
     * The nested prompt with its own sql is expected to become a DynamicChoice prompt named node.
     */
    private static final String SQL_TOOL = "tools(name=\"oldsql\",acl=\"*\"){"
            + "sql(text=\"update alerts.status set Node = '$prompt.node' where Serial in ($selected_rows.Serial)\",foreach=\"true\")"
            + " journal(text=\"set by @Node\",foreach=\"false\")"
            + " prompt(name=\"node\"){sql(text=\"select Node, Node from alerts.status;\")}}";

    /**
     * The expected results map target New_Window to _blank, and the url plus text to separate url
     * and query children.
     */
    private static final String CGI_TOOL = "tools(name=\"oldcgi\",acl=\"*\",target=\"New_Window\",method=\"POST\"){"
            + "execute(url=\"http://host/cgi?x=1\",text=\"Node\",target=\"\",foreach=\"true\",windowforeach=\"false\")}";

    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolPromptWAAPITest.setUp();
    }

    /**
     * The handler methods take the old-format definitions as a Vector of strings, one tool per
     * element.
     */
    private static Vector<String> data(String... tools)
    {
        return new Vector<String>(Arrays.asList(tools));
    }

    private static Nova stored(String name)
    {
        return ServerToolStoreManager.getInstance().getTool(name).getDefinition();
    }

    @Test
    public void createReplaceAndDeleteOldFormatTools() throws Exception
    {
        ToolWAAPICompatibilityHandler handler = new ToolWAAPICompatibilityHandler();
        // Both tools are created in one call, and the result must not start with "Error".
        String result = handler.createTool(data(SQL_TOOL, CGI_TOOL));
        assertFalse(result, result.startsWith("Error"));

        Nova sql = stored("oldsql").getNovaAt(0);
        assertEquals("true", sql.getAttributeValueByName("foreach"));
        assertEquals("$(SERVER)/_tb37b/ael/Tool/Controller", sql.getAttributeValueByName("url"));
        // The SQL text is expected to split into children: 0 is the text up to the quote, 1 is the
        // prompt node, 2 is the text up to "in (", and 3 is a field whose list is true for
        // $selected_rows.Serial.
        Nova structure = sql.getNovaAt(0);
        assertEquals("prompt", structure.getNovaAt(1).getType());
        assertEquals("field", structure.getNovaAt(3).getType());
        assertEquals("true", structure.getNovaAt(3).getAttributeValueByName("list"));
        assertEquals("false", stored("oldsql").getNovaAt(1).getAttributeValueByName("foreach"));
        Nova prompt = ServerPromptStoreManager.getInstance().getPrompt("node").getDefinition();
        assertEquals("DynamicChoice", prompt.getAttributeValueByName("type"));
        assertEquals("select Node, Node from alerts.status;", prompt.getNovaAt(0).getAttributeValueByName("sqlCommand"));

        Nova cgi = stored("oldcgi").getNovaAt(0);
        assertEquals("_blank", cgi.getAttributeValueByName("target"));
        assertEquals("POST", cgi.getAttributeValueByName("method"));
        assertEquals("false", cgi.getAttributeValueByName("windowforeach"));
        assertEquals("url", cgi.getNovaAt(0).getType());
        assertEquals("query", cgi.getNovaAt(1).getType());

        // A stored tool turns back into the old form it came from
        ToolDescription description = new ToolTransformer().transformNCWTool(ServerToolStoreManager.getInstance().getTool("oldsql"));
        // Tool type 0 is what the stored SQL tool is expected to transform back to.
        assertEquals(0, description.getToolType());
        assertEquals("update alerts.status set Node = '$prompt.node' where Serial in ($selected_rows.Serial)",
                description.getSqlComponent().getText());
        assertTrue(description.getSqlComponent().getForEach());
        assertEquals("set by @Node", description.getJournalComponent().getText());

        // A second plain create of oldsql must fail with "already exists" and leave the stored
        // tool as it was.
        result = handler.createTool(data(SQL_TOOL));
        assertTrue(result, result.startsWith("Error\nCannot create tool oldsql - already exists"));
        // createOrReplaceTool overwrites the existing tool: the first data child now begins with
        // "Summary = '".
        result = handler.createOrReplaceTool(data(SQL_TOOL.replace("Node = ", "Summary = ")));
        assertFalse(result, result.startsWith("Error"));
        assertEquals("update alerts.status set Summary = '", stored("oldsql").getNovaAt(0).getNovaAt(0).getNovaAt(0)
                .getAttributeValueByName("data"));
        // Replacing the tool keeps the prompt node it migrated earlier.
        assertTrue(ServerPromptStoreManager.getInstance().promptExists("node"));
        // a valid acl list with a space after the comma
        result = handler.createOrReplaceTool(data(SQL_TOOL.replace("acl=\"*\"", "acl=\"*, operators\"")));
        assertFalse(result, result.startsWith("Error"));

        // Two names in one delete call: oldcgi is removed even though the reply reports nosuch as
        // missing.
        result = ToolPromptWAAPITest.call("tool.deleteTool", "tools(name=\"oldcgi\")", "tools(name=\"nosuch\")");
        assertTrue(result, result.startsWith("Error\nCannot delete tool nosuch - does not exist"));
        assertNull(ServerToolStoreManager.getInstance().getTool("oldcgi"));
    }
}
