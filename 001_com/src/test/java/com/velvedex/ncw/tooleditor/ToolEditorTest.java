/*
 * Drives the tool editor's Struts actions with StrutsRun.run on one admin session, then checks
 * each result from two sides. One side is the tool manager's describe transaction, which shows the
 * tool as the applet gets it. The other is the ToolDefinitionForm that the edit action leaves on
 * the request. The first test takes every kind of tool through save, describe, reopen, rename and
 * delete in that order. A failed validation forwards to "input", and its message keys are read
 * from the request's ActionMessages by property.
 */
package com.velvedex.ncw.tooleditor;

import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.request;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static com.velvedex.wave.fvbuilder.StrutsRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolEditorDataManager;
import com.velvedex.ncw.tools.NCWToolManager;
import com.velvedex.ncw.tools.ToolTestSupport;
import com.velvedex.ncw.tools.tool.ServerToolStoreManager;
import com.velvedex.wave.fvbuilder.StrutsRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool editor through its Struts actions (struts-config.xml): a tool of each kind is
 * created, served by the tool manager, edited, renamed and deleted; the validators' messages.
 */
public class ToolEditorTest
{
    /**
     * Created once in setUp and shared by every post in the class, so all saves, edits and deletes
     * run in one editor session.
     */
    private static HttpSession session;

    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
        session = StrutsRun.session("tooleditor");
    }

    /**
     * Posts as admin on the shared session. Params are name, value pairs in order, and a value may
     * be a String[] for a multi-select field.
     */
    private static HttpServletRequest post(Object... params)
    {
        return StrutsRun.request("admin", session, params);
    }

    /** The tool as the tool manager serves it to the applet. */
    private static Nova served(String name)
    {
        // Asks the tool manager, as user desktop, to describe one tool by name.
        Nova response = NCWToolManager.getInstance().processTransaction(
                request("toolManager", "desktop", with(new Nova("toolRequest"), nova("describe", "name", name))));
        Nova toolResponse = response.getNovaAt(0);
        // An unknown name gives a toolResponse with no children, which becomes null here. The
        // rename step relies on this to show the old name is gone.
        return toolResponse.getNovaCount() == 0 ? null : toolResponse.getNovaAt(0);
    }

    /**
     * Returns the first direct child of that type, or null. A caller that dereferences the result
     * then fails with a NullPointerException rather than an assertion.
     */
    private static Nova child(Nova parent, String type)
    {
        for (int i = 0; i < parent.getNovaCount(); i++)
            if (type.equals(parent.getNovaAt(i).getType()))
                return parent.getNovaAt(i);
        return null;
    }

    /**
     * Returns a's entries followed by b's. The callers nest it so the kind's fields come first,
     * then the common pairs, then the name pairs.
     */
    private static List<Object> concat(Object[] a, Object... b)
    {
        List<Object> all = new ArrayList<Object>(Arrays.asList(a));
        all.addAll(Arrays.asList(b));
        return all;
    }

    @Test
    public void createServeEditRenameDeleteEachKindOfTool() throws Exception
    {
        // Each row holds the editor's type name, then the component type the served tool carries
        // (also used as the tool-name suffix), then that kind's form field name, value pairs.
        Object[][] kinds = {
            { "SQL", "sql", "sqlCommands", "update alerts.status set Acknowledged = 1 where Serial in ($selected_rows.Serial)",
              "jrnlEntry", "Acknowledged by %username on @Node", "jrnlExecForEach", "true" },
            { "CGI/URL", "cgiurl", "cgiUrl", "$(SERVER)/cgi-bin/ping.cgi?host={@Node}",
              "cgiFieldsSelHilited", new String[] { "Summary" }, "cgiMethod", "POST", "cgiOpen", "cgiSpecWin", "cgiSpecWinName", "pings" },
            { "Command", "cmdline", "cmdLinPlaf", "true", "cmdLinCmd", "xterm -e ping {@Node}", "cmdExecForEach", "true" },
            { "Script", "script", "scriptCommands", "alert('{@Summary} {$appletparam.user}');", "scriptLanguage", "JavaScript" },
        };
        for (Object[] kind : kinds)
        {
            String type = (String) kind[0];
            String name = "ed_" + kind[1];
            // Keeps only the name, value pairs. For the SQL row that is the six entries from
            // "sqlCommands" on.
            Object[] fields = Arrays.copyOfRange(kind, 2, kind.length);
            // Every kind is saved with the same type field and the single access group operators.
            Object[] common = { "typeField", type, "accessGroupsSelHilited", new String[] { "operators" } };

            // create
            assertEquals(type, "success", run("/tooleditor/saveTool", post(concat(fields, concat(common, "nameField", name).toArray()).toArray())));
            assertTrue(ToolEditorDataManager.getInstance().getToolNames().contains(name));
            Nova tool = served(name);
            assertEquals(name, tool.getAttributeValueByName("name"));
            // The component is looked up by kind[1], so a saved SQL tool must carry an "sql"
            // child, a CGI/URL tool a "cgiurl" child, and so on.
            Nova comp = child(tool, (String) kind[1]);
            assertEquals(type, kind[1], comp.getType());
            Nova access = child(tool, "access");
            // The group value sits three levels under the access child's second child. The
            // assertion is tied to that nesting.
            assertEquals("operators", access.getNovaAt(1).getNovaAt(0).getNovaAt(0).getAttributeValueByName("value"));

            // edit: the page gets back what was saved
            HttpServletRequest edit = post("toolName", name);
            assertEquals("success", run("/tooleditor/editTool", edit));
            // The edit action leaves its form on the request. nameFieldOrig holds the loaded name,
            // and the rename below sends it back along with the new name.
            ToolDefinitionForm form = (ToolDefinitionForm) edit.getAttribute("toolDefinitionForm");
            assertEquals(name, form.getNameFieldOrig());
            assertEquals(type, form.getTypeField());
            assertTrue(form.getAccessGroupsSelected().contains("operators"));

            // rename (saved under the new name only)
            assertEquals("success", run("/tooleditor/saveTool", post(concat(fields, concat(common, "nameField", name + "2", "nameFieldOrig", name).toArray()).toArray())));
            // After the rename the old name is no longer served, so the tool was moved, not
            // copied.
            assertNull(served(name));
            assertEquals(kind[1], child(served(name + "2"), (String) kind[1]).getType());

            // delete
            assertEquals("success", run("/tooleditor/deleteTool", post("toolName", name + "2")));
            // Checked in the store itself, not through the tool manager.
            assertFalse(ServerToolStoreManager.getInstance().toolExists(name + "2"));
        }
    }

    @Test
    public void savedComponentsReadBackInTheEditor() throws Exception
    {
        // No access groups are sent here. sqlExecForEach must show up as foreach="true" on the
        // served sql component.
        assertEquals("success", run("/tooleditor/saveTool", post("nameField", "ed_full", "typeField", "SQL",
                "sqlCommands", "update alerts.status set Severity = $prompt.sev where Serial = @Serial",
                "jrnlEntry", "set to CONVERSION($prompt.sev)", "sqlExecForEach", "true")));
        Nova tool = served("ed_full");
        Nova sql = child(tool, "sql");
        assertEquals("true", sql.getAttributeValueByName("foreach"));
        // The url attribute is compared verbatim.
        assertEquals("$(SERVER)/_tb37b/ael/Tool/Controller", sql.getAttributeValueByName("url"));
        // The commands come back split into a structure. $prompt.sev is its second child and
        // @Serial its fourth, with child 2 between them.
        Nova structure = sql.getNovaAt(0);
        assertEquals("structure", structure.getType());
        assertEquals("prompt", structure.getNovaAt(1).getType());
        assertEquals("field", structure.getNovaAt(3).getType());
        Nova journal = child(tool, "journal");
        // The CONVERSION(...) in the journal entry is served as a child with insert="label", two
        // levels down.
        assertEquals("label", journal.getNovaAt(0).getNovaAt(1).getAttributeValueByName("insert"));

        HttpServletRequest edit = post("toolName", "ed_full");
        assertEquals("success", run("/tooleditor/editTool", edit));
        ToolDefinitionForm form = (ToolDefinitionForm) edit.getAttribute("toolDefinitionForm");
        assertEquals("update alerts.status set Severity = $prompt.sev where Serial = @Serial", form.getSqlCommands());
        assertEquals("set to CONVERSION($prompt.sev)", form.getJrnlEntry());
        assertTrue(form.isSqlExecForEach());
        // With no groups saved, the reopened form gives an empty group collection, not null.
        assertTrue(form.getAccessGroupsSelected().isEmpty());

        // CGI: the selected fields go into the query, the rest of the URL stays
        assertEquals("success", run("/tooleditor/saveTool", post("nameField", "ed_cgi", "typeField", "CGI/URL",
                "cgiUrl", "$(SERVER)/cgi-bin/x.cgi?a=1", "cgiFieldsSelHilited", new String[] { "Node" })));
        edit = post("toolName", "ed_cgi");
        assertEquals("success", run("/tooleditor/editTool", edit));
        form = (ToolDefinitionForm) edit.getAttribute("toolDefinitionForm");
        assertEquals("$(SERVER)/cgi-bin/x.cgi?a=1", form.getCgiUrl());
        // Copied into a list so the single selected field can be compared with equals.
        assertEquals(Arrays.asList("Node"), new ArrayList(form.getCgiFieldsSelected()));

        assertEquals("success", run("/tooleditor/deleteTool", post("toolName", "ed_full")));
        assertEquals("success", run("/tooleditor/deleteTool", post("toolName", "ed_cgi")));
    }

    /**
     * Collects the message keys that Struts stored under Globals.ERROR_KEY for one property, in
     * iteration order. It expects the attribute to be set.
     */
    private static List<String> errorKeys(HttpServletRequest request, String property)
    {
        List<String> keys = new ArrayList<String>();
        ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
        for (Iterator it = errors.get(property); it.hasNext();)
            keys.add(((ActionMessage) it.next()).getKey());
        return keys;
    }

    @Test
    public void validatorAndServerErrors() throws Exception
    {
        // An empty name sends the save back to "input", with the error filed under nameFieldLabel
        // rather than nameField.
        HttpServletRequest request = post("nameField", "", "typeField", "SQL", "sqlCommands", "select 1");
        assertEquals("input", run("/tooleditor/saveTool", request));
        assertEquals(Arrays.asList("error.toolname.empty"), errorKeys(request, "nameFieldLabel"));

        // A bare @ with no field name after it is rejected as an invalid SQL command.
        request = post("nameField", "ed_bad", "typeField", "SQL", "sqlCommands", "delete from alerts.status where Serial = @");
        assertEquals("input", run("/tooleditor/saveTool", request));
        assertEquals(Arrays.asList("error.sqlcmd.invalid"), errorKeys(request, "sqlCommandsLabel"));

        request = post("nameField", "ed_bad", "typeField", "SQL", "sqlCommands", "");
        assertEquals("input", run("/tooleditor/saveTool", request));
        assertEquals(Arrays.asList("error.sqlcmd.empty"), errorKeys(request, "sqlCommandsLabel"));
        // None of the three failed saves stored ed_bad.
        assertFalse(ServerToolStoreManager.getInstance().toolExists("ed_bad"));

        // Editing or deleting a name that is not in the store forwards to toolServerError, with
        // the message filed as global.
        request = post("toolName", "ed_none");
        assertEquals("toolServerError", run("/tooleditor/editTool", request));
        assertEquals(Arrays.asList("error.server.edit.notexist"), errorKeys(request, ActionMessages.GLOBAL_MESSAGE));
        assertEquals("toolServerError", run("/tooleditor/deleteTool", post("toolName", "ed_none")));
    }
}
