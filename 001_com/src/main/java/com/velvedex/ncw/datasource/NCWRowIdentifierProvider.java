package com.velvedex.ncw.datasource;

/**
 * Carries the identifiers (serials) of the rows a request applies to.
 */
public interface NCWRowIdentifierProvider
{
    /**
     * One identifier for each row the request applies to.
     */
    Object[] getRowIdentifiers();

    void setRowIdentifiers(Object[] identifiers);
}
