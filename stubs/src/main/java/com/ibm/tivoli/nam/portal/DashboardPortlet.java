// Stand-in for the portal product's dashboard portlet base class (com.ibm.tivoli.nam.portal),
// which is not available; only the members the project's portlets use.
package com.ibm.tivoli.nam.portal;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A portlet with the dashboard's extra edit mode (the administrator's shared defaults): that mode
 * renders as edit, and actions in either edit mode go to processEditAction.
 */
public abstract class DashboardPortlet extends GenericPortlet
{
    public static final PortletMode EDIT_DEFAULTS_MODE = new PortletMode("edit_defaults");

    protected void doDispatch(RenderRequest request, RenderResponse response) throws PortletException, IOException
    {
        if (EDIT_DEFAULTS_MODE.equals(request.getPortletMode()))
        {
            doEdit(request, response);
        }
        else
        {
            super.doDispatch(request, response);
        }
    }

    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException
    {
        PortletMode mode = request.getPortletMode();
        if (PortletMode.EDIT.equals(mode) || EDIT_DEFAULTS_MODE.equals(mode))
        {
            processEditAction(request, response);
        }
    }

    /**
     * Handles the edit form's submit; does nothing unless overridden.
     */
    protected void processEditAction(ActionRequest request, ActionResponse response) throws PortletException, IOException
    {
    }

    /**
     * The window's title: the "title" preference, else the portlet's configured title.
     */
    protected String getTitle(RenderRequest request)
    {
        return getParameterValue("title", request, super.getTitle(request));
    }

    /**
     * Includes the page (a path in the web application) in the portlet's output.
     */
    protected void forward(String path, RenderRequest request, RenderResponse response) throws PortletException, IOException
    {
        getPortletContext().getRequestDispatcher(path).include(request, response);
    }

    /**
     * The portlet's preference of that name; the default when it is not set or empty.
     */
    protected String getParameterValue(String name, PortletRequest request, String defaultValue)
    {
        PortletPreferences preferences = request.getPreferences();
        String value = preferences == null ? null : preferences.getValue(name, null);
        return (value == null || value.length() == 0) ? defaultValue : value;
    }
}
