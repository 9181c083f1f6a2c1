package com.velvedex.ncw.datasource.config;

/**
 * Identifies an Object Server user by its numeric user id (UID).
 */
public interface NCWUserIdentifier
{
    /**
     * Group membership is matched by this id in NCWGroup.containsMember.
     */
    public int getId();
}
