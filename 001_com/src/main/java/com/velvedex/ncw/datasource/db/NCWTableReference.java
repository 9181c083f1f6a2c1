/*
 * Identifies a table by its database and table name, with equality and hashing taken from the text
 * form database.table.
 */
package com.velvedex.ncw.datasource.db;

/**
 * Names a table of a data source, e.g. alerts.status. Equal references name the same table.
 */
public class NCWTableReference
{
    protected String _databaseName;
    protected String _tableName;

    public NCWTableReference(String databaseName, String tableName)
    {
        _databaseName = databaseName;
        _tableName = tableName;
    }

    public String getDatabaseName()
    {
        return _databaseName;
    }

    public String getTableName()
    {
        return _tableName;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NCWTableReference))
            return false;

        // The comparison is a case-sensitive text match. A null name prints as null, so two
        // references with the same null part still match.
        return toString().equals(other.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        // For example, alerts and status give alerts.status; NCWFieldAddress builds its own text
        // on this one.
        return _databaseName + "." + _tableName;
    }
}
