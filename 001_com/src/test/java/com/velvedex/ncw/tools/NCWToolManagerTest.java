/*
 * Calls the tool manager as root with menuRequest and toolRequest transactions and walks the
 * answer trees. The menu test first adds two menus to ServerMenuStoreManager, so its expected
 * count covers the shipped alerts menu plus the added tools menu.
 */
package com.velvedex.ncw.tools;

import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.request;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.menu.ServerMenuStoreManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool manager as NCWToolManagerServlet calls it: the user's menus and the tool definitions
 * the applet loads, from the shipped config store.
 */
public class NCWToolManagerTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    private static Nova process(Nova action)
    {
        return NCWToolManager.getInstance().processTransaction(request("toolManager", "root", action));
    }

    @Test
    public void usersMenusWithSubMenusInPlace() throws Exception
    {
        // sub is stored before tools, which refers to it by name only. In the answer, sub's full
        // definition is nested inside tools. Its label decodes from "Ack+%26+Clear+%2850%25%29" to
        // "Ack & Clear (50%)".
        ServerMenuStoreManager.getInstance().addMenu(with(nova("menu", "name", "sub", "label", "Ack+%26+Clear+%2850%25%29"),
                nova("tool", "name", "Acknowledge", "label", "Acknowledge")));
        // "50% off" holds a % that is not a valid escape, so decoding fails and this label goes
        // out as stored, plus signs included.
        ServerMenuStoreManager.getInstance().addMenu(with(nova("menu", "name", "tools", "label", "Half+half 50% off"),
                nova("menu", "name", "sub")));

        Nova response = process(with(new Nova("menuRequest"), new Nova("describeUsersMenus")));
        Nova menuResponse = response.getNovaAt(0);
        assertEquals("menuResponse", menuResponse.getType());
        assertEquals("ok", menuResponse.getAttributeValueByName("result"));
        Nova menus = menuResponse.getNovaAt(0);
        assertEquals("describeUsersMenus", menus.getType());
        // Only two top-level menus: sub appears nested inside tools, not beside it.
        assertEquals(2, menus.getNovaCount());

        Nova alerts = menus.getNovaAt(0);
        assertEquals("alerts", alerts.getAttributeValueByName("name"));
        assertEquals("Acknowledge", alerts.getNovaAt(0).getAttributeValueByName("name"));
        // a label stored URL-encoded goes decoded; one that does not decode goes as it is stored
        assertEquals("Half+half 50% off", menus.getNovaAt(1).getAttributeValueByName("label"));
        Nova sub = menus.getNovaAt(1).getNovaAt(0);
        assertEquals("Ack & Clear (50%)", sub.getAttributeValueByName("label"));
        assertEquals("tool", sub.getNovaAt(0).getType());
    }

    @Test
    public void describeTools()
    {
        Nova response = process(with(new Nova("toolRequest"),
                nova("describe", "name", "Acknowledge"), nova("describe", "name", "noSuchTool")));
        Nova toolResponse = response.getNovaAt(0);
        assertEquals("toolResponse", toolResponse.getType());
        assertEquals("ok", toolResponse.getAttributeValueByName("result"));
        assertEquals(1, toolResponse.getNovaCount());
        Nova tool = toolResponse.getNovaAt(0);
        assertEquals("Acknowledge", tool.getAttributeValueByName("name"));
        assertEquals("sql", tool.getNovaAt(0).getType());
        // The shipped Acknowledge tool has foreach set to false.
        assertEquals("false", tool.getNovaAt(0).getAttributeValueByName("foreach"));
    }
}
