/*
 * Exercises the server menu store singleton: checks root's menu names, then adds menuA and a menuB
 * that nests menuA. It then renames and removes a tool across all menus, and finally removes
 * menuA. items flattens a menu's direct children to type:name/label text, so each step is checked
 * by one string comparison. All steps share the singleton's state and depend on the steps before
 * them.
 */
package com.velvedex.ncw.tools.menu;

import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.ToolTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server menu store: the shipped menus, adding and removing menus, renaming and removing a
 * tool in every menu.
 */
public class ServerMenuStoreManagerTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    /**
     * Children are joined by spaces, and a missing attribute prints as null. A menu with no
     * children yields the empty string.
     */
    private static String items(String menuName)
    {
        Nova menu = ServerMenuStoreManager.getInstance().getMenu(menuName).toNova();
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < menu.getNovaCount(); i++)
            items.append(menu.getNovaAt(i).getType()).append(':').append(menu.getNovaAt(i).getAttributeValueByName("name"))
                    .append('/').append(menu.getNovaAt(i).getAttributeValueByName("label")).append(' ');
        return items.toString().trim();
    }

    @Test
    public void addRemoveAndRenameToolsInMenus() throws Exception
    {
        ServerMenuStoreManager menus = ServerMenuStoreManager.getInstance();
        assertEquals("[alerts, tools]", menus.getUserMenuNames("root").toString());

        menus.addMenu(with(nova("menu", "name", "menuA", "label", "A"),
                nova("tool", "name", "oldTool", "label", "oldTool"), nova("tool", "name", "other", "label", "Other")));
        menus.addMenu(with(nova("menu", "name", "menuB", "label", "B"),
                nova("tool", "name", "oldTool", "label", "Kept label"), nova("menu", "name", "menuA")));
        assertTrue(menus.getMenuNames().contains("menuA"));

        // The new name comes first and the old name second. A label that equalled the old name
        // follows the rename, as in menuA; menuB keeps its own label.
        menus.renameToolInMenus("newTool", "oldTool");
        assertEquals("tool:newTool/newTool tool:other/Other", items("menuA"));
        assertEquals("tool:newTool/Kept label menu:menuA/null", items("menuB"));

        menus.removeChildFromNova("newTool", "tool");
        assertEquals("tool:other/Other", items("menuA"));

        // Removing menuA also drops the nested menuA item in menuB, which then lists nothing
        // because newTool was removed before.
        menus.removeMenu("menuA");
        assertNull(menus.getMenu("menuA"));
        assertEquals("", items("menuB"));
    }
}
