/*
 * Holds one line of a view file, in the form type(name=value,...), as its type and a table of
 * string attributes, with the "field" and "title" attributes read out at construction. It can also
 * be built directly from an attribute table, and getWritable writes a column back in the same line
 * form.
 */
package com.velvedex.wave.view;

import com.velvedex.wave.utility.Utility;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ParsedColumn
{
	String	objtype;
	Hashtable nvp;
	String	fieldname;
	String	title;


	/**
	 * The table is kept by reference, so later changes to it show through the getters, but
	 * fieldname and title are fixed here.
	 */
	public ParsedColumn(String type, Hashtable attribs)
	{
		objtype = type;
		nvp = attribs;
		fieldname = getStringAttrib("field", null);
		title = getStringAttrib("title", null);
	}


	public ParsedColumn(String spec)
	{
		// Example: column(field="Node",title="Node, Host") gives objtype "column", then field=Node
		// and title=Node, Host. A spec without "(" throws RuntimeException.
		int paren = spec.indexOf("(");
		int len = spec.length();
		if (paren == -1)
		{
			Utility.debug(5, "Bad column <" + spec + ">");
			throw new RuntimeException("Bad column:" + spec);
		}

		objtype = spec.substring(0, paren);
		// Drops the last character of the spec, which is expected to be the closing ')'.
		String props = spec.substring(paren + 1, len - 1);
		// Commas come back as tokens, so a quoted value that contains a comma can be rebuilt.
		StringTokenizer tokenizer = new StringTokenizer(props, ",", true);
		if (tokenizer.countTokens() < 1)
		{
			throw new RuntimeException("Bad view column:" + spec);
		}

		nvp = new Hashtable();
		while (tokenizer.hasMoreTokens())
		{
			String seg = tokenizer.nextToken();
			if (seg.equals(","))
			{
				continue;
			}
			// Example: segment title="Node has an open quote, so "," and then  Host" are appended,
			// restoring title="Node, Host".
			while (inQuote(seg) && tokenizer.hasMoreTokens())
			{
				seg += tokenizer.nextToken();
			}

			// A segment without "=" gives eq of -1, and substring then throws
			// StringIndexOutOfBoundsException.
			int eq = seg.indexOf("=");
			String name = seg.substring(0, eq);
			String val = seg.substring(eq + 1);
			// Removes one trailing ')' still left on a value before the quote stripping.
			if (val.endsWith(")"))
			{
				val = val.substring(0, val.length() - 1);
			}
			if ((val.startsWith("\"") && val.endsWith("\""))
					|| (val.startsWith("'") && val.endsWith("'")))
			{
				val = val.substring(1, val.length() - 1);
			}
			nvp.put(name, val);
		}

		fieldname = getStringAttrib("field", null);
		title = getStringAttrib("title", null);
	}


	/**
	 * True when the value right after the first "=" opens with a ' or " quote that has no matching
	 * quote later in the segment. Example: title="Node gives true; title="Node" or title= gives
	 * false.
	 */
	private static boolean inQuote(String seg)
	{
		int eq = seg.indexOf("=");
		if (eq == -1 || eq + 1 >= seg.length())
		{
			return false;
		}
		char q = seg.charAt(eq + 1);
		if (q != '"' && q != '\'')
		{
			return false;
		}
		return seg.indexOf(q, eq + 2) == -1;
	}


	String getType()
	{
		return objtype;
	}


	String getTitle()
	{
		return title;
	}


	String getFieldName()
	{
		return fieldname;
	}


	Hashtable getAttribs()
	{
		return nvp;
	}


	String getStringAttrib(String name, String def)
	{
		String v = (String) nvp.get(name);
		if (v == null)
		{
			return def;
		}
		return v;
	}


	/**
	 * Falls back to val both when the attribute is missing and when it does not parse as an int.
	 */
	int getIntAttrib(String name, int val)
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
			return val;
		}
	}


	/**
	 * Always writes the type "column" with only field and title. Other attributes are dropped, and
	 * a null field or title is written as the text null.
	 */
	String getWritable()
	{
		String out = new String();
		out = "column(field=\"" + getFieldName() + "\",title=\"" + getTitle() + "\")\n";
		return (out);
	}
}
