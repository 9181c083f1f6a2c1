package com.velvedex.ncw.entity;

/**
 * Marker shared by the transient entity classes.
 */
public interface NCWEntityConstants
{
}
