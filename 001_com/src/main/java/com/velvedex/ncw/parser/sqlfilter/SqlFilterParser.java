/*
 * Scans the where clause with a single cursor over the string. Each call of atEnd skips
 * whitespace, and word, comparator and value each consume one token from the current position. The
 * parse loop reads one condition at a time, requires a joining keyword before every condition
 * after the first, and rejects a mix of and with or. The three arrays it returns always have the
 * same length, one entry per condition.
 */
package com.velvedex.ncw.parser.sqlfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the where clause of a basic filter, as Utility.caculateSql writes it, back into its
 * rows: conditions "field comparator value" joined all by "and" (match "all") or all by "or"
 * (match "any"). Values keep their quotes.
 */
public class SqlFilterParser
{
    /**
     * Two-character operators are tried before their one-character prefixes, so <= is not read as
     * < followed by =.
     */
    private static final String[] SYMBOLS = { "<>", "!=", "<=", ">=", "=", "<", ">" };

    private final String sql;
    /**
     * Each instance is made by the static parse for one string, so the cursor only moves forward.
     */
    private int pos = 0;

    private SqlFilterParser(String sql)
    {
        this.sql = sql;
    }

    /**
     * @return match ("any" or "all"), then the fields, comparators and values as String arrays;
     *         a blank statement gives one empty row
     */
    public static Vector parse(String sql) throws ParseException
    {
        // A null statement is treated as empty and gives the single blank row.
        return new SqlFilterParser(sql == null ? "" : sql).parse();
    }

    private Vector parse() throws ParseException
    {
        List fields = new ArrayList();
        List comparators = new ArrayList();
        List values = new ArrayList();
        String match = null;

        // A blank clause gives one row of empty strings, so callers always get at least one row;
        // the loop below then does not run.
        if (atEnd())
        {
            fields.add("");
            comparators.add("");
            values.add("");
        }

        while (!atEnd())
        {
            // Every condition after the first needs a join word; e.g. "a = 1 and b = 2" gives all,
            // while "a = 1 and b = 2 or c = 3" throws.
            if (!fields.isEmpty())
            {
                String join = word().toLowerCase();
                String rowMatch = join.equals("and") ? "all" : join.equals("or") ? "any" : null;
                if (rowMatch == null)
                    throw new ParseException("'and' or 'or' expected at '" + join + "'");
                if (match != null && !match.equals(rowMatch))
                    throw new ParseException("'and' and 'or' mixed");
                match = rowMatch;
            }
            fields.add(field());
            comparators.add(comparator());
            values.add(value());
        }

        Vector result = new Vector();
        // With a single condition no join word is seen, so match defaults to any.
        result.add(match == null ? "any" : match);
        result.add(fields.toArray(new String[fields.size()]));
        result.add(comparators.toArray(new String[comparators.size()]));
        result.add(values.toArray(new String[values.size()]));
        return result;
    }

    private boolean atEnd()
    {
        // Because whitespace is skipped here, every token reader starts on a non-blank character
        // or at the end.
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
            pos++;
        return pos >= sql.length();
    }

    private String word() throws ParseException
    {
        if (atEnd())
            throw new ParseException("Unexpected end of '" + sql + "'");
        int start = pos;
        // Words may hold letters, digits, underscore and dot, so a qualified name such as
        // alerts.status reads as one word.
        while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '.'))
            pos++;
        if (start == pos)
            throw new ParseException("Unexpected '" + sql.charAt(pos) + "' at " + pos + " of '" + sql + "'");
        return sql.substring(start, pos);
    }

    private String field() throws ParseException
    {
        String field = word();
        // A word starting with a digit, such as 1abc, is rejected as a field.
        if (!Character.isLetter(field.charAt(0)) && field.charAt(0) != '_')
            throw new ParseException("Field name expected at '" + field + "'");
        return field;
    }

    private String comparator() throws ParseException
    {
        if (atEnd())
            throw new ParseException("Comparator expected at the end of '" + sql + "'");
        for (int i = 0; i < SYMBOLS.length; i++)
        {
            if (sql.startsWith(SYMBOLS[i], pos))
            {
                pos += SYMBOLS[i].length();
                return SYMBOLS[i];
            }
        }
        // Only like and not like are accepted as word comparators, in any case, and they are
        // returned lower case; e.g. NOT LIKE gives "not like".
        String word = word().toLowerCase();
        if (word.equals("like"))
            return word;
        // not followed by any word but like falls through to the error below, which reports not.
        if (word.equals("not") && word().toLowerCase().equals("like"))
            return "not like";
        throw new ParseException("Comparator expected at '" + word + "'");
    }

    private String value() throws ParseException
    {
        if (atEnd())
            throw new ParseException("Value expected at the end of '" + sql + "'");
        int start = pos;
        char quote = sql.charAt(pos);
        // A quoted value runs to its matching closing quote; e.g. 'it''s' is returned as 'it''s',
        // with its quotes and doubled quote unchanged.
        if (quote == '\'' || quote == '"')
        {
            pos++;
            while (true)
            {
                if (pos >= sql.length())
                    throw new ParseException("Unterminated string in '" + sql + "'");
                // pos has already moved past the quote here, so the doubled-quote test looks at
                // the character after it.
                if (sql.charAt(pos++) == quote)
                {
                    // a doubled quote stands for the quote itself
                    if (pos < sql.length() && sql.charAt(pos) == quote)
                        pos++;
                    else
                        break;
                }
            }
        }
        else
        {
            // An unquoted value runs to the next whitespace, e.g. 5; parentheses are refused, so
            // grouped conditions cannot be read back.
            while (pos < sql.length() && !Character.isWhitespace(sql.charAt(pos)))
            {
                if ("()".indexOf(sql.charAt(pos)) != -1)
                    throw new ParseException("Unexpected '" + sql.charAt(pos) + "' in '" + sql + "'");
                pos++;
            }
        }
        // The raw text of the token is returned with nothing unescaped.
        return sql.substring(start, pos);
    }
}
