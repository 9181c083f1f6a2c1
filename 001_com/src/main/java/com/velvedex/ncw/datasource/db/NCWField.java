package com.velvedex.ncw.datasource.db;

/**
 * A field descriptor. Without a type code the field counts as a string (2).
 */
public class NCWField implements NCWFieldDes
{
    public static final int DEFAULT_FIELD_TYPE = 2;

    protected String _fieldName;
    /**
     * The type is 2 (string) unless the two-argument constructor gives another code.
     */
    protected int _fieldType = DEFAULT_FIELD_TYPE;

    public NCWField(String fieldName)
    {
        _fieldName = fieldName;
    }

    public NCWField(String fieldName, int fieldType)
    {
        _fieldName = fieldName;
        _fieldType = fieldType;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    public int getFieldType()
    {
        return _fieldType;
    }
}
