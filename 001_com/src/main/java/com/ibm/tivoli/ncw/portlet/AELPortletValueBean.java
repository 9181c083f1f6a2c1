/*
 * Holds the edit and display settings of an event-list portlet as plain JavaBean properties on top
 * of PortletValueBean. These include a filter, view and transient name, metric function and field
 * choices, click and double-click actions, show-or-hide switches for each bar, and two pairs of
 * entity lists. Each setter only stores its argument and each getter only returns it, so the bean
 * does no checking or conversion. isUsingTransientEntity is the one method that derives a value
 * from the stored fields.
 */
package com.ibm.tivoli.ncw.portlet;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AELPortletValueBean extends PortletValueBean {

	/**
	 * The show and maximize settings are held as strings, not booleans, so whatever text the
	 * caller supplies comes back unchanged and any parsing is left to the reader.
	 */
	private String showInFrame;
	private String maximizeBox;
	private String filter;
	private String view;
	/**
	 * The list fields use the raw List type with no element type, so callers must cast what they
	 * take out.
	 */
	private List allViews;
	private String transientName;
	private String metricFunction;
	private String metricField;
	private List allMetricFunctions;
	private List allMetricFields;
	private String cols;
	private String showTitleBar;
	private String showMenuBar;
	private String showToolBar;
	private String showFiltersViews;
	private String showSummaryBar;
	private String showStatusBar;
	private String eventlistclickaction;
	private String eventlistdoubleclickaction;
	/**
	 * Stored separately from eventlistdoubleclickaction; neither setter touches the other field.
	 */
	private String eventlistdoubleclickactionmodified;
	private List allClickActions;
	/**
	 * entitiesAvail, entitiesSel, availableEntities and selectedEntities are four independent
	 * fields with their own accessors; setting one list never updates another.
	 */
	private List entitiesAvail;
	private List entitiesSel;
	private List availableEntities;
	private List selectedEntities;

	/**
	 * Unlike the entity lists, the previous selection is held as a single String.
	 */
	private String entitiesPrevSel;

	public String getShowInFrame() {
		return showInFrame;
	}

	public void setShowInFrame(String showInFrame) {
		this.showInFrame = showInFrame;
	}

	public String getCols() {
		return cols;
	}

	public void setCols(String cols) {
		this.cols = cols;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public List getAllMetricFields() {
		return allMetricFields;
	}

	/**
	 * Like every list setter here, this stores the caller's list itself rather than a copy, so
	 * later changes to that list show through the getter.
	 */
	public void setAllMetricFields(List allMetricFields) {
		this.allMetricFields = allMetricFields;
	}

	public List getAllMetricFunctions() {
		return allMetricFunctions;
	}

	public void setAllMetricFunctions(List allMetricFunctions) {
		this.allMetricFunctions = allMetricFunctions;
	}

	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	public String getMetricFunction() {
		return metricFunction;
	}

	public void setMetricFunction(String metricFunction) {
		this.metricFunction = metricFunction;
	}

	public String getTransientName() {
		return transientName;
	}

	public void setTransientName(String transientName) {
		this.transientName = transientName;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getShowFiltersViews() {
		return showFiltersViews;
	}

	public void setShowFiltersViews(String showFiltersViews) {
		this.showFiltersViews = showFiltersViews;
	}

	public String getShowMenuBar() {
		return showMenuBar;
	}

	public void setShowMenuBar(String showMenuBar) {
		this.showMenuBar = showMenuBar;
	}

	public String getShowStatusBar() {
		return showStatusBar;
	}

	public void setShowStatusBar(String showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	public String getShowSummaryBar() {
		return showSummaryBar;
	}

	public void setShowSummaryBar(String showSummaryBar) {
		this.showSummaryBar = showSummaryBar;
	}

	public String getShowTitleBar() {
		return showTitleBar;
	}

	public void setShowTitleBar(String showTitleBar) {
		this.showTitleBar = showTitleBar;
	}

	public String getShowToolBar() {
		return showToolBar;
	}

	public void setShowToolBar(String showToolBar) {
		this.showToolBar = showToolBar;
	}

	public String getMaximizeBox() {
		return maximizeBox;
	}

	public void setMaximizeBox(String maximizeBox) {
		this.maximizeBox = maximizeBox;
	}

	public List getAllViews() {
		return allViews;
	}

	public void setAllViews(List allViews) {
		this.allViews = allViews;
	}

	/**
	 * JavaBean property names follow the accessors, so pages bind to eventListClickAction,
	 * eventListDoubleClickAction and eventListDoubleClickActionModified, not to the lower-case
	 * field names.
	 */
	public String getEventListClickAction() {
		return eventlistclickaction;
	}

	public void setEventListClickAction(String eventlistclickaction) {
		this.eventlistclickaction = eventlistclickaction;
	}

	public String getEventListDoubleClickAction() {
		return eventlistdoubleclickaction;
	}

	public void setEventListDoubleClickAction(String eventlistdoubleclickaction) {
		this.eventlistdoubleclickaction = eventlistdoubleclickaction;
	}
	
	public String getEventListDoubleClickActionModified() {
		return eventlistdoubleclickactionmodified;
	}

	public void setEventListDoubleClickActionModified(String eventlistdoubleclickactionmodified) {
		this.eventlistdoubleclickactionmodified = eventlistdoubleclickactionmodified;
	}

	public void setAllClickActions(List allClickActions) {
		this.allClickActions = allClickActions;
	}

	public List getAllClickActions() {
		return allClickActions;
	}

	public List getSelectedEntities() {
		return selectedEntities;
	}

	public void setSelectedEntities(List selectedEntities) {
		this.selectedEntities = selectedEntities;
	}

	public List getEntitiesAvail() {
		return entitiesAvail;
	}

	public void setEntitiesAvail(List entitiesAvail) {
		this.entitiesAvail = entitiesAvail;
	}

	public List getAvailableEntities() {
		return availableEntities;
	}

	public void setAvailableEntities(List availableEntities) {
		this.availableEntities = availableEntities;
	}

	public List getEntitiesSel() {
		return entitiesSel;
	}

	public void setEntitiesSel(List entitiesSel) {
		this.entitiesSel = entitiesSel;
	}

	public String getEntitiesPrevSel() {
		return entitiesPrevSel;
	}

	public void setEntitiesPrevSel(String entitiesPrevSel) {
		this.entitiesPrevSel = entitiesPrevSel;
	}

	/**
	 * Joins filter, view and transient name into one string and tests it for emptiness, so one
	 * non-empty part is enough: filter "", view "" and name "x" give "x" and true, while three
	 * empty strings give false.
	 */
	public boolean isUsingTransientEntity() {
		return StringUtils.isNotEmpty(getFilter() + getView()
				+ getTransientName());
	}
}
