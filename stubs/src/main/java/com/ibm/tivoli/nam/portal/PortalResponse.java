// Stand-in for the portal server's response objects (the portal product is not available): a
// portlet render and action response that is also the HTTP servlet response.
package com.ibm.tivoli.nam.portal;

import java.io.CharArrayWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.CacheControl;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Collects what a portlet gives back: its markup (kept until the host puts it in the page), its
 * title, and after an action the next mode and the render parameters.
 */
public class PortalResponse extends HttpServletResponseWrapper implements RenderResponse, ActionResponse
{
    private final String _path;
    private final String _namespace;
    private final CharArrayWriter _markup = new CharArrayWriter();
    private final PrintWriter _writer = new PrintWriter(_markup);
    private String _title;
    private PortletMode _mode;
    private final Map<String, String[]> _renderParameters = new HashMap<String, String[]>();

    /**
     * @param path the portlet window's URL on the host (context path included)
     * @param namespace the prefix that keeps the window's names apart on the page
     */
    public PortalResponse(HttpServletResponse response, String path, String namespace)
    {
        super(response);
        _path = path;
        _namespace = namespace;
    }

    public PrintWriter getWriter()
    {
        return _writer;
    }

    public String getMarkup()
    {
        _writer.flush();
        return _markup.toString();
    }

    public void resetBuffer()
    {
        _writer.flush();
        _markup.reset();
    }

    public void reset()
    {
        resetBuffer();
    }

    /**
     * Always false, since the markup is only buffered, whereas a servlet response reports true
     * once output has been flushed.
     */
    public boolean isCommitted()
    {
        return false;
    }

    public void flushBuffer()
    {
        _writer.flush();
    }

    public OutputStream getPortletOutputStream()
    {
        throw new IllegalStateException("use getWriter()");
    }

    public PortletURL createRenderURL()
    {
        return new PortalURL(_path, false);
    }

    public PortletURL createActionURL()
    {
        return new PortalURL(_path, true);
    }

    /**
     * The Portlet API hands back a ResourceURL here; this stub throws.
     */
    public ResourceURL createResourceURL()
    {
        throw new UnsupportedOperationException("resource URLs");
    }

    public CacheControl getCacheControl()
    {
        return null;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setNextPossiblePortletModes(Collection<PortletMode> modes)
    {
    }

    public void addProperty(String name, String value)
    {
        addHeader(name, value);
    }

    public void setProperty(String name, String value)
    {
        setHeader(name, value);
    }

    public void addProperty(Cookie cookie)
    {
        addCookie(cookie);
    }

    public void addProperty(String name, Element element)
    {
    }

    public Element createElement(String name)
    {
        throw new UnsupportedOperationException("head elements");
    }

    public void setWindowState(WindowState state)
    {
    }

    public void setPortletMode(PortletMode mode)
    {
        _mode = mode;
    }

    /**
     * The mode the action asked for, or null.
     */
    public PortletMode getPortletMode()
    {
        return _mode;
    }

    public WindowState getWindowState()
    {
        return WindowState.NORMAL;
    }

    public void setRenderParameters(Map<String, String[]> parameters)
    {
        _renderParameters.clear();
        _renderParameters.putAll(parameters);
    }

    /**
     * A null value leaves the parameter out.
     */
    public void setRenderParameter(String name, String value)
    {
        if (value == null)
            _renderParameters.remove(name);
        else
            _renderParameters.put(name, new String[] { value });
    }

    public void setRenderParameter(String name, String[] values)
    {
        if (values == null)
            _renderParameters.remove(name);
        else
            _renderParameters.put(name, values);
    }

    public Map<String, String[]> getRenderParameterMap()
    {
        return _renderParameters;
    }

    public void removePublicRenderParameter(String name)
    {
    }

    /**
     * Events are dropped here, unlike the Portlet API, which passes them on to other portlets.
     */
    public void setEvent(QName name, Serializable value)
    {
    }

    public void setEvent(String name, Serializable value)
    {
    }

    public void sendRedirect(String location, String renderUrlParamName) throws java.io.IOException
    {
        sendRedirect(location);
    }
}
