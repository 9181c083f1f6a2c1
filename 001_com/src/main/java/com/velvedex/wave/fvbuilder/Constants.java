package com.velvedex.wave.fvbuilder;

/**
 * Fixed choices of the filter and view builders.
 */
public class Constants
{
    /** The comparators a basic filter row offers for numeric fields. */
    public static final String[] COMPARATORS = { "=", "<>", "<", "<=", ">", ">=" };

    /** The comparators a basic filter row offers for string fields. */
    public static final String[] STRING_COMPARATORS = { "=", "<>", "like", "not like" };

    /** The sort orders, as written in SQL and in view.xml. */
    public static final String[] ORDER_BY = { "asc", "desc" };

    /*
     * The columns of a new view: Serial, Node, Tally, LastOccurrence and Summary, in that order.
     */
    public static final String[] DEFAULT_FIELD_NAME_JUSTIFY = { "right", "left", "right", "left", "left" };

    /**
     * Parallel to DEFAULT_FIELD_NAME_JUSTIFY: one entry per default column, in the same order.
     */
    public static final String[] DEFAULT_COLUMN_TITLE_JUSTIFY = { "centre", "centre", "centre", "centre", "centre" };

    /**
     * Serial 10, Node 20, Tally 8, LastOccurrence 20, Summary 60; the three lists must keep the
     * same length.
     */
    public static final int[] DEFAULT_COLUMN_WIDTH = { 10, 20, 8, 20, 60 };

    /** The order of a new view's sort column, Severity. */
    public static final String[] DEFAULT_ASCENSION = { "desc" };
}
