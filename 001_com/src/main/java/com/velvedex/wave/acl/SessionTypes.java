package com.velvedex.wave.acl;

import com.velvedex.licence.Feature;

/**
 * The licence features of the two session types. WaveSession tells them apart by reference, so
 * every caller must use these instances.
 */
public interface SessionTypes
{
    /**
     * Read-only users; by WaveSession.checkoutLicence's rule this code needs no licence.
     */
    Feature READ_ONLY = new Feature("cro_webtop_ro");

    /**
     * Desktop (read-write) users; by the same rule this code needs no licence.
     */
    Feature DESKTOP = new Feature("cro_webtop_dt");
}
