/*
 * Sends tool-controller transactions built by ToolTestSupport.request and walks the Nova trees
 * that come back. Events are inserted with ToolTestSupport.event, which returns their serial, and
 * their state is read afterwards through query on alerts.status and alerts.journal. Each response
 * holds one child per request type, and inside it one answer per item, in request order, each with
 * its own result attribute.
 */
package com.velvedex.ncw.tools;

import static com.velvedex.ncw.tools.ToolTestSupport.event;
import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.query;
import static com.velvedex.ncw.tools.ToolTestSupport.request;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool controller as NCWToolControllerServlet calls it, on the event-server stand-in.
 */
public class NCWToolControllerTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    private static Nova process(String user, Nova action)
    {
        // Every call uses target toolController; only the user changes.
        return NCWToolController.getInstance().processTransaction(request("toolController", user, action));
    }

    /**
     * Maps one attribute of each child to another. If a key repeats, the last child's value wins.
     */
    private static Map<String, String> items(Nova parent, String key, String value)
    {
        Map<String, String> items = new HashMap<String, String>();
        for (int i = 0; i < parent.getNovaCount(); i++)
            items.put((String) parent.getNovaAt(i).getAttributeValueByName(key),
                    (String) parent.getNovaAt(i).getAttributeValueByName(value));
        return items;
    }

    /**
     * Matches on type, and also on name when name is non-null. If nothing matches it throws an
     * AssertionError that prints the parent tree, so a missing answer fails with context.
     */
    private static Nova child(Nova parent, String type, String name)
    {
        for (int i = 0; i < parent.getNovaCount(); i++)
            if (parent.getNovaAt(i).getType().equals(type)
                    && (name == null || name.equals(parent.getNovaAt(i).getAttributeValueByName("name"))))
                return parent.getNovaAt(i);
        throw new AssertionError("no " + type + " " + name + " in " + parent);
    }

    /** The applet sends target=toolController; any other target is refused. */
    @Test
    public void onlyTheToolControllerTargetIsServed()
    {
        // A served request has no result attribute at the top level, and root's uid reads "0".
        Nova served = process("root", with(new Nova("parameterRequest"), nova("variable", "name", "uid")));
        assertEquals(null, served.getAttributeValueByName("result"));
        assertEquals("0", served.getNovaAt(0).getNovaAt(0).getAttributeValueByName("value"));

        // Target toolManager is answered with incorrectTarget and no children at all.
        Nova refused = NCWToolController.getInstance().processTransaction(request("toolManager", "root",
                with(new Nova("parameterRequest"), nova("variable", "name", "uid"))));
        assertEquals("incorrectTarget", refused.getAttributeValueByName("result"));
        assertEquals(0, refused.getNovaCount());
    }

    @Test
    public void parameterRequests() throws Exception
    {
        String serial = event("toolctl-param", "nodeA", 65534);
        // Each kind of parameter item is sent in one request, plus an unknown prompt and an
        // unknown type. Answers come back in this same order, which is why the checks below read
        // them by index.
        Nova response = process("root", with(new Nova("parameterRequest"),
                nova("field", "name", "Node", "list", serial),
                nova("variable", "name", "uid"),
                nova("conversion", "name", "Severity"),
                new Nova("allConversions"),
                new Nova("allVariables"),
                nova("prompt", "name", "noSuchPrompt"),
                new Nova("noSuchType")));
        Nova params = response.getNovaAt(0);
        assertEquals("parameterResponse", params.getType());

        Nova field = params.getNovaAt(0);
        // A field answer has type "2" and one child per listed serial, each with serial and value
        // attributes.
        assertEquals("2", field.getAttributeValueByName("type"));
        assertEquals("nodeA", items(field, "serial", "value").get(serial));

        Nova variable = params.getNovaAt(1);
        assertEquals("ok", variable.getAttributeValueByName("result"));
        assertEquals("0", variable.getAttributeValueByName("value"));

        Nova conversion = params.getNovaAt(2);
        assertEquals("ok", conversion.getAttributeValueByName("result"));
        // The Severity conversion maps value 5 to the label Critical.
        assertEquals("Critical", items(conversion, "value", "label").get("5"));

        Nova allConversions = params.getNovaAt(3);
        assertEquals("ok", allConversions.getAttributeValueByName("result"));
        Nova acknowledged = child(allConversions, "conversion", "Acknowledged");
        assertEquals("ok", acknowledged.getAttributeValueByName("result"));
        assertEquals("Yes", items(acknowledged, "value", "label").get("1"));

        Nova allVariables = params.getNovaAt(4);
        assertEquals("ok", allVariables.getAttributeValueByName("result"));
        Map<String, String> variables = items(allVariables, "name", "value");
        assertEquals("0", variables.get("uid"));
        assertEquals("root", variables.get("username"));
        assertEquals("ok", child(allVariables, "variable", "uid").getAttributeValueByName("result"));

        // An unknown prompt and an unknown item type do not fail the whole response; each gets its
        // own result code.
        assertEquals("unknownPromptName", params.getNovaAt(5).getAttributeValueByName("result"));
        assertEquals("unknownParamType", params.getNovaAt(6).getAttributeValueByName("result"));
    }

    private static Nova sqlRow(String serial, String sqlHead, String serials, String sqlTail)
    {
        // The row's sql child is split into text, a serial list and text, so the statement reads
        // head, then the serials, then the tail. For example: "... in (" + "a,b" + ")".
        return with(nova("row", "serial", serial), with(new Nova("sql"),
                nova("text", "value", sqlHead), nova("serials", "list", serials), nova("text", "value", sqlTail)));
    }

    private static int acknowledged(String serial) throws Exception
    {
        // query returns rows as Object[]. This reads the first column of the first row as a
        // Number.
        return ((Number) ((Object[]) query("select Acknowledged from alerts.status where Serial = " + serial + ";")
                .get(0))[0]).intValue();
    }

    /** Selected rows the user may not change (owner, group, privilege) are left out. */
    @Test
    public void sqlToolOnSelectedSerialsWithRowSecurity() throws Exception
    {
        String others = event("toolctl-sql1", "n1", 65534);
        String own = event("toolctl-sql2", "n2", 4);
        String list = others + "," + own;
        String head = "update alerts.status set Acknowledged = 1 where Serial in (";

        // Both serials are in one statement. For webuser only own ends up acknowledged, yet the
        // row result is still ok.
        Nova response = process("webuser", with(new Nova("toolExecRequest"), sqlRow(others, head, list, ")")));
        Nova row = response.getNovaAt(0).getNovaAt(0);
        assertEquals("toolExecResponse", response.getNovaAt(0).getType());
        assertEquals("ok", row.getAttributeValueByName("result"));
        assertEquals(0, acknowledged(others));
        assertEquals(1, acknowledged(own));

        // root runs the same statement, and the other event is now acknowledged too.
        response = process("root", with(new Nova("toolExecRequest"), sqlRow(others, head, list, ")")));
        assertEquals("ok", response.getNovaAt(0).getNovaAt(0).getAttributeValueByName("result"));
        assertEquals(1, acknowledged(others));
    }

    /** A prompt value with a quote leaves a quote open: the server's syntax error is reported, nothing changes. */
    @Test
    public void sqlToolWithAnOpenQuoteFails() throws Exception
    {
        String serial = event("toolctl-quote", "n4", 65534);
        Nova response = process("root", with(new Nova("toolExecRequest"),
                sqlRow(serial, "update alerts.status set Acknowledged = 1, Summary = 'it's done' where Serial in (", serial, ")")));
        // The failure is reported on the row, and the event stays unacknowledged.
        assertEquals("toolExecFailed", response.getNovaAt(0).getNovaAt(0).getAttributeValueByName("result"));
        assertEquals(0, acknowledged(serial));
    }

    /** A journal entry on the row; without a data source the answer is invalidDatasource. */
    @Test
    public void journalTool() throws Exception
    {
        String serial = event("toolctl-jrnl", "n3", 65534);
        // The text child's value is expected to land in Text1 of alerts.journal for that serial.
        Nova row = with(nova("row", "serial", serial), with(new Nova("journal"), nova("text", "value", "checked by tool")));
        Nova response = process("root", with(new Nova("toolExecRequest"), row));
        assertEquals("ok", response.getNovaAt(0).getNovaAt(0).getAttributeValueByName("result"));
        assertEquals("checked by tool", ((Object[]) query("select Text1 from alerts.journal where Serial = " + serial
                + ";").get(0))[0]);

        Nova noDatasource = request("toolController", "root", with(new Nova("toolExecRequest"),
                with(nova("row", "serial", serial), with(new Nova("journal"), nova("text", "value", "x")))));
        // The datasource travels as a property of the request Nova. Removing it before processing
        // gives invalidDatasource on the row.
        noDatasource.removeProperty("datasource");
        response = NCWToolController.getInstance().processTransaction(noDatasource);
        assertEquals("invalidDatasource", response.getNovaAt(0).getNovaAt(0).getAttributeValueByName("result"));
    }
}
