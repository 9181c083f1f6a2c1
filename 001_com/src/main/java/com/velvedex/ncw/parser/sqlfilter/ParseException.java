package com.velvedex.ncw.parser.sqlfilter;

/**
 * The SQL of a filter cannot be read back into basic filter rows.
 */
public class ParseException extends Exception
{
    /**
     * Has the same simple name as the Nova ParseException, so imports must name the package.
     */
    public ParseException(String message)
    {
        super(message);
    }
}
