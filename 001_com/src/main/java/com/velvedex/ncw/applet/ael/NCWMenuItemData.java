package com.velvedex.ncw.applet.ael;

/**
 * Marks the data an NCWMenuItem carries for the action it starts.
 */
public interface NCWMenuItemData
{
}
