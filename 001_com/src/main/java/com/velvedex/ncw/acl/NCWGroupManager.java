/*
 * Static front end for group queries against one security facade, fetched when the class loads and
 * shared by every method. inGroup and getGroupUsers pass facade exceptions to the caller.
 * getGroups, getUserGroups and groupExists catch DCIGroupException, print its trace and return a
 * fallback value instead.
 */
package com.velvedex.ncw.acl;

import com.ibm.tivoli.nam.security.DCISecurityFactory;
import com.ibm.tivoli.nam.security.IDCISecurityFacade;
import com.ibm.tivoli.nam.security.exceptions.DCIGroupException;
import com.ibm.tivoli.nam.security.exceptions.DCIUserException;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;

public class NCWGroupManager {

    private static IDCISecurityFacade dciSecurityFacade = DCISecurityFactory.getSecurityFacade();

    /**
     * Private constructor, so only the static methods are used.
     */
    private NCWGroupManager() {
    }

    public static boolean inGroup(final String userName, final String groupName) throws DCIGroupException {
        return NCWGroupManager.dciSecurityFacade.inGroup(userName, groupName);
    }

    public static String[] getGroups() {
        // If the lookup fails, this empty array is what gets passed to the sort and returned, so
        // callers see no groups rather than an exception.
        String[] groups = new String[0];

        try {
            groups = NCWGroupManager.dciSecurityFacade.getGroups();
        } catch (DCIGroupException e) {
            e.printStackTrace();
        }
        
        return Utility.sortStringArray(groups);
    }

    public static Collection<String> getGroupUsers(String groupName) throws DCIUserException {
        // The single group name is wrapped in a one-element array because the facade call takes an
        // array of groups.
        return dciSecurityFacade.getUsersAsCollection(new String[]{groupName});
    }

    public static String[] getUserGroups(String username) {
        String[] groups = new String[1];

        try {
            groups = NCWGroupManager.dciSecurityFacade.getUserGroups(username);
        } catch (DCIGroupException e) {
            e.printStackTrace();
        }

        return Utility.sortStringArray(groups);
    }

    public static boolean groupExists(final String group) {
        boolean exists = false;
        // A failed check reports false, so callers cannot tell a missing group from a lookup
        // error.
        try {
            exists = NCWGroupManager.dciSecurityFacade.groupExists(group);
        } catch (DCIGroupException e) {
            e.printStackTrace();
        }

        return exists;
    }
}
