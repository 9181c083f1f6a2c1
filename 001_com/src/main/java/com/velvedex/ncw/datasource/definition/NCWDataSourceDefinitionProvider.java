package com.velvedex.ncw.datasource.definition;

import java.io.IOException;
import java.util.List;

/**
 * A source of data source definitions.
 */
public interface NCWDataSourceDefinitionProvider
{
    /**
     * @return the well-formed NCWDataSourceDefinitions; malformed ones are left out
     * @throws IOException if the definitions cannot be read
     * @throws NCWMalformedDataSourceDefinitionException if they cannot be parsed at all
     */
    public List getDataSourceDefinitionList() throws IOException, NCWMalformedDataSourceDefinitionException;
}
