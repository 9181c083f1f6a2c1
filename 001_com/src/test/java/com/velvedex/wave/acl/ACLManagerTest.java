/*
 * Checks ACLManager's groups against the test profile: the group list, membership and access
 * checks, and the group file that each create, add, remove, modify and delete writes. A group file
 * holds the group name on its first line and then one member per line, in the order the members
 * were added. The tests read that file back directly after each change. All tests share the
 * singleton manager and the profile's files, so any group a test creates is deleted again before
 * the test ends.
 */
package com.velvedex.wave.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups as the ACL admin page and the access checks use them: the list and membership come
 * from the security service, which reads the group files that create, add, remove and delete keep.
 */
public class ACLManagerTest
{
    /**
     * Folder of the group files. It is resolved once, after the profile is set up.
     */
    private static File _aclDir;

    @BeforeClass
    public static void profile() throws Exception
    {
        TestProfile.init();
        // Replacing "%%" in the acl.dir property with profile.root gives the real folder.
        _aclDir = new File(System.getProperty("acl.dir").replace("%%", System.getProperty("profile.root")));
    }

    private static List<String> lines(String group) throws Exception
    {
        // The first entry is the group name and each further entry is one member.
        return Files.readAllLines(new File(_aclDir, group).toPath());
    }

    @Test
    public void groupsAndAccess()
    {
        ACLManager manager = ACLManager.getInstance();
        // The profile ships one group, operators, whose members come back in this order.
        assertArrayEquals(new String[] { "operators" }, manager.getAcls());
        assertArrayEquals(new String[] { "desktop", "readonly" }, manager.getUsers("operators"));
        // "*" admits any user, a null group admits nobody, and operators admits only its own
        // members.
        assertTrue(manager.isValid("*", "webuser"));
        assertTrue(manager.isValid("operators", "readonly"));
        assertFalse(manager.isValid("operators", "webuser"));
        assertFalse(manager.isValid(null, "readonly"));
    }

    @Test
    public void groupFileLifeCycle() throws Exception
    {
        ACLManager manager = ACLManager.getInstance();
        manager.createACL("night");
        assertTrue(manager.aclExists("night"));
        assertEquals(Arrays.asList("night"), lines("night"));
        try
        {
            // Creating a group that already exists throws AclException and leaves the existing
            // file as it is.
            manager.createACL("night");
            fail("duplicate group");
        }
        catch (AclException expected)
        {
        }

        manager.addUserToACL("night", "desktop");
        manager.addUserToACL("night", "readonly");
        assertEquals(Arrays.asList("night", "desktop", "readonly"), lines("night"));
        try
        {
            // Adding a member a second time throws UserException.
            manager.addUserToACL("night", "desktop");
            fail("user already in group");
        }
        catch (UserException expected)
        {
        }
        manager.removeUserFromACL("night", "desktop");
        assertEquals(Arrays.asList("night", "readonly"), lines("night"));
        try
        {
            // A list that names an unknown user is refused as a whole.
            manager.modifyACL("night", "desktop,nosuchuser");
            fail("unknown user");
        }
        catch (UserException expected)
        {
        }
        // The re-added member goes after readonly. That order also shows the refused modify wrote
        // nothing, because desktop could not be added if it were already a member.
        manager.addUserToACL("night", "desktop");
        assertEquals(Arrays.asList("night", "readonly", "desktop"), lines("night"));

        // Deleting removes the group file but keeps its contents under the name night.bak.
        manager.deleteACL("night");
        assertFalse(manager.aclExists("night"));
        assertFalse(new File(_aclDir, "night").exists());
        assertTrue(new File(_aclDir, "night.bak").exists());
    }

    /**
     * A group of the security service with no local file (these once threw
     * NullPointerException).
     */
    @Test
    public void groupWithoutLocalFile() throws Exception
    {
        ACLManager manager = ACLManager.getInstance();
        // Deleting first means no local file is left from an earlier run.
        manager.deleteACL("evening");
        // Adding to such a group creates its file, holding the name and the one member.
        manager.addUserToACL("evening", "desktop");
        assertEquals(Arrays.asList("evening", "desktop"), lines("evening"));
        manager.deleteACL("evening");
        // Modify also creates the file, with the members in the order of the list.
        manager.modifyACL("dawn", "desktop,readonly");
        assertEquals(Arrays.asList("dawn", "desktop", "readonly"), lines("dawn"));
        manager.deleteACL("dawn");
        try
        {
            // Without a file, removing a user who is not a member still throws UserException.
            manager.removeUserFromACL("dusk", "desktop");
            fail("user not in group");
        }
        catch (UserException expected)
        {
        }
    }
}
