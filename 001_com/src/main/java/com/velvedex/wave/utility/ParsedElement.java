/*
 * Parses one element spec into a trimmed type and a Hashtable of String attributes. The
 * constructor cuts out the text between the first '(' and an optional final ')', splits it at
 * commas that are outside quotes, and hands each piece to addAttrib. addAttrib stores the piece as
 * a name and an unquoted value. The getters then read that table, and getIntAttrib parses the
 * value each time it is asked.
 */
package com.velvedex.wave.utility;

import java.util.Hashtable;

/**
 * One element line of the form type(name="value",name=value,...). The type may be empty and
 * spaces may follow the commas. A quoted value ('"' or '\'') may hold commas and parentheses;
 * the quotes are dropped. All values are kept as Strings.
 */
public class ParsedElement
{
    String objtype;
    Hashtable nvp;


    public ParsedElement(String spec)
    {
        int paren = spec.indexOf("(");
        if (paren == -1)
        {
            Utility.debug(5, "Bad element <" + spec + ">");
            throw new RuntimeException("Bad element:" + spec);
        }

        objtype = spec.substring(0, paren).trim();
        String props = spec.trim();
        // A missing closing parenthesis is accepted, and the attribute text then runs to the end.
        int end = props.endsWith(")") ? props.length() - 1 : props.length();
        props = props.substring(props.indexOf("(") + 1, end);

        nvp = new Hashtable();
        int start = 0;
        char quote = 0;
        // The loop runs one step past the end, where a comma is assumed, so the last segment is
        // added too. For a(x="1,2", y=3) the segments are x="1,2" and " y=3".
        for (int i = 0; i <= props.length(); i++)
        {
            char c = i < props.length() ? props.charAt(i) : ',';
            // Inside a quote only the same quote character ends it, so commas, parentheses and the
            // other quote kind stay in the value.
            if (quote != 0)
            {
                if (c == quote && i < props.length())
                {
                    quote = 0;
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
            }
            else if (c == ',')
            {
                addAttrib(props.substring(start, i), spec);
                start = i + 1;
            }
        }
    }


    // Adds one name=value segment; blank segments are skipped
    private void addAttrib(String seg, String spec)
    {
        if (seg.trim().length() == 0)
        {
            return;
        }
        int eq = seg.indexOf("=");
        if (eq == -1)
        {
            throw new RuntimeException("Bad attribute <" + seg + "> in:" + spec);
        }
        String name = seg.substring(0, eq).trim();
        String val = seg.substring(eq + 1).trim();
        // Quotes are removed only when the same kind opens and closes the value, so a
        // one-character value such as a lone quote is kept as it is.
        if (val.length() >= 2 && ((val.startsWith("\"") && val.endsWith("\""))
                || (val.startsWith("'") && val.endsWith("'"))))
        {
            val = val.substring(1, val.length() - 1);
        }
        // A repeated name replaces the earlier value.
        nvp.put(name, val);
    }


    public String getType()
    {
        return objtype;
    }


    public Hashtable getAttribs()
    {
        return nvp;
    }


    public String getStringAttrib(String name, String def)
    {
        String v = (String) nvp.get(name);
        if (v == null)
        {
            return def;
        }
        return v;
    }


    public int getIntAttrib(String name, int val)
    {
        String v = (String) nvp.get(name);
        if (v == null)
        {
            return val;
        }

        try
        {
            return Integer.parseInt(v);
        }
        catch (NumberFormatException nfe)
        {
            // A value that is not a whole number also gives the caller's default.
            return val;
        }
    }


    public void setAttrib(String name, String value)
    {
        nvp.put(name, value);
    }
}
