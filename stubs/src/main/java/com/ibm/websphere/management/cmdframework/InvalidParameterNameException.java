/*
 * Stand-in for the application server admin API's exception
 * (com.ibm.websphere.management.cmdframework.InvalidParameterNameException): an admin command has no parameter of that name.
 */
package com.ibm.websphere.management.cmdframework;

public class InvalidParameterNameException extends CommandException
{
    public InvalidParameterNameException(String message)
    {
        super(message);
    }
}
