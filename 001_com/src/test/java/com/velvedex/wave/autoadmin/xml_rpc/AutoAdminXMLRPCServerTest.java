/*
 * Exercises the WAAPI acl, user, view and menu handlers by building XML-RPC methodCall bodies and
 * passing them to AutoAdminXMLRPCServer.execute. Each test then checks the reply text and, for
 * views and menus, the state left in ViewBox and MenuBox. The profile and singletons are set up
 * once for the whole class. The view and menu tests end by deleting the view or menu they created.
 */
package com.velvedex.wave.autoadmin.xml_rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.menus.MenuBox;
import com.velvedex.wave.view.ViewBox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WAAPI handlers acl, user, view and menu, registered by the singletons start-up creates and
 * called with XML-RPC request bodies as the XMLRPCHandler servlet passes them on.
 */
public class AutoAdminXMLRPCServerTest
{
    /**
     * Runs once before any test. TestProfile.init comes first so the profile exists before the
     * singletons are created, and creating each singleton is what makes its handler reachable
     * through call.
     */
    @BeforeClass
    public static void profile() throws Exception
    {
        TestProfile.init();
        ACLManager.getInstance();
        UserBox.getInstance();
        ViewBox.getInstance();
        MenuBox.getInstance();
    }

    /** Calls method with one array parameter holding the given strings. */
    private static String call(String method, String... items) throws Exception
    {
        // Items are appended as they are, without XML escaping, so each must already be valid
        // element text; the definitions used here hold quotes but no < or &. Every call sends
        // exactly one parameter, an array, which is empty for the getList calls.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method)
            .append("</methodName><params><param><value><array><data>");
        for (String item : items)
            body.append("<value>").append(item).append("</value>");
        body.append("</data></array></value></param></params></methodCall>");
        // The reply bytes are decoded as UTF-8, the same charset the request body was encoded in.
        byte[] reply = AutoAdminXMLRPCServer.getInstance().execute(new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)));
        return new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    public void aclAndUser() throws Exception
    {
        // acl.getList answers with an error message inside a normal reply rather than failing the
        // call, so the check is on the text.
        assertTrue(call("acl.getList").contains("Error: getList is no longer supported"));
        String users = call("user.getList");
        // Passing the reply as the assertion message shows the whole user list when an expected
        // user is missing.
        assertTrue(users, users.contains("desktop") && users.contains("readonly"));
    }

    /**
     * A view modified without columns or sorting keeps its own (its sorting was once
     * added twice, giving " order by Node asc,null").
     */
    @Test
    public void view() throws Exception
    {
        ViewBox box = ViewBox.getInstance();
        box.createView("dawn", "view(viewName=\"dawn\",acl=\"*\"){columns{visualEntry(fieldName=\"Node\",fieldTitle=\"Node\","
            + "dataJustify=\"left\",titleJustify=\"left\",columnWidth=10,sequenceNumber=0)}"
            + "sorting{sortColumn(fieldName=\"Node\",sequenceNumber=0,order=\"asc\")}}");
        // Only viewName and acl are given, so the getOrdering check below shows the existing
        // sorting is kept as it was.
        String reply = call("view.modifyView", "view(viewName=\"dawn\",acl=\"operators\")");
        assertFalse(reply, reply.contains("Error"));
        assertEquals("operators", box.getACL("dawn"));
        assertEquals(" order by Node asc", box.getOrdering("dawn"));
        // An ACL naming a group that does not exist is refused, with the reason in the reply.
        assertTrue(call("view.modifyView", "view(viewName=\"dawn\",acl=\"nogroup\")").contains("Group nogroup does not exist"));
        assertTrue(call("view.getList").contains("dawn"));
        // a replacement whose column lacks its field name leaves the view as it was
        reply = call("view.createOrReplaceView", "view(viewName=\"dawn\",acl=\"*\"){columns{visualEntry(fieldTitle=\"Node\","
            + "columnWidth=10,sequenceNumber=0)}}");
        assertTrue(reply, reply.contains("Error"));
        assertEquals("operators", box.getACL("dawn"));

        assertFalse(call("view.deleteView", "view(viewName=\"dawn\")").contains("Error"));
        // The second delete of the same view fails because the first one removed it, so no view
        // named dawn is left behind.
        assertTrue(call("view.deleteView", "view(viewName=\"dawn\")").contains("Error"));
    }

    @Test
    public void menu() throws Exception
    {
        String reply = call("menu.createMenu", "menu(name=\"dusk\",label=\"Dusk\",mnemonic=\"D\"){tool(name=\"Acknowledge\") separator}");
        // A successful menu call replies with an empty string value, so stripValue must give
        // exactly "".
        assertEquals("", stripValue(reply));
        assertTrue(call("menu.getList").contains("Menu dusk contains:\n      tool: Acknowledge\n      separator"));
        // Creating a menu under a name already in use is refused.
        assertTrue(call("menu.createMenu", "menu(name=\"dusk\",label=\"Dusk\",mnemonic=\"D\")").contains("dusk already exists"));
        assertTrue(call("menu.modifyMenu", "menu(name=\"dusk\",label=\"Dusk\",mnemonic=\"D\"){tool(name=\"NoSuchTool\")}")
            .contains("add not existing tool NoSuchTool"));
        assertEquals("", stripValue(call("menu.modifyMenu", "menu(name=\"dusk\",label=\"Dusk\",mnemonic=\"D\"){menu(name=\"tools\")}")));
        // After the modify, getSubItems for dusk prints as [[tools, menu]], showing the tools
        // sub-menu that was just added.
        assertEquals("[[tools, menu]]", MenuBox.getInstance().getSubItems("dusk").toString());

        // Two menus are named in one request; the reply reports that tools is reserved, and the
        // next line checks that alerts still exists after the call.
        assertTrue(call("menu.deleteMenu", "menu(name=\"alerts\")", "menu(name=\"tools\")").contains("tools is reserved and cannot be deleted"));
        assertTrue(MenuBox.getInstance().menuExist("alerts"));
        assertEquals("", stripValue(call("menu.deleteMenu", "menu(name=\"dusk\")")));
        assertFalse(MenuBox.getInstance().menuExist("dusk"));
    }

    /** The string result of a reply, e.g. "" for "...<value></value>..." */
    private static String stripValue(String reply)
    {
        String text = reply.replace("<string>", "").replace("</string>", "");
        int start = text.indexOf("<param><value>");
        // "<param><value>" is 14 characters, so the substring starts right after it and runs to
        // the next </value>. For a reply holding <param><value><string></string></value>, the
        // string tags are dropped first and the result is "". With no <param><value>, as in a
        // fault reply, the unchanged reply comes back, so it never equals "".
        return start < 0 ? reply : text.substring(start + 14, text.indexOf("</value>", start));
    }
}
