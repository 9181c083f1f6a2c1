package com.velvedex.wave.acl;

/**
 * Marker for the user file formats; it holds no constants.
 */
public interface UserConstants
{
}
