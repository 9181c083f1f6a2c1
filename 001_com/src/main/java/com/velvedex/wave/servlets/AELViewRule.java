package com.velvedex.wave.servlets;

import java.util.List;
import java.util.Locale;

public class AELViewRule extends InserterParseRule implements AELViewParseTokenTypes {
    protected static final String _ENTITY_NAME = "<!-- INSERT:ENTITYNAME -->";
    protected static final String _AEL = "<!-- INSERT:AEL -->";
    
    protected static final String _ENTITY_NAME_PART = "ENTITYNAME -->";
    protected static final String _AEL_PART = "AEL -->";
    protected static final int _ENTITY_NAME_LEN = _ENTITY_NAME.length();
    protected static final int _AEL_LEN = _AEL.length();

    protected static final String _AEL_CUSTOM = "<!-- INSERT:AEL[";
    protected static final String _AEL_CUSTOM_PART = "AEL[";
    protected static final String _AEL_CUSTOM_END = "] -->";

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: insertToken
    // Description: This method is called by the generic getToken() when it detects a '<!-- INSERT:'
    //              token in the input
    // @param s
    // @param startPoint
    // @param tokens
    // @param locale
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public int insertToken(String s, int startPoint, List tokens, Locale locale) {
        InserterParseElement element = null;
        int len = 0;
        // Deal with any standard elements (such as if/else/end/nothing) first.
        len = parseStandardElements(s, startPoint, tokens);
        if(len >= 0)
            return len;
        // Matching is done from the text after '<!-- INSERT:', so the suffixes are compared, not
        // the full markers.
        if(startsWithIgnoringCase(s, _ENTITY_NAME_PART, startPoint)) {
            element = new InserterParseElement(_ENTITY_NAME, 30);
            len = _ENTITY_NAME_LEN;
        } else if(startsWithIgnoringCase(s, _AEL_CUSTOM_PART, startPoint)) {
            return parseCustomAELComponent(s, startPoint, tokens, locale);
        } else if(startsWithIgnoringCase(s, _AEL_PART, startPoint)) {
            element = new InserterParseElement(_AEL, 31);
            len = _AEL_LEN;
        } else
            return processBadElement(s, startPoint, tokens, locale);
        tokens.add(element);
        return len;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: parseCustomAELComponent
    // Description: Adds the text between 'AEL[' and '] -->' as a custom AEL token
    // @param s
    // @param startPoint
    // @param tokens
    // @param locale
    //-----------------------------------------------------------------------------------------------------------------------
    protected int parseCustomAELComponent(String s, int startPoint, List tokens, Locale locale) {
        InserterParseElement element = null;
        // The search for '] -->' starts at startPoint, so the first closing marker ends the custom
        // text; nested brackets are not supported.
        int endIndex = s.indexOf(_AEL_CUSTOM_END, startPoint);
        int len = 0;
        if(endIndex == -1)
            return processBadElement(s, startPoint, tokens, locale);
        endIndex += _AEL_CUSTOM_END.length();
        // The token text lies between 'AEL[' and '] -->'; e.g. for "AEL[Node] -->" it is "Node".
        element = new InserterParseElement(s.substring(startPoint + _AEL_CUSTOM_PART.length(), endIndex - _AEL_CUSTOM_END.length()), 32);
        tokens.add(element);
        // Like the other rules, the returned length is that of the whole marker, from '<!-- INSERT:'.
        return (endIndex - startPoint) + _INSERT_START_LEN;
    }
}
