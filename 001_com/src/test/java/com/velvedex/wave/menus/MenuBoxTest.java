/*
 * Sends the menus editor's add, modify and delete requests to the MenuBox singleton. Each request
 * returns a MenuChangeResponse that holds either success or the exception, rather than throwing.
 * After each step the test reads back existence, sub-items and stored descriptions.
 */
package com.velvedex.wave.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.acl.TestProfile;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus editor's change requests through MenuBox as start-up creates it; the menus live in
 * the config store.
 */
public class MenuBoxTest
{
    @BeforeClass
    public static void profile() throws Exception
    {
        TestProfile.init();
    }

    @Test
    public void addModifyDelete() throws Exception
    {
        MenuBox box = MenuBox.getInstance();
        MenuDescription night = new MenuDescription("night");
        night.setEncodeLabel("Night shift");
        night.setMnemonic("N");
        // The content is WAVE text: one tool item and one separator.
        night.setContent("tool(name=\"Acknowledge\",label=\"Ack\")\nseparator\n");
        assertTrue(box.handleChangeRequest(new AddNewMenuRequest(night)).getSuccessful());
        assertTrue(box.menuExist("night"));
        // getSubItems gives one list per item: the name and kind, or just the kind for a
        // separator.
        assertEquals("[[Acknowledge, tool], [separator]]", box.getSubItems("night").toString());

        MenuChangeResponse again = box.handleChangeRequest(new AddNewMenuRequest(night));
        assertFalse(again.getSuccessful());
        assertTrue(again.getException() instanceof MenuExistsException);
        // A name with a space is refused with InvalidMenuNameException.
        MenuChangeResponse badName = box.handleChangeRequest(new AddNewMenuRequest(new MenuDescription("night shift")));
        assertTrue(badName.getException() instanceof InvalidMenuNameException);
        // Modifying with an empty name is reported as MenuCorruptException.
        assertTrue(box.handleChangeRequest(new ModifyExistingMenuRequest(new MenuDescription(""))).getException() instanceof MenuCorruptException);

        // The content now holds only a submenu that refers to "tools".
        night.setContent("menu(name=\"tools\")\n");
        assertTrue(box.handleChangeRequest(new ModifyExistingMenuRequest(night)).getSuccessful());
        MenuDescription stored = box.getMenuDescription("night");
        assertEquals("Night shift", stored.getLabel());
        assertEquals("N", stored.getMnemonic());
        List items = stored.getMenuItems();
        // The stored submenu item's label is "Tools", not the name given in the content.
        assertEquals("Tools", ((MenuItemSubMenu) items.get(0)).getLabel());
        // a menu holding "tools" is not offered as an item of "tools"
        List others = Arrays.asList(box.getMenus("tools"));
        assertTrue(others.contains("alerts") && !others.contains("night"));

        // A delete needs only the menu's name.
        assertTrue(box.handleChangeRequest(new DeleteMenuRequest(new MenuDescription("night"))).getSuccessful());
        assertFalse(box.menuExist("night"));
    }
}
