package com.velvedex.ncoweb.nova;

import java.util.Enumeration;

/**
 * Writes a Nova as an XML document that XMLSAXDataParser reads back: the Nova is the root
 * element (named by its type, "nova" if untyped), properties are attributes (values written
 * with toString; null values left out) and children are child elements.
 */
public class XMLDataStorer
{
    public String storeString(Nova nova)
    {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        store(nova, sb, "");
        return sb.toString();
    }

    private void store(Nova nova, StringBuffer sb, String indent)
    {
        // An untyped Nova reads back with type "nova".
        String name = nova.getType() == null ? "nova" : nova.getType();
        sb.append(indent).append('<').append(name);
        for (Enumeration<String> e = nova.getPropertyNames(); e.hasMoreElements();)
        {
            String property = e.nextElement();
            Object value = nova.getAttributeValueByName(property);
            if (value != null)
            {
                // Every value is written with toString and reads back as a String, so an Integer
                // 12 returns as "12".
                sb.append(' ').append(property).append("=\"").append(escape(value.toString())).append('"');
            }
        }
        if (nova.getNovaCount() == 0)
        {
            // Childless elements are self-closed, since no text is ever written.
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        for (int i = 0; i < nova.getNovaCount(); i++)
        {
            store(nova.getNovaAt(i), sb, indent + "  ");
        }
        sb.append(indent).append("</").append(name).append(">\n");
    }

    private static String escape(String text)
    {
        // "&" is replaced first so the entities added after it are not escaped again. Newline, CR
        // and tab become character references so the reader's attribute normalisation keeps them.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }
}
