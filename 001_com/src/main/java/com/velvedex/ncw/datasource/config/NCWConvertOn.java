package com.velvedex.ncw.datasource.config;

/**
 * Names the field whose values are converted, e.g. "Severity".
 */
public class NCWConvertOn
{
    protected String _field = null;

    public String getField()
    {
        return _field;
    }

    /**
     * Rejects null, so a field once set is never replaced by null.
     */
    public void setField(String field) throws NullPointerException
    {
        if (field == null)
            throw new NullPointerException();

        _field = field;
    }
}
