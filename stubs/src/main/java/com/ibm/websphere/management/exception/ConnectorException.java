/*
 * Stand-in for the application server admin client's exception
 * (com.ibm.websphere.management.exception.ConnectorException): the admin connection failed.
 */
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception
{
    public ConnectorException(String message)
    {
        super(message);
    }
}
