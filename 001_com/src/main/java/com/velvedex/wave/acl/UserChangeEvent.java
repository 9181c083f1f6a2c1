package com.velvedex.wave.acl;

import java.util.EventObject;

/**
 * A change to one user (the type is one of the UserBox.USER_*_CHANGE flags).
 */
public class UserChangeEvent extends EventObject
{
    public UserChangeEvent(Object source, int changeType, Object changeObject, String userName)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }
}
