/*
 * Stand-in for the application server admin API's command result
 * (com.ibm.websphere.management.cmdframework.CommandResult).
 */
package com.ibm.websphere.management.cmdframework;

public interface CommandResult
{
    boolean isSuccessful();

    Object getResult();
}
