package com.ibm.tivoli.ncw.portlet;

import com.ibm.tivoli.nam.portal.DashboardPortlet;

import java.io.IOException;
import java.util.Date;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;

/**
 * Base portlet that supplies the edit-mode title and the save/cancel handling. Subclasses supply
 * the edit title and the saving of preferences.
 */
public abstract class NCWPortlet extends DashboardPortlet
{
	/**
	 * Returns the title for the portlet in edit mode.
	 * @param request the RenderRequest.
	 * @return Title for the portlet.
	 */
	protected abstract String getTitleForEditMode(RenderRequest request);
	
	protected String getTitle(RenderRequest renderRequest)
	{
		if (isInAnyEditMode(renderRequest))
			return getTitleForEditMode(renderRequest);
		return super.getTitle(renderRequest);
	}
	
	protected boolean isInAnyEditMode(PortletRequest request)
	{
		PortletMode mode = request.getPortletMode();

		// Both the standard EDIT mode and the dashboard's edit-defaults mode count as editing.
		return PortletMode.EDIT.equals(mode) || DashboardPortlet.EDIT_DEFAULTS_MODE.equals(mode);
	}

	/**
	 * Override to save the current settings.
	 * @param actionRequest the ActionRequest.
	 * @param actionResponse the ActionResponse.
	 * @throws PortletException in the event of exception.
	 * @throws IOException in the event of exception.
	 */
	protected abstract void savePreferences(ActionRequest actionRequest, ActionResponse actionResponse)
		throws PortletException, IOException;
	
	protected void processEditAction(ActionRequest actionRequest, ActionResponse actionResponse)
        throws PortletException, IOException
    {
		// Save is checked first, so a request that carries both buttons saves. With neither
		// button, nothing happens.
		if (actionRequest.getParameter("saveButton") != null)
		{
	      savePreferences(actionRequest, actionResponse);        
		}
		else if (actionRequest.getParameter("cancelButton") != null)
		{
		  actionResponse.setPortletMode(PortletMode.VIEW);
		}
    }

	/**
	 * Returns an id built from the current time in milliseconds.
	 * @return a unique id.
	 */
	protected synchronized String getUniqueId() {
		// Two calls in the same millisecond return the same value. Being synchronized orders the
		// calls but does not make the ids distinct.
		return String.valueOf(new Date().getTime());
	}
}
