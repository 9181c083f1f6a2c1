/*
 * Before each test, writes a users file and an acls directory of group files into a temporary
 * folder and points the managers at them through two system properties. After each test the
 * properties are cleared so later tests do not inherit these files. In each group file the first
 * line names the group and the later lines list its members; for example, zulu holds ann and zed.
 */
package com.velvedex.ncw.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Users, roles and groups as the console reads them from the security service.
 */
public class NCWUserAndGroupManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void securityFiles() throws Exception
    {
        File users = folder.newFile("users.properties");
        // Each line reads user: password, then roles separated by commas. guest has no roles:
        // userExists still finds guest, but guest is left out of the webtop user lists.
        Files.write(users.toPath(), Arrays.asList("boss: pw,ncw_admin,ncw_user,netcool_rw", "ann: pw,ncw_user,netcool_ro",
            "zed: pw,ncw_user", "guest: pw"));
        File groups = folder.newFolder("acls");
        Files.write(new File(groups, "zulu").toPath(), Arrays.asList("zulu", "ann", "zed"));
        // alpha lists ghost, who is not in the users file. Mike.bak repeats the Mike group with an
        // extra member, yet the expected group list still holds Mike only once.
        Files.write(new File(groups, "alpha").toPath(), Arrays.asList("alpha", "zed", "ghost"));
        Files.write(new File(groups, "Mike").toPath(), Arrays.asList("Mike"));
        Files.write(new File(groups, "Mike.bak").toPath(), Arrays.asList("Mike", "ann"));
        System.setProperty("ncw.security.users.file", users.getPath());
        System.setProperty("acl.dir", groups.getPath() + File.separator);
    }

    @After
    public void restore()
    {
        System.clearProperty("ncw.security.users.file");
        System.clearProperty("acl.dir");
    }

    @Test
    public void usersAndRoles() throws Exception
    {
        assertEquals(new HashSet<String>(Arrays.asList("boss", "ann", "zed", "guest")), new HashSet<String>(NCWUserManager.getUsers()));
        assertEquals(new HashSet<String>(Arrays.asList("boss", "ann", "zed")), new HashSet<String>(NCWUserManager.getAllWebtopUsers()));
        // Only boss holds ncw_admin, so the admin list is exactly one user. ann holds ncw_user and
        // netcool_ro but no other netcool role.
        assertEquals(Arrays.asList("boss"), NCWUserManager.getWebtopAdminUsers().stream().toList());
        assertTrue(NCWUserManager.hasRole("ann", NCWUserManager.NCW_RO));
        assertFalse(NCWUserManager.hasRole("ann", NCWUserManager.NCW_DT));
        assertTrue(NCWUserManager.userExists("guest"));
        assertFalse(NCWUserManager.userExists("nobody"));
    }

    /**
     * The expected order alpha, Mike, zulu ignores case. A plain String sort would put Mike first,
     * because uppercase letters sort before lowercase.
     */
    @Test
    public void groups() throws Exception
    {
        // sorted, whatever order the security service gives
        assertArrayEquals(new String[] { "alpha", "Mike", "zulu" }, NCWGroupManager.getGroups());
        // zed appears in both alpha and zulu, and the groups come back in the same sorted order.
        assertArrayEquals(new String[] { "alpha", "zulu" }, NCWGroupManager.getUserGroups("zed"));
        assertEquals(new HashSet<String>(Arrays.asList("ann", "zed")), new HashSet<String>(NCWGroupManager.getGroupUsers("zulu")));
        assertTrue(NCWGroupManager.inGroup("ann", "zulu"));
        assertFalse(NCWGroupManager.inGroup("ann", "alpha"));
        assertTrue(NCWGroupManager.groupExists("Mike"));
        assertFalse(NCWGroupManager.groupExists("none"));
    }
}
