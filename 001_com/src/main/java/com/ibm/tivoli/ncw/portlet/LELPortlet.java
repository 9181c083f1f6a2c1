/*
 * Shows the page at /lwsel/lwsel.jsp inside an IFramePortlet frame for one chosen entity. In edit
 * or edit-defaults mode it swaps in a localized title and handles the edit form. The save button
 * stores the entity and size settings, and the cancel button returns to view mode. When rendering,
 * getRequestQueryParameterMap builds the entityname and isPortlet parameters for the inherited
 * frame logic.
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.icu.impl.ResourceBundleWrapper;
import com.ibm.tivoli.nam.portal.DashboardPortlet;
import com.ibm.tivoli.nam.portal.IFramePortlet;
import com.velvedex.ncw.i18n.I18NLocale;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;
import javax.servlet.http.HttpServletRequest;

public class LELPortlet extends IFramePortlet
{
  /**
   * Relative to the web context; getUrl prepends the context path.
   */
  private String LEL_PATH = "/lwsel/lwsel.jsp";

  protected String getTitle(RenderRequest renderRequest)
  {
	PortletMode mode = renderRequest.getPortletMode();
    if (PortletMode.EDIT.equals(mode) || DashboardPortlet.EDIT_DEFAULTS_MODE.equals(mode))
    {
    	Locale locale = I18NLocale.getLocale((HttpServletRequest) renderRequest);
		ResourceBundle resourceBundle = ResourceBundleWrapper.getBundle(
				"ncw.nl.portlet.LELPortlet", locale);
        return resourceBundle.getString("ncw.portlet.lel.editPreferences.title");
    }
    return super.getTitle(renderRequest);
  }
  
  protected void processEditAction(ActionRequest actionRequest, ActionResponse actionResponse)
      throws PortletException, IOException
  {
	PortletMode mode = actionRequest.getPortletMode() ;      
	  // Outside edit and edit-defaults mode the action is ignored, as it also is when neither
	  // button parameter is present.
	  if (PortletMode.EDIT.equals(mode) || DashboardPortlet.EDIT_DEFAULTS_MODE.equals(mode)) {
		if (actionRequest.getParameter("saveButton") != null)
		{
	      savePreferences(actionRequest, actionResponse);        
		}
		else if (actionRequest.getParameter(Constants.EDIT_FORM_BUTTON_NAME_CANCEL) != null)
		{
		  actionResponse.setPortletMode(PortletMode.VIEW);
		}
	  }
  }

  private void savePreferences(ActionRequest actionRequest, ActionResponse actionResponse)
      throws ReadOnlyException, IOException, PortletModeException
  {
    PortletPreferences prefs = actionRequest.getPreferences();
    // The entity is read straight from the request rather than from the filled bean, and it alone
    // decides whether anything is saved.
    String entity = actionRequest.getParameter("entity");
    PortletValueBean valueBean = new PortletValueBean();
    PortletValueBeanFiller.getInstance().fillPortletValueBeanForLELProcessAction(valueBean, actionRequest, actionResponse);
    try
    {
      // With an empty or missing entity nothing is stored and the mode stays as it is, with no
      // error parameter set.
      if (entity != null && entity.length()  > 0)
      {
      	prefs.setValue("entity", entity);
    	prefs.setValue("height", valueBean.getHeight());
    	prefs.setValue("previousHeight", valueBean.getPreviousHeight());
      	prefs.setValue("useCustomizer", String.valueOf(valueBean.isUseCustomizer()));
      	prefs.store();
      	actionResponse.setPortletMode(PortletMode.VIEW);
      }
    }
    catch (ValidatorException ve)
    {	
      // A validation failure from store is reported to the next render as a URL-encoded error
      // parameter.
      actionResponse.setRenderParameter("error", URLEncoder.encode(ve.getMessage()));
    }
  }
  
  public void doEdit(RenderRequest renderRequest, RenderResponse renderResponse)
		throws PortletException, IOException {
	renderResponse.setContentType("text/html");
	PortletValueBean valueBean = new PortletValueBean();
	PortletValueBeanFiller.getInstance().fillLELEditPortletValueBean(valueBean,renderRequest);
	renderRequest.setAttribute("portletBean", valueBean);
	forward("/portletpages/lelEdit.jsp", renderRequest, renderResponse);
  }
	  
  protected Map getRequestQueryParameterMap(RenderRequest renderRequest)
  {
    Map<String, String> parameters = new HashMap<String, String>();
    PortletPreferences preferences = renderRequest.getPreferences();
    // The entity falls back in three steps: the stored preference, then the init parameter
    // "entity", then PortletData.DEFAULT_ENTITY; an empty string at any step counts as unset.
    String entity = preferences.getValue("entity", "");
    if (entity == null || entity.length() <= 0)
    {
      entity = getInitParameter("entity");
    }
    if (entity == null || entity.length() <= 0)
    {
      entity = PortletData.DEFAULT_ENTITY;
    }
    parameters.put("entityname", entity);
    parameters.put("isPortlet", "true");
    return parameters;
  }
  
  protected String getUrl(RenderRequest renderRequest)
  {
    // For a context path of "/ctx" this returns "/ctx/lwsel/lwsel.jsp".
    return renderRequest.getContextPath() + LEL_PATH;
  }

}
