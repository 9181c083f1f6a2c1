package com.velvedex.wave.identity;

/**
 * The product's name and release, as shown in pages, reports and on the command line.
 */
public class Identity
{
    private static final String PRODUCT = "NCW";
    private static final String RELEASE = "1.0";
    /**
     * RELEASE is the first two parts of VERSION, so 1.0.0 has the release 1.0.
     */
    private static final String VERSION = "1.0.0";
    private static final String PACKAGE = "ncw";

    public static String getProduct()
    {
        return PRODUCT;
    }

    public static String getRelease()
    {
        return RELEASE;
    }

    /**
     * The version number, e.g. "1.0.0".
     */
    public static String getVersion()
    {
        return VERSION;
    }

    /**
     * The short package name; the server log is named after it.
     */
    public static String getPackage()
    {
        return PACKAGE;
    }

    /**
     * The product name as HTML, for page titles.
     */
    public static String getProductRegHTML()
    {
        // This gives the same plain text as getProduct; the value holds no characters that need
        // HTML escaping.
        return PRODUCT;
    }
}
