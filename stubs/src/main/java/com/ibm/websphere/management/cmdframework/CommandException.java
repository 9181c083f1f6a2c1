/*
 * Stand-in for the application server admin API's exception
 * (com.ibm.websphere.management.cmdframework.CommandException): an admin command failed.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandException extends Exception
{
    public CommandException(String message)
    {
        super(message);
    }
}
