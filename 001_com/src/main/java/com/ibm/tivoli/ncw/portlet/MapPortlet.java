/*
 * Renders a map view inside a dashboard portlet and lets the user set its name, sound URL, refresh
 * rate, height and customizer flag. doView reads the stored settings with defaults, checks that
 * the current user may open the map, and hands the embed parameters or an error key to
 * mapView.jsp. savePreferences is reached through the base class on saveButton and stores settings
 * only when a map name is present. A validation failure comes back to doEdit as an error parameter
 * shown in red.
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.icu.impl.ResourceBundleWrapper;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.servlets.MapViewHandler;
import com.velvedex.wave.utility.Utility;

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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MapPortlet extends NCWPortlet {
	
	protected String getTitleForEditMode(RenderRequest renderRequest) {
		Locale locale = I18NLocale.getLocale((HttpServletRequest) renderRequest);
		ResourceBundle resourceBundle = ResourceBundleWrapper.getBundle(
				"ncw.nl.portlet.MapPortlet", locale);
		return resourceBundle
				.getString("ncw.portlet.map.editPreferences.title");
	}

	public void doView(RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		response.setContentType("text/html");

		Map<String, String> parameters = new HashMap<String, String>();

		// Defaults apply when nothing is stored: map "Chicago", and an empty sound URL and refresh
		// rate.
		parameters.put("mapName", getParameterValue("mapName", request,
				"Chicago"));
		parameters.put("soundUrl", getParameterValue("soundUrl", request, ""));
		parameters.put("refreshRate", getParameterValue("refreshRate", request,
				""));

		String portletHeight = getParameterValue("height", request, "500");
		// Boolean.parseBoolean is true only for "true" in any case, so an empty or other value
		// leaves the customizer off; when it is on, the "500" default or stored height is replaced
		// by "100%".
		boolean useCustomizer = Boolean.parseBoolean(getParameterValue(
				"useCustomizer", request, ""));
		if (useCustomizer)
			portletHeight = "100%";
		try {
			request.setAttribute("portletHeight", portletHeight);
			request.setAttribute("useCustomizer", String.valueOf(useCustomizer));

			// Need to check if the map is accessible.
			String userName = request.getUserPrincipal().getName();
			String mapName = parameters.get("mapName");
			MapBox mapbox = MapBox.getInstance();
			// The error attributes hold message key strings rather than text; either way the page
			// is still forwarded to mapView.jsp.
			if (!mapbox.accessible(userName, mapName)) {
				request.setAttribute("error",
						"ncw.portlet.map.view.error.inaccessible");
			} else {
				Map params = MapViewHandler.getEmbedParametersForMapPortlet(
						(HttpServletRequest) request, parameters);

				// mapParams is set only for a non-null result, so the page may receive neither
				// params nor an error.
				if (params != null)
					request.setAttribute("mapParams", params);
			}
		} catch (NoSuchMapException nsme) {
			request.setAttribute("error", "ncw.portlet.map.view.error.noMap");
			Utility.printStackTrace(nsme);
		}
		forward("/portletpages/mapView.jsp", request, response);
	}

	public void doEdit(RenderRequest renderRequest, RenderResponse renderResponse)
			throws PortletException, IOException {
		MapPortletValueBean bean = new MapPortletValueBean();

		PortletValueBeanFiller.getInstance()
				.fillMapEditPortletValueBean(bean, renderRequest);
		renderRequest.setAttribute("portletBean", bean);

		String error = renderRequest.getParameter("error");
		if (error != null) {
			// The message is HTML-escaped before it is wrapped in red bold markup, e.g. a<b
			// becomes a&lt;b.
			error = "<font color=\"red\"><b>ERROR: </b>" + StringEscapeUtils.escapeHtml(error) + "</font>";
			renderRequest.setAttribute("error", error);
		}
		forward("/portletpages/mapEdit.jsp", renderRequest, renderResponse);
	}

	protected void savePreferences(ActionRequest actionRequest,
			ActionResponse actionResponse) throws ReadOnlyException,
			IOException, PortletModeException {
		PortletPreferences prefs = actionRequest.getPreferences();
		MapPortletValueBean valueBean = new MapPortletValueBean();
		PortletValueBeanFiller.getInstance()
				.fillProcessActionMapPortletValueBean(valueBean, actionRequest,
						actionResponse);

		boolean error = false;

		try {

			String mapName = valueBean.getMapName();
			// All six values are set before the map name check, so the check only decides whether
			// store runs.
			prefs.setValue("mapName",
					mapName);
			prefs.setValue("soundUrl", valueBean.getSoundUrl());
			prefs.setValue("refreshRate", valueBean.getRefreshRate());
			prefs.setValue("height", valueBean.getHeight());
			prefs.setValue("previousHeight", valueBean.getPreviousHeight());
			prefs.setValue("useCustomizer", String.valueOf(valueBean
					.isUseCustomizer()));

			// An empty map name skips store and the switch to view mode, leaving the user in edit
			// mode without an error parameter.
			if (StringUtils.isEmpty(mapName)) {
				error = true;
			}

			if (!error) {
				prefs.store();
				actionResponse.setPortletMode(PortletMode.VIEW);
			}
		} catch (ValidatorException ve) {
			actionResponse
					.setRenderParameter("error", URLEncoder.encode(ve.getMessage()));
		}

	}

}
