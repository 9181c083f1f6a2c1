/*
 * Serves a portlet whose edit form saves validated preferences and whose view passes those
 * preferences to aelView.jsp as an embed string. savePreferences copies form values from a value
 * bean into PortletPreferences and checks required fields and the entity count. It stores the
 * preferences and switches to view mode only when every check passes. doView and doEdit forward to
 * JSPs, while getParameterString turns the preferences into a comma-separated name=value string,
 * dropping empty values, for AELUtils.getEntityViewString.
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.icu.impl.ResourceBundleWrapper;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.servlets.AELUtils;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ValidatorException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class AELPortlet extends NCWPortlet {

	/**
	 * Reassigned on every getTitleForEditMode call; no other method here reads it.
	 */
	ResourceBundle resourceBundle;

	protected String getTitleForEditMode(RenderRequest renderRequest) {
		Locale locale = I18NLocale.getLocale((HttpServletRequest) renderRequest);
		// The bundle follows the request's locale, so the edit-mode title is localized.
		resourceBundle = ResourceBundleWrapper.getBundle("ncw.nl.portlet.AELPortlet", locale);
		return resourceBundle.getString("ncw.portlet.ael.editPreferences.title");
	}

	protected void savePreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, so either
		// case keeps the default of 5; a value of -1 turns the limit off below.
		int maxEntitiesLimit = Integer.parseInt("5");
		try{
			maxEntitiesLimit = Integer.parseInt(WebtopProps.getInstance().getProperty("ael.editForm.entities.selection.maxlimit"));
		}
		catch (NumberFormatException nfe) {
			LogFile.println("Unable to retrieve value for: " + "ael.editForm.entities.selection.maxlimit" + " faling back to the default value");
		}
		PortletPreferences prefs = actionRequest.getPreferences();
		AELPortletValueBean valueBean = new AELPortletValueBean();
		// The filler copies the submitted form into valueBean; every preference below is set from
		// it before validation, but prefs.store persists them only when no error is found.
		PortletValueBeanFiller.getInstance().fillProcessActionPortletValueBean(valueBean, actionRequest, actionResponse);
		try {
			boolean error = false;
			prefs.setValue("title", valueBean.getTitle());
			List entities = valueBean.getEntities();

			// The list is joined into one value, e.g. [A, B] becomes "A,B", which doView splits
			// again on commas.
			String entitiesString = StringUtils.join(entities.iterator(), ",");
			String filter = valueBean.getFilter();
			String view = valueBean.getView();
			String transientEntityName = valueBean.getTransientName();
			prefs.setValue("entities", entitiesString);
			prefs.setValue("prevEntities", valueBean.getEntitiesPrevSel());
			prefs.setValue("filter", filter);
			prefs.setValue("view", view);
			prefs.setValue("transientname", transientEntityName);
			prefs.setValue("metric", valueBean.getMetricFunction());
			prefs.setValue("metricof", valueBean.getMetricField());
			prefs.setValue("showinframe", valueBean.getShowInFrame());
			prefs.setValue("maximizeBox", valueBean.getMaximizeBox());
			prefs.setValue("cols", valueBean.getCols());
			prefs.setValue("showtitlebar", valueBean.getShowTitleBar());
			prefs.setValue("showmenubar", valueBean.getShowMenuBar());
			prefs.setValue("showtoolbar", valueBean.getShowToolBar());
			prefs.setValue("showfiltersviews", valueBean.getShowFiltersViews());
			prefs.setValue("showsummarybar", valueBean.getShowSummaryBar());
			prefs.setValue("showstatusbar", valueBean.getShowStatusBar());
			prefs.setValue("eventlistclickaction", valueBean.getEventListClickAction());
			prefs.setValue("eventlistdoubleclickaction", valueBean.getEventListDoubleClickAction());
			prefs.setValue("eventlistdoubleclickactionmodified", valueBean.getEventListDoubleClickActionModified());
			prefs.setValue("height", valueBean.getHeight());
			prefs.setValue("datasource", valueBean.getDatasource());
			prefs.setValue("previousHeight", valueBean.getPreviousHeight());
			prefs.setValue("useCustomizer", String.valueOf(valueBean.isUseCustomizer()));

			// A transient entity needs a filter, a view and a name; otherwise at least one entity
			// is needed and, unless the limit is -1, no more than the limit, e.g. 6 entities with
			// limit 5 sets VALIDATION_ERROR_entity_selection_limit. Each check sets its own render
			// parameter, so several errors can be reported at once.
			if (valueBean.isUsingTransientEntity()) {
				if (StringUtils.isEmpty(filter)) {
					error = true;
					actionResponse.setRenderParameter("VALIDATION_ERROR_filter", "error.required.field");
				}	
				
				if (StringUtils.isEmpty(view)) {
					error = true;
					actionResponse.setRenderParameter("VALIDATION_ERROR_view", "error.required.selected.value");
				}
				if (StringUtils.isEmpty(transientEntityName)) {
					error = true;
					actionResponse.setRenderParameter("VALIDATION_ERROR_transientEntityName", "error.required.field");
				}
			} else {
				int entitySize = entities.size();
				if (entities == null || entitySize <= 0) {
					error = true;
					actionResponse.setRenderParameter("VALIDATION_ERROR_entity", "error.required.select");
				} else if (maxEntitiesLimit != -1 && entitySize > maxEntitiesLimit){
					error = true;
					actionResponse.setRenderParameter("VALIDATION_ERROR_entity_selection_limit", "error.entity.selection.limit");
				}
			}
			// A height is required only when the customizer is off.
			if(!valueBean.isUseCustomizer() && StringUtils.isEmpty(valueBean.getHeight())){
				error = true;
	    		actionResponse.setRenderParameter("VALIDATION_ERROR_height", "error.required.field");	    		
			}
			
			// On any error nothing is stored and the portlet stays in its current mode, with the
			// VALIDATION_ERROR_* parameters available to the next render.
			if(!error){	
	    		prefs.store();
		    	actionResponse.setPortletMode(PortletMode.VIEW);
			}
		} catch (ValidatorException ve) {
			// store throws ValidatorException when a preferences validator rejects the values; its
			// message is URL-encoded into the error render parameter.
			actionResponse.setRenderParameter("error", URLEncoder.encode(ve.getMessage()));
		}
	}

	public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		response.setContentType("text/html");

		// The div id appends getUniqueId() to a fixed prefix and reaches the JSP as the divid
		// attribute.
		String divId = "com.ibm.tivoli.ncw.applets.AEL." + getUniqueId();
		request.setAttribute("divid", divId);
		String entitiesString = getParameterValue("entities", request, PortletData.DEFAULT_ENTITY);
		String entities[] = Utility.listToStrings(entitiesString, ",");
		try {
			// If building the embed string throws, the error is printed and the JSP is still
			// forwarded, but without the entityNames, portletNamespace, embedString or
			// useCustomizer attributes.
			String embedString = AELUtils.getEntityViewString(getParameterString(request, response), (HttpServletRequest) request);
			request.setAttribute("entityNames", entities);
			request.setAttribute("portletNamespace", response.getNamespace());
			request.setAttribute("embedString", embedString);
			request.setAttribute("useCustomizer", Boolean.valueOf(isUseCustomizer(request)));
		} catch (Exception e) {
			Utility.printStackTrace(e);
		}

		forward("/portletpages/aelView.jsp", request, response);
	}

	public void doEdit(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		renderResponse.setContentType("text/html");
		AELPortletValueBean valueBean = new AELPortletValueBean();
		PortletValueBeanFiller.getInstance().fillAELEditPortletValueBean(valueBean, renderRequest);
		String title = renderRequest.getParameter("title");
		// An empty or missing title parameter falls back to the portlet's own title.
		if (StringUtils.isEmpty(title)) {
			title = super.getTitle(renderRequest);
		}
		valueBean.setTitle(title);
		renderRequest.setAttribute("portletBean", valueBean);
		forward("/portletpages/aelEdit.jsp", renderRequest, renderResponse);
	}

	private String getParameterString(RenderRequest renderRequest, RenderResponse renderResponse) {
		// Collects name to value pairs for the embed string; each entry goes through
		// addStringValue, so empty values never enter the map.
		Map parameterMap = new HashMap();
		addPreferncesValue("entities", renderRequest, PortletData.DEFAULT_ENTITY, parameterMap);
		addPreferncesValue("datasource", renderRequest, "", parameterMap);
		addPreferncesValue("filter", renderRequest, "", parameterMap);
		addPreferncesValue("view", renderRequest, "", parameterMap);
		addPreferncesValue("transientname", renderRequest, "", parameterMap);
		addPreferncesValue("metric", renderRequest, "", parameterMap);
		addPreferncesValue("metricof", renderRequest, "", parameterMap);

		addPreferncesValue("showtitlebar", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);
		addPreferncesValue("showmenubar", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);
		addPreferncesValue("showtoolbar", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);
		addPreferncesValue("showfiltersviews", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);
		addPreferncesValue("showsummarybar", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);
		addPreferncesValue("showstatusbar", renderRequest, PortletData.DEFAULT_SHOW_TOOLBARS, parameterMap);

		String showAsMonitorBox = getParameterValue("showinframe", renderRequest, PortletData.DEFAULT_SHOWAS_MONITORBOX);
		addStringValue("showinframe", showAsMonitorBox, parameterMap);

		addStringValue("portletNamespace", renderResponse.getNamespace(), parameterMap);
		addStringValue("isPortlet", "true", parameterMap);

		String clickAction = getParameterValue("eventlistclickaction", renderRequest, PortletData.DEFAULT_EVENTLIST_CLICK_ACTION);
		addStringValue("eventlistclickaction", clickAction, parameterMap);

		String eventListDoubleClickActionModified = getParameterValue("eventlistdoubleclickactionmodified", renderRequest, PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION_MODIFIED);
		String defaultParam = PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION;
		// Once the double-click action has been modified, its default becomes empty, so an absent
		// value is left out instead of being replaced by the default action.
		if (Boolean.valueOf(eventListDoubleClickActionModified).booleanValue()) {
			defaultParam = "";
		}
		String doubleclickAction = getParameterValue("eventlistdoubleclickaction", renderRequest, defaultParam);
		addStringValue("eventlistdoubleclickaction", doubleclickAction, parameterMap);

		String maximizeBox = getParameterValue("maximizeBox", renderRequest, PortletData.DEFAULT_MAXIMIZE_AEL_MONITORBOX);
		addStringValue("maximizeBox", maximizeBox, parameterMap);

		// Height example: 500 by default; 100% when the customizer is in use; with showinframe
		// "true" and maximizeBox "false", height and width are both emptied and so left out of the
		// map.
		String height = getParameterValue("height", renderRequest, "500");
		String width = "100%";
		if (isUseCustomizer(renderRequest)) {
			height = "100%";
		}
		if ("true".equals(showAsMonitorBox) && "false".equals(maximizeBox)){
			height = "";
			width = "";
		}
		
		addStringValue("width", width, parameterMap);
		addStringValue("height", height, parameterMap);
		
		addStringValue("cols", getParameterValue("cols", renderRequest, ""), parameterMap);

		// HashMap.toString gives {k1=v1, k2=v2}; cutting the first and last characters leaves
		// k1=v1, k2=v2, in no fixed order, with entities as the quoted value, e.g. entities="A,B".
		String parameters = parameterMap.toString();
		return parameters.substring(1, parameters.length() - 1);
	}

	/**
	 * Reduces to useCustomizer || height empty: useCustomizer false with height "" gives true, and
	 * false with height 500 gives false.
	 */
	private boolean isUseCustomizer(RenderRequest renderRequest) {
		String height = getParameterValue("height", renderRequest, "");
		boolean useCustomizer = Boolean.parseBoolean(getParameterValue("useCustomizer", renderRequest, ""));
		return useCustomizer || (!useCustomizer && StringUtils.isEmpty(height));
	}

	/**
	 * Null and empty values are skipped, so the map holds only parameters that have text.
	 */
	private void addStringValue(String parameterName, String parameterValue, Map parameterMap) {
		if (parameterValue != null && parameterValue.length() > 0) {
			parameterMap.put(parameterName, parameterValue);
		}
	}

	private void addPreferncesValue(String parameterName, RenderRequest renderRequest, String defaultValue, Map parameterMap) {
		String parameterValue = getParameterValue(parameterName, renderRequest, defaultValue);
		// Quoting makes the entities value at least two characters long, so addStringValue never
		// skips it, even when the list is empty.
		if ("entities".equals(parameterName)) {
			parameterValue = "\"" + parameterValue + "\"";
		}
		addStringValue(parameterName, parameterValue, parameterMap);
	}
}
