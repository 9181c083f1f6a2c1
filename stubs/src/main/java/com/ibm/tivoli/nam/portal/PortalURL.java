// Stand-in for the portal server's portlet URLs (the portal product is not available).
package com.ibm.tivoli.nam.portal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;

/**
 * A render or action URL of a portlet window on the portal host servlet:
 * {@code <host path>?portal.action=1&portal.mode=edit&name=value...}.
 */
public class PortalURL implements PortletURL
{
    private final String _path;
    private final boolean _action;
    private PortletMode _mode;
    private final Map<String, String[]> _parameters = new LinkedHashMap<String, String[]>();

    public PortalURL(String path, boolean action)
    {
        _path = path;
        _action = action;
    }

    /**
     * The state is ignored, so the URL always keeps the normal window state; the Portlet API's
     * setWindowState puts the requested state in the URL.
     */
    public void setWindowState(WindowState state)
    {
    }

    public void setPortletMode(PortletMode mode)
    {
        _mode = mode;
    }

    public PortletMode getPortletMode()
    {
        return _mode;
    }

    public WindowState getWindowState()
    {
        return WindowState.NORMAL;
    }

    public void removePublicRenderParameter(String name)
    {
    }

    public void setParameter(String name, String value)
    {
        _parameters.put(name, new String[] { value });
    }

    public void setParameter(String name, String[] values)
    {
        _parameters.put(name, values);
    }

    public void setParameters(Map<String, String[]> parameters)
    {
        _parameters.clear();
        _parameters.putAll(parameters);
    }

    /**
     * Ignored, so the URL keeps the host's scheme; in the Portlet API, true asks for a secure
     * connection for this URL.
     */
    public void setSecure(boolean secure)
    {
    }

    public Map<String, String[]> getParameterMap()
    {
        return _parameters;
    }

    public void write(Writer out) throws IOException
    {
        out.write(toString());
    }

    public void write(Writer out, boolean escapeXML) throws IOException
    {
        out.write(escapeXML ? toString().replace("&", "&amp;") : toString());
    }

    public void addProperty(String name, String value)
    {
    }

    public void setProperty(String name, String value)
    {
    }

    public String toString()
    {
        StringBuffer url = new StringBuffer(_path);
        char separator = '?';
        if (_action)
        {
            url.append(separator).append(PortalHostServlet.ACTION_PARAMETER).append("=1");
            separator = '&';
        }
        if (_mode != null)
        {
            url.append(separator).append(PortalHostServlet.MODE_PARAMETER).append('=').append(_mode);
            separator = '&';
        }
        for (Iterator i = _parameters.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            String[] values = (String[]) entry.getValue();
            for (int j = 0; values != null && j < values.length; j++)
            {
                url.append(separator).append(encode((String) entry.getKey())).append('=').append(encode(values[j]));
                separator = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
