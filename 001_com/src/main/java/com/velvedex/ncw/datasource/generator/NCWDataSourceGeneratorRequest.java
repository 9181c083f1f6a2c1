/*
 * A mutable holder for one data source definition; the field starts null and stays null until set,
 * and nothing stored is checked.
 */
package com.velvedex.ncw.datasource.generator;

import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinition;

/**
 * Asks the NCWConnectionGenerator for the data source of a definition.
 */
public class NCWDataSourceGeneratorRequest
{
    protected NCWDataSourceDefinition _dataSourceDefinition = null;

    public NCWDataSourceDefinition getDataSourceDefinition()
    {
        return _dataSourceDefinition;
    }

    public void setDataSourceDefinition(NCWDataSourceDefinition dataSourceDefinition)
    {
        _dataSourceDefinition = dataSourceDefinition;
    }
}
