<%@ page contentType="text/javascript; charset=UTF-8" import="java.util.Enumeration,java.util.ResourceBundle,com.velvedex.ncw.i18n.I18NLocale" %><%!
    // A JavaScript string literal of value
    private static String jsString(String value)
    {
        StringBuffer buffer = new StringBuffer("\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') buffer.append('\\').append(c);
            else if (c == '\n') buffer.append("\\n");
            else if (c == '<') buffer.append("\\x3c");
            else if (c != '\r') buffer.append(c);
        }
        return buffer.append('"').toString();
    }
%><%
    // The strings of the resource bundle named by "resourcename" for the user's locale, for the
    // admin page scripts; without such a bundle the scripts use their English defaults.
    ResourceBundle bundle = null;
    try
    {
        bundle = ResourceBundle.getBundle(request.getParameter("resourcename"), I18NLocale.getLocale(request));
    }
    catch (Exception e)
    {
    }
%>
var NCOWebtopStrings = new Object();
<%
    if (bundle != null)
    {
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
%>NCOWebtopStrings[<%= jsString(key) %>] = <%= jsString(bundle.getString(key)) %>;
<%
        }
    }
%>
function NCOWebtopGetString(key, defaultValue)
{
    var value = NCOWebtopStrings[key];
    return (value == null) ? defaultValue : value;
}
