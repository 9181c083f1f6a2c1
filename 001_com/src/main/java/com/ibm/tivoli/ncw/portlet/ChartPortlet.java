/*
 * Lets a user pick a chart template and size for a dashboard portlet and renders that chart. The
 * NCWPortlet base calls getTitleForEditMode while in edit or edit-defaults mode, and it calls
 * savePreferences when the edit form posts saveButton. doEdit reloads chart definitions before
 * filling the form bean. doView rebuilds the bean from stored parameters with default sizes for
 * chartView.jsp.
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.icu.impl.ResourceBundleWrapper;
import com.velvedex.dash.charts.config.ChartDefinitionDirInfo;
import com.velvedex.dash.charts.config.ChartDefinitionLoader;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.utility.WebtopProps;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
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

public class ChartPortlet extends NCWPortlet
{ 
    protected String getTitleForEditMode(RenderRequest renderRequest)
    {
    	Locale locale = I18NLocale.getLocale((HttpServletRequest) renderRequest);
		// The title comes from the ChartPortlet bundle in the request locale; a missing key makes
		// getString throw.
		ResourceBundle resourceBundle = ResourceBundleWrapper.getBundle(
				"ncw.nl.portlet.ChartPortlet", locale);
        return resourceBundle.getString("ncw.portlet.chart.editPreferences.title");
    }

    protected void savePreferences(ActionRequest actionRequest, ActionResponse actionResponse)
        throws PortletException, IOException
    {
        PortletPreferences prefs = actionRequest.getPreferences();
        ChartPortletValueBean valueBean = new ChartPortletValueBean();
        PortletValueBeanFiller.getInstance().fillPortletValueBeanForChartProcessAction(valueBean, actionRequest, actionResponse);
        
        try
        {
        	boolean error = false;
        	// All four values are set on the preferences before the template check, but they only
        	// persist if store runs.
        	prefs.setValue("chartTemplate", valueBean.getChartTemplate());
        	prefs.setValue("description", valueBean.getDescription());
        	prefs.setValue("width", valueBean.getWidth());
        	prefs.setValue("height", valueBean.getHeight());

        	// An empty template blocks both the store and the switch to view mode, so the user
        	// stays on the edit page; no error parameter is set in that case.
        	if (StringUtils.isEmpty(valueBean.getChartTemplate())) {
        		error = true;
        	}
        	
        	if (!error) {
        		prefs.store();
        		actionResponse.setPortletMode(PortletMode.VIEW);
        	}
        }
        catch (ValidatorException ve)
        {   
        	// A validator rejection leaves the mode unchanged and passes its URL-encoded message
        	// to the next render as the error parameter.
        	actionResponse.setRenderParameter("error", URLEncoder.encode(ve.getMessage()));
        }
    }
    
    public void doView(RenderRequest request, RenderResponse response)
    	throws PortletException, IOException
    {
    	response.setContentType("text/html");
    	ChartPortletValueBean valueBean = new ChartPortletValueBean();
    	valueBean.setChartTemplate(getParameterValue("chartTemplate", request, ""));
    	valueBean.setDescription(getParameterValue("description", request,""));
    	valueBean.setWidth(getParameterValue("width", request, PortletData.DEFAULT_CHART_WIDTH));
    	valueBean.setHeight(getParameterValue("height", request, PortletData.DEFAULT_CHART_HEIGHT));
    	// The bean is published only when a template is set, so an unconfigured portlet reaches
    	// chartView.jsp with no portletBean attribute.
    	if (!StringUtils.isEmpty(valueBean.getChartTemplate()))
    		request.setAttribute("portletBean", valueBean);
    	forward("/portletpages/chartView.jsp", request, response);
    }
    
    public void doEdit(RenderRequest renderRequest, RenderResponse renderResponse)
    	throws PortletException, IOException
    {
        renderResponse.setContentType("text/html");
        // Runs on each edit render, ahead of the bean filler.
        reloadCharts();
        
        ChartPortletValueBean valueBean = new ChartPortletValueBean();
        PortletValueBeanFiller.getInstance().fillPortletValueBeanForChartEditMode(valueBean, renderRequest);
        renderRequest.setAttribute("portletBean", valueBean);

        forward("/portletpages/chartEdit.jsp", renderRequest, renderResponse);
    }
    
    private void reloadCharts() {
    	PortletData portletData = PortletData.getPortletObject();
		// Drops whatever the shared PortletData holds under "Charts", refreshes the directory info
		// for the charts.definitions.directory property, then initialises a new
		// ChartDefinitionLoader; the loader instance is not kept after init.
		portletData.removeAll("Charts");
		ChartDefinitionDirInfo chartDefDirInfo = new ChartDefinitionDirInfo(
				WebtopProps.getInstance().getFileProperty(
						"charts.definitions.directory"));
		chartDefDirInfo.update();
		ChartDefinitionLoader chartDefloader = new ChartDefinitionLoader();
		chartDefloader.init();

    }
}
