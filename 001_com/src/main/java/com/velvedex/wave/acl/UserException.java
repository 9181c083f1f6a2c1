package com.velvedex.wave.acl;

import com.ibm.tivoli.nam.security.exceptions.DCIUserException;

/**
 * UserException for UserBox
 */
public class UserException extends DCIUserException
{
    /**
     * Constructor for UserException
     * @param  message
     */
    public UserException(String message)
    {
        super(message);
    }
}
