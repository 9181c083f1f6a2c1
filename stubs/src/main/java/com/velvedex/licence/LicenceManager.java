/*
 * Stand-in for the licence server client (com.velvedex.licence.LicenceManager). No licence
 * server can be had, so every check-out is refused; the check stays in force (no key, no
 * setting, no bypass).
 */
package com.velvedex.licence;

public class LicenceManager
{
    private LicenceManager()
    {
    }

    /**
     * @return the licence held for the feature, or null when it is refused: always null.
     */
    public static Object checkOut(Feature feature)
    {
        return null;
    }

    /**
     * Hands a licence back; with none ever given out there is nothing to return.
     */
    public static void checkIn(Object licence)
    {
    }
}
