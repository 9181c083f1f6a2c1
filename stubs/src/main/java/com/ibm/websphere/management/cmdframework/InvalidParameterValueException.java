/*
 * Stand-in for the application server admin API's exception
 * (com.ibm.websphere.management.cmdframework.InvalidParameterValueException): a value does not suit an admin command's parameter.
 */
package com.ibm.websphere.management.cmdframework;

public class InvalidParameterValueException extends CommandException
{
    public InvalidParameterValueException(String message)
    {
        super(message);
    }
}
