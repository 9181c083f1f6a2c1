package com.velvedex.ncw.datasource;

/**
 * Simple SQL query request of the converted query type.
 */
public class NCWConvertedQueryRequest extends NCWSimpleSQLQueryRequest
{
    /**
     * Converted-query request: it only overrides the query type and the excludes value of the
     * simple SQL query request.
     */
    public NCWConvertedQueryRequest()
    {
        super();
    }

    @Override
    public int getQueryType()
    {
        return 2;
    }

    public int getExcludes()
    {
        return 0;
    }
}
