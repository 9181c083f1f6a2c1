/*
 * Loads user groups from master.groups and their memberships from master.members, keeping the
 * groups in a map keyed by GID. resync runs in a fixed order. It empties the map, reads every
 * group row into a fresh NCWGroup, and only then reads the member rows. The order matters because
 * processGroupMember finds each member's group by GID in that map, and finds the user through the
 * NCWOSUsers set by setUsers. A failure in the group phase makes resync throw, while a failure in
 * the member phase is only logged, leaving groups with partial membership.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWUnknownQueryTypeException;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NCWGroups extends NCWConfigElementContainer implements NCWResyncable {
    protected static final String _groupsSQLQuery = "select Name,GID from master.groups;";

    protected static final String _membersSQLQuery = "select GID,UID from master.members;";

    /**
     * Maps GID, as an Integer, to its NCWGroup; a later row with the same GID replaces the earlier
     * group.
     */
    public Map _groups = new HashMap();

    /**
     * Member rows resolve their UID against this set, so a set passed to setUsers after a resync
     * only affects later resyncs.
     */
    protected NCWOSUsers _users = new NCWOSUsers();

    public Map getGroups() {
        return _groups;
    }

    protected void addGroup(NCWGroup group) {
        _groups.put(new Integer(group.getGID()), group);
    }

    protected void removeGroup(NCWGroup group) {
        _groups.remove(new Integer(group.getGID()));
    }

    public void setUsers(NCWOSUsers users) {
        if (users == null)
            throw new NullPointerException();

        _users = users;
    }

    protected NCWUserIdentifier getUser(int uid) throws NCWDataSourceException {
        return _users.getUser(uid);
    }

    /**
     * Throws rather than returning null, which lets processGroupMember skip member rows whose GID
     * has no group.
     */
    public NCWGroup getGroup(int groupid) throws NCWDataSourceConfigException {
        Integer iKey = new Integer(groupid);
        if (_groups.containsKey(iKey) == false)
            throw new NCWDataSourceConfigException("NCWGroups.getGroup() no group matching " + groupid);

        return (NCWGroup) _groups.get(iKey);
    }

    public synchronized void resync() throws NCWDataSourceException {
        Utility.monitor(1, "NCWGroups.resync() resynchronizing groups.");

        // Fresh NCWGroup objects are built on each resync, so members from an earlier resync do
        // not carry over. The map is also cleared before the availability check.
        _groups.clear();

        NCWDataSource dsource = getDataSource();

        if (dsource == null || dsource.isInAvailable() == false) {
            Utility.monitor(1, "NCWGroups resync aborted! No datasource assigned or available.");
            throw new NCWDataSourceException("No available datasource.");
        }

        List erc = null;
        Object[] rowdata = null;

        NCWSimpleSQLQueryRequest query = new NCWSimpleSQLQueryRequest();
        NCWSimpleSQLQueryResult results = null;

        // If the group query fails, resync throws before the members are read and the group map
        // stays empty.
        try {
            query.setSQL(getGroupsSQLQuery());
            results = (NCWSimpleSQLQueryResult) getDataSource().doQuery(query);

            Utility.monitor(1, "NCWGroups.resync() processing group results...");

            for (Iterator i = (erc = results.getResultsList()).iterator(); i.hasNext(); ) {
                rowdata = (Object[]) i.next();
                NCWGroup convert = createGroup(rowdata);
                addGroup(convert);
            }

            Utility.monitor(1, "NCWGroups.resync() group results processed!");
        } catch (NCWUnknownQueryTypeException e) {
            Utility.printStackTrace(e);
            throw new NCWDataSourceException("NCWGroups.resync() group query failed.");
        } catch (Exception e) {
            Utility.printStackTrace(e);
            throw new NCWDataSourceException("NCWGroups.resync() group query failed.");
        }

        // Reuses the same request object with the members query. Any exception here is only
        // logged, so resync still returns normally.
        try {
            query.setSQL(getMembersSQLQuery());
            results = (NCWSimpleSQLQueryResult) getDataSource().doQuery(query);
            Utility.monitor(1, "NCWGroups.resync() processing group member results..");

            for (Iterator i = (erc = results.getResultsList()).iterator(); i.hasNext(); ) {
                rowdata = (Object[]) i.next();
                processGroupMember(rowdata);
            }

            Utility.monitor(1, "NCWGroups.resync() group member results processed!");
        } catch (NCWUnknownQueryTypeException e) {
            Utility.printStackTrace(e);
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

    }

    /**
     * The name is set before the GID, so a bad GID cell leaves the group under whatever GID a new
     * NCWGroup starts with.
     */
    protected NCWGroup createGroup(Object[] row) {
        NCWGroup group = new NCWGroup();

        try {
            group.setName((String) row[0]);
            group.setGID(((Integer) row[1]).intValue());
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }
        return group;
    }

    /**
     * Column 0 is the GID and column 1 the UID. For a row (10, 500) with no group 10, getGroup
     * throws, and the row is logged and skipped without touching any group.
     */
    protected void processGroupMember(Object[] row) {
        NCWUserIdentifier user = null;
        NCWGroup group = null;

        try {
            group = getGroup(((Integer) row[0]).intValue());
            user = getUser(((Integer) row[1]).intValue());

            group.addMember(user);
        } catch (NCWDataSourceConfigException e) {
            Utility.printStackTrace(e);
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

        return;
    }

    protected String getGroupsSQLQuery() {
        return "select Name,GID from master.groups;";
    }

    protected String getMembersSQLQuery() {
        return "select GID,UID from master.members;";
    }

}
