/*
 * Identifies a field by its table reference plus its field name. Equality and hashing both come
 * from the text form, so addresses can key hash maps.
 */
package com.velvedex.ncw.datasource.db;

/**
 * Names a field of a table, e.g. alerts.status.Severity. Equal addresses name the same field.
 */
public class NCWFieldAddress
{
    protected NCWTableReference _tableReference;
    protected String _field;

    public NCWFieldAddress(NCWTableReference tableReference, String field)
    {
        _tableReference = tableReference;
        _field = field;
    }

    public NCWTableReference getTableReference()
    {
        return _tableReference;
    }

    public String getField()
    {
        return _field;
    }

    /**
     * The hash follows the field, so an address held as a map key must not be changed.
     */
    public void setField(String field)
    {
        _field = field;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NCWFieldAddress))
            return false;

        // Addresses are equal when their texts match; for example, table alerts.status with field
        // Severity gives alerts.status.Severity.
        return toString().equals(other.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        return _tableReference + "." + _field;
    }
}
