package com.velvedex.wave.tools;

/**
 * One token of a tool's SQL text: plain text (type 0) or a substitution
 * (field, selected rows field, variable or prompt).
 */
abstract class ToolSqlToken
{
    /**
     * The prefix that introduces each token type in the SQL text; the index is the token type.
     */
    static final String[] TOKEN_STRINGS = {"", "@", "$selected_rows.", "%", "$prompt."};

    /**
     * Readable name of each token type.
     */
    static final String[] _TYPES = {"text", "field", "selected rows", "variable", "prompt"};

    /**
     * Index into TOKEN_STRINGS and _TYPES; 0 is plain text.
     */
    protected int _tokenType = 0;

    /**
     * For a substitution this is the whole source text, prefix included, e.g. "$prompt.day".
     */
    protected String _text = null;

    void setText(String text)
    {
        _text = text;
    }
}
