package com.velvedex.wave.acl;

/**
 * Told by UserBox about every change to a user.
 */
public interface UserChangeListener
{
    /**
     * Implementations must match this exact name, capital U included, to be called.
     */
    void UserChanged(UserChangeEvent event);
}
