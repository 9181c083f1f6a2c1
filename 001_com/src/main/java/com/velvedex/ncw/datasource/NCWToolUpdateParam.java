package com.velvedex.ncw.datasource;

/**
 * A value put into the SQL pattern of an NCWSQLToolUpdateRequest.
 */
public interface NCWToolUpdateParam
{
    /**
     * Returns the SQL text this value is written as in the pattern.
     */
    String toSQLString();
}
