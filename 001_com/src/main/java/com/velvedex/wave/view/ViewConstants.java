package com.velvedex.wave.view;

/**
 * Common constants of the view classes (none are shared at present).
 */
public interface ViewConstants
{
}
