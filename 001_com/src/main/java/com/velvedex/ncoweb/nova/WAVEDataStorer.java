package com.velvedex.ncoweb.nova;

import java.util.Enumeration;

/**
 * Writes a Nova as WAVE text that WAVEDataParser reads back. Each node starts a line:
 * <pre>
 * type(name="value",count=12)
 * {
 * child(name="x")
 * }
 * </pre>
 * Integer values are written bare, every other value as a quoted string (with '\' and '"'
 * escaped by '\'); null values are left out. An untyped Nova without properties and with other
 * than one child is written as its children one after the other, which the parser reads back as
 * such a Nova.
 */
public class WAVEDataStorer
{
    public String storeString(Nova nova)
    {
        StringBuffer sb = new StringBuffer();
        // This mirrors the parser's unwrapping: the children written one after another read back
        // as an untyped holder. With exactly one child it would read back as that child, so the
        // Nova is written whole instead.
        if (nova.getType() == null && !nova.getPropertyNames().hasMoreElements() && nova.getNovaCount() != 1)
        {
            for (int i = 0; i < nova.getNovaCount(); i++)
            {
                store(nova.getNovaAt(i), sb);
            }
        }
        else
        {
            store(nova, sb);
        }
        return sb.toString();
    }

    private void store(Nova nova, StringBuffer sb)
    {
        if (nova.getType() != null)
        {
            sb.append(nova.getType());
        }
        boolean first = true;
        for (Enumeration<String> e = nova.getPropertyNames(); e.hasMoreElements();)
        {
            String name = e.nextElement();
            Object value = nova.getAttributeValueByName(name);
            if (value == null)
            {
                continue;
            }
            // Null values were skipped above, so "first" counts only properties that are written.
            sb.append(first ? "(" : ",").append(name).append('=');
            first = false;
            if (value instanceof Integer)
            {
                // Integers are written bare so they read back as Integer. Every other value reads
                // back as a String.
                sb.append(value);
            }
            else
            {
                // Backslashes are escaped before quotes. The other order would double the
                // backslash added in front of each quote.
                sb.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        if (!first)
        {
            sb.append(')');
        }
        sb.append('\n');
        // An untyped Nova with no written properties gets braces even when it has no children,
        // because the parser needs '(' or '{' to read an untyped node.
        if (nova.getNovaCount() > 0 || (nova.getType() == null && first))
        {
            sb.append("{\n");
            for (int i = 0; i < nova.getNovaCount(); i++)
            {
                store(nova.getNovaAt(i), sb);
            }
            sb.append("}\n");
        }
    }
}
