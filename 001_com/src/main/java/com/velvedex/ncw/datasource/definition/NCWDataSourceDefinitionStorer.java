package com.velvedex.ncw.datasource.definition;

/**
 * A place data source definitions can be written back to.
 */
public interface NCWDataSourceDefinitionStorer
{
}
