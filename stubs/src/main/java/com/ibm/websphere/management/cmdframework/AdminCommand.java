/*
 * Stand-in for the application server admin API's command
 * (com.ibm.websphere.management.cmdframework.AdminCommand), as CommandMgr.createCommand gives it.
 */
package com.ibm.websphere.management.cmdframework;

public interface AdminCommand
{
    void setParameter(String name, Object value) throws InvalidParameterNameException, InvalidParameterValueException;

    Object getCommandMetadata();

    void execute();

    CommandResult getCommandResult();
}
