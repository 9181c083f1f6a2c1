/*
 * Carries a chart portlet's chosen template, its description and a list of label/value pairs for
 * chart options; width and height come from PortletValueBean, which ChartPortlet reads for its
 * size preferences.
 */
package com.ibm.tivoli.ncw.portlet;

import java.util.List;

import org.apache.struts.util.LabelValueBean;

public class ChartPortletValueBean extends PortletValueBean
{
	private String chartTemplate;
	private String description;
	private List<LabelValueBean> allCharts;
	
	public List<LabelValueBean> getAllCharts() {
		return allCharts;
	}
	public void setAllCharts(List<LabelValueBean> allCharts) {
		this.allCharts = allCharts;
	}
	public String getChartTemplate() {
		return chartTemplate;
	}
	public void setChartTemplate(String chartTemplate) {
		this.chartTemplate = chartTemplate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
