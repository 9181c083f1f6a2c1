package com.velvedex.ncw.datasource;

/**
 * A data source made of tables whose fields can be described.
 */
public interface NCWRelationalDataSource extends NCWDataSource, NCWDBMetaDataProvider
{
}
