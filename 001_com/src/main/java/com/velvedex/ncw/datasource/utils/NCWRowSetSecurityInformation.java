package com.velvedex.ncw.datasource.utils;

import com.velvedex.ncw.datasource.NCWDataSource;

import java.util.List;

/**
 * The owner and group of a set of rows (NCWRowSecurityInformation) and the data source they
 * come from.
 */
public class NCWRowSetSecurityInformation
{
    /**
     * Both fields start null and are set independently. The list is held as given, so later
     * changes to it show here.
     */
    protected List _rowsSecurityInformation = null;

    protected NCWDataSource _dataSource = null;

    public List getRowsSecurityInformation()
    {
        return _rowsSecurityInformation;
    }

    public void setRowsSecurityInformation(List rowsSecurityInformation)
    {
        _rowsSecurityInformation = rowsSecurityInformation;
    }

    public NCWDataSource getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(NCWDataSource dataSource)
    {
        _dataSource = dataSource;
    }
}
