/*
 * Checks the UserBox singleton over the test profile. It covers the user names, the role allowUser
 * returns for each user, and the global filter and view modes. It also covers user preferences,
 * which are kept in one nova file per user under the config store and fall back to shipped
 * defaults. A last case checks how UserFormat1 reads a line of the old password file.
 */
package com.velvedex.wave.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's users: taken from the security service, typed by role, with preferences kept
 * in the config store (file-store gateway).
 */
public class UserBoxTest
{
    @BeforeClass
    public static void profile() throws Exception
    {
        TestProfile.init();
    }

    @Test
    public void usersRolesAndModes()
    {
        UserBox box = UserBox.getInstance();
        // The names come back in this order.
        assertArrayEquals(new String[] { "admin", "desktop", "readonly", "webuser" }, box.getUserNames());
        // The role comes from the user alone: the second argument here does not change it.
        assertEquals(UserBox.USER_ADMIN, box.allowUser("admin", "anything"));
        assertEquals(UserBox.USER_USER, box.allowUser("desktop", "anything"));
        // The profile sets both global modes to 1.
        assertEquals(Integer.valueOf(1), box.getUserGlobalFilterMode());
        assertEquals(Integer.valueOf(1), box.getUserGlobalViewMode());
    }

    @Test
    public void preferencesAreStoredAndReadBack() throws Exception
    {
        UserBox box = UserBox.getInstance();
        box.getUserNames();
        // a user starts with the shipped defaults
        assertEquals("60", box.getUserProperty("readonly", "ael_user_properties_refresh_time"));
        assertTrue(!box.canModifyJournal("readonly"));

        // The journal edit right is read from this property, so setting it to "true" turns
        // canModifyJournal on. Each set writes the user's desktop.nova file.
        box.setUserProperty("desktop", "ael_user_properties_allow_journal_edit", "true");
        box.setUserProperty("desktop", "homepage", "maps/world.html");
        assertEquals("maps/world.html", box.getUserProperty("desktop", "homepage"));
        assertTrue(box.canModifyJournal("desktop"));
        assertTrue(new File(System.getProperty("profile.root"), "etc/webtop/configstore/ncwUserPreferences/desktop.nova").isFile());

        // An unknown user gives null rather than an error.
        assertNull(box.getUserProperty("nobody", "homepage"));
    }

    /** A user of the old-format password file whose password holds a double quote */
    @Test
    public void oldFormatUserWithQuote()
    {
        // Each line is name=password. The double quote is kept as part of the password rather than
        // treated as a delimiter.
        Hashtable users = new UserFormat1().parseDataFile(new LineNumberReader(new StringReader("bob=pa\"ss\n")));
        assertEquals("pa\"ss", ((UserNode) users.get("bob")).getPasswd());
    }
}
