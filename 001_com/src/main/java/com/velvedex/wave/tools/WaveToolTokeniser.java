package com.velvedex.wave.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the SQL text of a tool into text and substitution tokens
 * (@field, $selected_rows.field, %variable, $prompt.name, and CONVERSION( ... )
 * around a field or prompt). A '@' or '$' that starts no substitution, or an
 * unterminated quote, is a lexical error (TokenMgrError); a CONVERSION that
 * does not hold one substitution makes the tool corrupt.
 */
public class WaveToolTokeniser
{
    private static final String CONVERSION = "CONVERSION(";

    private String _sql;

    public WaveToolTokeniser(String sql)
    {
        _sql = sql;
    }

    /**
     * @return the tokens (ToolSqlToken) in the order of the text
     */
    public List getTokenisedSql() throws ToolCorruptException
    {
        List tokens = new ArrayList();
        StringBuffer text = new StringBuffer();
        // The quote character that is open, 0 for none. Quotes are tracked only for the
        // end-of-text check; substitutions inside a quoted string are still tokenised, and quote
        // characters stay in the text.
        char quote = 0;
        int i = 0;
        while (i < _sql.length())
        {
            char c = _sql.charAt(i);
            if (quote != 0 && c == quote)
            {
                quote = 0;
            }
            else if (quote == 0 && (c == '\'' || c == '"'))
            {
                quote = c;
            }

            // Tested before the single characters. For "CONVERSION(@a)", the token covers only
            // "@a" and i moves past the ')', so the CONVERSION wrapper appears in no token.
            if (_sql.startsWith(CONVERSION, i))
            {
                int start = i + CONVERSION.length();
                // Non-strict, so a bad inner part ends up as ToolCorruptException below, not a
                // lexical error.
                int end = scanSubstitution(start, false);
                if (end < 0 || end >= _sql.length() || _sql.charAt(end) != ')')
                {
                    throw new ToolCorruptException("Invalid CONVERSION at column " + (i + 1));
                }
                flushText(tokens, text);
                tokens.add(createSubstToken(start, end));
                i = end + 1;
            }
            else if (c == '@' || c == '$' || c == '%')
            {
                // '@' and '$' must start a substitution; '%' may not. A '$' matching neither
                // "$selected_rows." nor "$prompt." with a name is a lexical error.
                int end = scanSubstitution(i, c != '%');
                if (end < 0)
                {
                    // a '%' that starts no variable is plain text (e.g. a LIKE pattern)
                    text.append(c);
                    i++;
                }
                else
                {
                    flushText(tokens, text);
                    tokens.add(createSubstToken(i, end));
                    // end already points past the name, so nothing is skipped.
                    i = end;
                }
            }
            else
            {
                text.append(c);
                i++;
            }
        }
        // Checked before the last flush, so no tokens are returned for such text.
        if (quote != 0)
        {
            throw new TokenMgrError("Lexical error at end of text: unterminated string, started by " + quote);
        }
        flushText(tokens, text);
        return tokens;
    }

    /**
     * Finds the end of the substitution that starts at index.
     *
     * @param strict whether a text that starts no substitution is a lexical error
     * @return the index after the substitution, or -1 when there is none and it is not strict
     */
    private int scanSubstitution(int index, boolean strict)
    {
        // Types are tried from 1 upward. A prefix followed by no name character falls through to
        // the next type.
        for (int type = 1; type < ToolSqlToken.TOKEN_STRINGS.length; type++)
        {
            String prefix = ToolSqlToken.TOKEN_STRINGS[type];
            if (_sql.startsWith(prefix, index))
            {
                int end = index + prefix.length();
                while (end < _sql.length() && isIdentifierChar(_sql.charAt(end), type))
                {
                    end++;
                }
                if (end > index + prefix.length())
                {
                    return end;
                }
            }
        }
        if (strict)
        {
            // Columns are 1-based.
            throw new TokenMgrError("Lexical error at column " + (index + 1) + ". Encountered: \""
                    + _sql.charAt(Math.min(index, _sql.length() - 1)) + "\"");
        }
        return -1;
    }

    private boolean isIdentifierChar(char c, int type)
    {
        // variable names may hold dots, e.g. %a.b
        return Character.isLetterOrDigit(c) || c == '_' || (type == 3 && c == '.');
    }

    /**
     * The prefix at start gives the type, and the value excludes it. E.g. "$prompt.day" gives type
     * 4, value "day" and text "$prompt.day".
     */
    private ToolSqlToken createSubstToken(int start, int end)
    {
        for (int type = ToolSqlToken.TOKEN_STRINGS.length - 1; type > 0; type--)
        {
            String prefix = ToolSqlToken.TOKEN_STRINGS[type];
            if (_sql.startsWith(prefix, start))
            {
                ToolSqlSubstToken token = new ToolSqlSubstToken(type, _sql.substring(start + prefix.length(), end));
                token.setText(_sql.substring(start, end));
                return token;
            }
        }
        throw new IllegalStateException("No substitution at " + start);
    }

    private void flushText(List tokens, StringBuffer text)
    {
        // No empty text token is made, e.g. between two adjacent substitutions.
        if (text.length() > 0)
        {
            tokens.add(new ToolSqlTextToken(text.toString()));
            text.setLength(0);
        }
    }
}
