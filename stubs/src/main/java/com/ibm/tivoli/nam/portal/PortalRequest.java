// Stand-in for the portal server's request objects (the portal product is not available): a
// portlet render and action request that is also the HTTP servlet request, as the project's
// portlets cast it to one.
package com.ibm.tivoli.nam.portal;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The portlet's view of the HTTP request: its own parameters (the action's form fields, or the
 * render parameters), mode and preferences; everything else is the HTTP request's.
 */
public class PortalRequest extends HttpServletRequestWrapper implements RenderRequest, ActionRequest
{
    private final String _windowId;
    private final PortletMode _mode;
    private final Map<String, String[]> _parameters;
    private final PortletPreferences _preferences;

    public PortalRequest(HttpServletRequest request, String windowId, PortletMode mode, Map<String, String[]> parameters,
        PortletPreferences preferences)
    {
        super(request);
        _windowId = windowId;
        _mode = mode;
        _parameters = parameters;
        _preferences = preferences;
    }

    public String getParameter(String name)
    {
        String[] values = _parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getParameterValues(String name)
    {
        return _parameters.get(name);
    }

    public Map<String, String[]> getParameterMap()
    {
        return Collections.unmodifiableMap(_parameters);
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(_parameters.keySet());
    }

    public Map<String, String[]> getPrivateParameterMap()
    {
        return getParameterMap();
    }

    public Map<String, String[]> getPublicParameterMap()
    {
        return new HashMap<String, String[]>();
    }

    public PortletMode getPortletMode()
    {
        return _mode;
    }

    public WindowState getWindowState()
    {
        return WindowState.NORMAL;
    }

    public boolean isWindowStateAllowed(WindowState state)
    {
        return true;
    }

    public boolean isPortletModeAllowed(PortletMode mode)
    {
        return true;
    }

    public PortletPreferences getPreferences()
    {
        return _preferences;
    }

    /**
     * Unlike the Portlet API, where getPortletSession() creates a session when none exists and so
     * never gives null, this stub always returns null.
     */
    public PortletSession getPortletSession()
    {
        return null;
    }

    public PortletSession getPortletSession(boolean create)
    {
        return null;
    }

    public String getProperty(String name)
    {
        return getHeader(name);
    }

    public Enumeration<String> getProperties(String name)
    {
        return getHeaders(name);
    }

    public Enumeration<String> getPropertyNames()
    {
        return getHeaderNames();
    }

    /**
     * The Portlet API gives the portal's context here; this stub returns null.
     */
    public PortalContext getPortalContext()
    {
        return null;
    }

    public String getResponseContentType()
    {
        return "text/html";
    }

    public Enumeration<String> getResponseContentTypes()
    {
        return Collections.enumeration(Collections.singletonList("text/html"));
    }

    public String getWindowID()
    {
        return _windowId;
    }

    public String getETag()
    {
        return null;
    }

    public InputStream getPortletInputStream()
    {
        // the form fields have been read as parameters
        throw new IllegalStateException("form data already read");
    }
}
