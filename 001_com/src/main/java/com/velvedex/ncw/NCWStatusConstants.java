package com.velvedex.ncw;

/**
 * Marker for the status request and response classes.
 */
public interface NCWStatusConstants
{
}
