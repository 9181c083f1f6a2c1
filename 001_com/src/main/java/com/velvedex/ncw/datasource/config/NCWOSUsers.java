/*
 * Caches the Object Server users read by one SQL query, keyed both by name and by UID. resync
 * checks the data source, runs the query, turns each row into an NCWOSUser through createUser and
 * swaps in two freshly built maps. The getUser methods and userExists read whichever maps are
 * current. Lookups are not synchronized, but the maps are replaced whole rather than edited, so a
 * reader sees either the old set or the new one.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Object Server users (master.names), looked up by name or by UID.
 */
public class NCWOSUsers extends NCWConfigElementContainer implements NCWResyncable
{
    /**
     * The column order here must match the indexes createUser reads (UID is row[0], ExternalAuth
     * row[7]), so reordering the select breaks every user.
     */
    protected static final String _sqlQuery =
            "select UID,Name,Privilege,Passwd,AllowISQL,AllowISQLWrite,Restriction,ExternalAuth from master.names;";

    protected Map _usersByName = new HashMap();
    protected Map _usersById = new HashMap();

    /**
     * The name lookup is an exact, case-sensitive String key match, and an unknown name throws
     * instead of returning null.
     */
    public NCWOSUser getUser(String userName) throws NCWDataSourceConfigException
    {
        NCWOSUser user = (NCWOSUser) _usersByName.get(userName);
        if (user == null)
            throw new NCWDataSourceConfigException("NCWOSUsers.getUser() no user named " + userName);

        return user;
    }

    public NCWOSUser getUser(int uid) throws NCWDataSourceConfigException
    {
        // The int is boxed to match the Integer keys that resync stores.
        NCWOSUser user = (NCWOSUser) _usersById.get(new Integer(uid));
        if (user == null)
            throw new NCWDataSourceConfigException("NCWOSUsers.getUser() no user with UID " + uid);

        return user;
    }

    public boolean userExists(String userName)
    {
        // Unlike getUser, a missing name gives false rather than an exception.
        return _usersByName.containsKey(userName);
    }

    /**
     * The new user list replaces the old one only when the query succeeds; a bad row is logged
     * and left out.
     */
    public synchronized void resync() throws NCWDataSourceException
    {
        Utility.monitor(1, "NCWOSUsers.resync() resynchronizing users.");

        NCWDataSource dsource = getDataSource();

        // Only a missing or unavailable data source throws here; a failing query further down is
        // logged and the method returns normally, keeping the previous users.
        if (dsource == null || dsource.isInAvailable() == false)
        {
            Utility.monitor(1, "NCWOSUsers resync aborted! No available datasource assigned.");
            throw new NCWDataSourceException("No available datasource.");
        }

        // These maps are built apart from the live ones so that a half-read result is never
        // visible to lookups.
        Map byName = new HashMap();
        Map byId = new HashMap();

        try
        {
            NCWSimpleSQLQueryRequest query = new NCWSimpleSQLQueryRequest();
            query.setSQL(getSQLQuery());
            NCWSimpleSQLQueryResult results = (NCWSimpleSQLQueryResult) dsource.doQuery(query);

            for (Iterator i = results.getResultsList().iterator(); i.hasNext(); )
            {
                NCWOSUser user = createUser((Object[]) i.next());
                if (user != null)
                {
                    // If two rows share a name or a UID, the later row overwrites the earlier one
                    // in that map, so the two maps can differ in size.
                    byName.put(user.getUsername(), user);
                    byId.put(new Integer(user.getId()), user);
                }
            }
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            return;
        }

        _usersByName = byName;
        _usersById = byId;
        // The count is of distinct UIDs.
        Utility.monitor(1, "NCWOSUsers.resync() " + byId.size() + " users read.");
    }

    /**
     * Row: UID, Name, Privilege (1 super user, 2 administrator, 3 user, 4 nobody), Passwd,
     * AllowISQL, AllowISQLWrite (1 allows), Restriction (empty for none), ExternalAuth (1 for NIS).
     */
    protected NCWOSUser createUser(Object[] row)
    {
        try
        {
            NCWOSUser user = new NCWOSUser();
            NCWOSUserPrivilege privilege = new NCWOSUserPrivilege();
            NCWOSUserFilter filter = new NCWOSUserFilter();
            NCWOSAuthenticationType authenticationType = new NCWOSAuthenticationType();

            user.setId(((Number) row[0]).intValue());
            user.setUsername((String) row[1]);
            privilege.setType(((Number) row[2]).intValue());
            user.setPrivilege(privilege);
            // A null Passwd leaves the password unset here.
            if (row[3] != null)
                user.setPassword((String) row[3]);
            user.setAllowISQL(((Number) row[4]).intValue() == 1);
            user.setAllowISQLWriteAccess(((Number) row[5]).intValue() == 1);
            // A null Restriction becomes empty and whitespace is trimmed, so a blank restriction
            // gives filterEnabled() false.
            filter.setFilter(row[6] == null ? "" : ((String) row[6]).trim());
            user.setUserFilter(filter);
            // Any value other than 1 keeps the OS_AUTHENTICATION default; for example,
            // ExternalAuth 1 gives NIS_AUTHENTICATION (-100).
            if (((Number) row[7]).intValue() == 1)
                authenticationType.setType(NCWOSAuthenticationType.NIS_AUTHENTICATION);
            user.setAuthenticationType(authenticationType);
            return user;
        }
        catch (Exception e)
        {
            // A null numeric column or a value of the wrong type fails a cast or an unboxing
            // above, so that row is dropped rather than aborting the resync.
            Utility.printStackTrace(e);
            return null;
        }
    }

    /**
     * A subclass can override this to read users with another query, keeping the same column
     * order.
     */
    protected String getSQLQuery()
    {
        return _sqlQuery;
    }
}
