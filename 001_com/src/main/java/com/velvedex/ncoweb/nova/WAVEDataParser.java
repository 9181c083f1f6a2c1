/*
 * Parses WAVE text by recursive descent over one shared cursor. parseString resets the text,
 * position and line count, then calls parseNode for each top-level node; parseNode reads the type,
 * the property list through readName and readValue, and the child block by calling itself.
 * skipSpace runs between tokens, and error reads the cursor to build its message, so the helpers
 * only work inside the synchronized parseString.
 */
package com.velvedex.ncoweb.nova;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads WAVE text into a Nova. A node is
 * <pre>
 * type [ '(' name=value { ',' name=value } ')' ] [ '{' node* '}' ]
 * </pre>
 * where a value is a quoted string (a String; '\"' and '\\' stand for '"' and '\') or a whole
 * number (an Integer). The type may be left out before '(' or '{' (an untyped node). From '#' to
 * the end of the line (outside quotes) is a comment, so header lines starting with '#' are skipped.
 * One top-level node gives that node; none or several give an untyped Nova holding them in order.
 * Malformed text gives a ParseException.
 */
public class WAVEDataParser
{
    /**
     * Parse state read and moved by every helper: the text, the index of the next unread character
     * and the 1-based line used in error messages.
     */
    private String _text;
    private int _pos;
    private int _line;

    public synchronized Nova parseString(String text) throws ParseException
    {
        _text = text;
        _pos = 0;
        _line = 1;
        Nova root = new Nova();
        // Skipping first makes a text of only spaces or comments give an empty untyped Nova rather
        // than an error.
        skipSpace();
        while (_pos < _text.length())
        {
            root.addNova(parseNode());
            skipSpace();
        }
        // A single top-level node is taken out of the wrapper and returned itself; for "a b" the
        // wrapper holding both nodes is returned.
        if (root.getNovaCount() == 1)
        {
            Nova only = root.getNovaAt(0);
            root.removeNovaAt(0);
            return only;
        }
        return root;
    }

    /**
     * Reads the stream as UTF-8.
     */
    public Nova parseInputStream(InputStream in) throws ParseException
    {
        try
        {
            return parseReader(new InputStreamReader(in, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ParseException(e.getMessage());
        }
    }

    public Nova parseReader(Reader reader) throws ParseException
    {
        return parseString(readText(reader));
    }

    /**
     * Parser also calls this, to read the whole Reader once before choosing a format; the reader
     * is not closed here.
     */
    static String readText(Reader reader) throws ParseException
    {
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[4096];
        try
        {
            int n;
            while ((n = reader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            throw new ParseException("Read error: " + e.getMessage());
        }
        return sb.toString();
    }

    private Nova parseNode() throws ParseException
    {
        // Callers only get here with a non-space character at _pos; a '(' or '{' there means the
        // node has no type.
        char c = _text.charAt(_pos);
        Nova nova = new Nova(c == '(' || c == '{' ? null : readName("node type"));
        skipSpace();
        if (peek() == '(')
        {
            _pos++;
            skipSpace();
            // An empty "()" is allowed; otherwise pairs are read while a comma follows, so "a(x=1
            // y=2)" fails at expect with "')' expected".
            if (peek() != ')')
            {
                while (true)
                {
                    String name = readName("property name");
                    skipSpace();
                    expect('=');
                    skipSpace();
                    nova.setProperty(name, readValue());
                    skipSpace();
                    if (peek() != ',')
                    {
                        break;
                    }
                    _pos++;
                    skipSpace();
                }
            }
            expect(')');
            skipSpace();
        }
        if (peek() == '{')
        {
            _pos++;
            skipSpace();
            while (peek() != '}')
            {
                // peek gives 0 at the end, which never equals '}', so without this check a missing
                // brace would reach charAt past the end.
                if (_pos >= _text.length())
                {
                    throw error("'}' expected");
                }
                nova.addNova(parseNode());
                skipSpace();
            }
            _pos++;
        }
        return nova;
    }

    private Object readValue() throws ParseException
    {
        if (peek() == '"')
        {
            StringBuffer sb = new StringBuffer();
            _pos++;
            while (true)
            {
                if (_pos >= _text.length())
                {
                    throw error("unterminated string");
                }
                char c = _text.charAt(_pos++);
                if (c == '"')
                {
                    return sb.toString();
                }
                // Only '"' and '\' can be escaped; a backslash before anything else is kept, so
                // "a\b" reads as three characters.
                if (c == '\\' && _pos < _text.length() && (peek() == '"' || peek() == '\\'))
                {
                    c = _text.charAt(_pos++);
                }
                else if (c == '\n')
                {
                    // Newlines inside strings still count, so later error lines stay right.
                    _line++;
                }
                sb.append(c);
            }
        }
        // Otherwise an optional '-' and digits; Integer.valueOf rejects "", "-" and values past
        // the int range such as 2147483648, all reported as "value expected".
        int start = _pos;
        if (peek() == '-')
        {
            _pos++;
        }
        while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos)))
        {
            _pos++;
        }
        String number = _text.substring(start, _pos);
        try
        {
            return Integer.valueOf(number);
        }
        catch (NumberFormatException e)
        {
            throw error("value expected");
        }
    }

    private String readName(String what) throws ParseException
    {
        int start = _pos;
        while (_pos < _text.length() && isNameChar(_text.charAt(_pos)))
        {
            _pos++;
        }
        // An empty run reports what was wanted, e.g. "property name expected".
        if (start == _pos)
        {
            throw error(what + " expected");
        }
        return _text.substring(start, _pos);
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
    }

    private void expect(char c) throws ParseException
    {
        if (peek() != c)
        {
            throw error("'" + c + "' expected");
        }
        _pos++;
    }

    /**
     * The next character, or 0 at the end of the text.
     */
    private char peek()
    {
        return _pos < _text.length() ? _text.charAt(_pos) : 0;
    }

    private void skipSpace()
    {
        while (_pos < _text.length())
        {
            char c = _text.charAt(_pos);
            if (c == '#')
            {
                // The newline itself is left for the whitespace branch, which counts it.
                while (_pos < _text.length() && _text.charAt(_pos) != '\n')
                {
                    _pos++;
                }
            }
            else if (Character.isWhitespace(c))
            {
                if (c == '\n')
                {
                    _line++;
                }
                _pos++;
            }
            else
            {
                return;
            }
        }
    }

    private ParseException error(String message)
    {
        String found = _pos < _text.length() ? "'" + _text.charAt(_pos) + "'" : "end of input";
        return new ParseException("Line " + _line + ": " + message + ", found " + found);
    }
}
