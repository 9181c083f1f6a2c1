package com.velvedex.wave.acl;

import java.util.EventObject;

/**
 * A change to one user: the type is one of the UserBox.USER_*_CHANGE flags, and the changed
 * object is what changed (for a property change, the property name).
 */
public class UserChangeEvent extends EventObject
{
    private int _changeType;
    private Object _changeObject;
    private String _userName;

    public UserChangeEvent(Object source, int changeType, Object changeObject, String userName)
    {
        super(source);
        _changeType = changeType;
        _changeObject = changeObject;
        _userName = userName;
    }

    public String getUserName()
    {
        return _userName;
    }
}
