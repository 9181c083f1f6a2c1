package com.velvedex.wave.servlets;

/**
 * Types of the elements a smart page is built from.
 */
public interface PageElementTypes
{
    int TEXT_ELEMENT = 0;
    int TABLE_SUMMARY_ELEMENT = 1;
}
