package com.velvedex.ncw.datasource.definition;

/**
 * Thrown when a data source definition lacks a required part or holds a bad value; the
 * definition is then left out.
 */
public class NCWMalformedDataSourceDefinitionException extends Exception
{
    /**
     * Has no cause constructor; callers fold any underlying error into the message.
     */
    public NCWMalformedDataSourceDefinitionException(String message)
    {
        super(message);
    }
}
