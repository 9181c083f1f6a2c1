package com.velvedex.wave.servlets;

/**
 * Types of the tokens of ael.html (the rules and data sources use the literal values).
 */
public interface AELViewParseTokenTypes
{
    int BAD_TOKEN = -1;
    int TEXT_TOKEN = 0;
    int ENTITY_NAME_TOKEN = 30;
    int AEL_TOKEN = 31;
    int AEL_CUSTOM_TOKEN = 32;
}
