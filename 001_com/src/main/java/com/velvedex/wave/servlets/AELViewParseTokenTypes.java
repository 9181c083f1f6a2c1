package com.velvedex.wave.servlets;

/**
 * Marks the classes that handle the tokens of ael.html: -1 bad marker, 0 text, 30 ENTITYNAME,
 * 31 AEL and 32 AEL[parameters].
 */
public interface AELViewParseTokenTypes
{
}
