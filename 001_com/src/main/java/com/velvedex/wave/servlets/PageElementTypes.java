package com.velvedex.wave.servlets;

/**
 * Marks the classes that build smart pages from elements (text and table summaries).
 */
public interface PageElementTypes
{
}
