package com.velvedex.wave.acl;

/**
 * A group (ACL) could not be created or changed.
 */
public class AclException extends Exception
{
    /**
     * The message is the only detail carried; there is no cause.
     */
    public AclException(String message)
    {
        super(message);
    }
}
