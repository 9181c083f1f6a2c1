/*
 * Stand-in for the application server admin API's exception
 * (com.ibm.websphere.management.cmdframework.CommandNotFoundException): no admin command has the name asked for.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandNotFoundException extends CommandException
{
    public CommandNotFoundException(String message)
    {
        super(message);
    }
}
