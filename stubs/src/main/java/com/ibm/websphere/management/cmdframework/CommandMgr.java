/*
 * Stand-in for the application server admin API's command manager
 * (com.ibm.websphere.management.cmdframework.CommandMgr). No application server runs here, so
 * it knows no admin command: createCommand throws CommandNotFoundException for every name.
 */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.exception.ConnectorException;

public class CommandMgr
{
    private static final CommandMgr LOCAL = new CommandMgr();

    private CommandMgr()
    {
    }

    public static CommandMgr getCommandMgr()
    {
        return LOCAL;
    }

    public AdminCommand createCommand(String name) throws ConnectorException, CommandNotFoundException
    {
        throw new CommandNotFoundException("No admin command " + name + ": there is no application server");
    }
}
