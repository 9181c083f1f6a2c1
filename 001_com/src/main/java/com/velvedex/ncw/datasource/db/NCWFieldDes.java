package com.velvedex.ncw.datasource.db;

/**
 * Describes a field: its name in its own case and its Object Server type code. As the callers
 * read the codes: 0 is an integer, 0, 1 and 6 are numeric, 0, 1, 4, 5, 6, 7 and 8 go unquoted
 * into SQL, and 2 is a string.
 */
public interface NCWFieldDes
{
    public String getFieldName();

    /**
     * Callers choose quoting and numeric handling from this code alone, so it must match the
     * field's real type.
     */
    public int getFieldType();
}
