package com.velvedex.ncw.datasource.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An Object Server group (master.groups row) and its members (master.members rows).
 */
public class NCWGroup
{
    protected String _name = "";
    /**
     * Integer.MIN_VALUE marks a GID that has not been set.
     */
    protected int _gid = Integer.MIN_VALUE;
    protected List _members = new ArrayList();

    public void setName(String name)
    {
        _name = name;
    }

    public int getGID()
    {
        return _gid;
    }

    public void setGID(int gid)
    {
        _gid = gid;
    }

    /**
     * The check and the add share one lock, so a member is never listed twice.
     */
    public synchronized void addMember(NCWUserIdentifier user)
    {
        if (!containsMember(user))
            _members.add(user);
    }

    /**
     * Members are compared by user id (NCWOSUser.equals), so a user read again by a later resync
     * is still found.
     */
    public synchronized boolean containsMember(NCWUserIdentifier user)
    {
        return _members.contains(user);
    }
}
