package com.velvedex.ncw.utility;

/**
 * Marks objects used as look-up keys.
 */
public interface NCWKey
{
}
