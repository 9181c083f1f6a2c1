/*
 * Fills portlet value beans for edit-mode pages and for the action phase that saves them. In
 * edit-mode render, most values come from fetchValue: the request parameter if it is non-empty,
 * else the stored preference, else a default. Select lists are built from PortletData bindings
 * turned into label/value pairs. In the action phase, each submitted value is normalised, copied
 * to a render parameter under the same name and set on the bean, so the next edit render finds it
 * in the request before the preferences. When the request carries saveButton, the AEL and map edit
 * fillers leave preferences out (prefs null), so only request values and defaults are used.
 */
package com.ibm.tivoli.ncw.portlet;

import com.ibm.icu.impl.ResourceBundleWrapper;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.LabelValueBean;

/**
 * Class that uses preferences and request parameters to fill portlet edit mode
 * value beans with user's preferences or defaults.
 */
public class PortletValueBeanFiller {

    /**
     * Request parameter names. In the action phase each one is read from the request and written
     * back as a render parameter under the same name, and edit-mode rendering then reads it first
     * from the request.
     */
    private static final String SHOW_STATUS_BAR_REQUEST_PARAM = "showStatusBar";
    private static final String SHOW_SUMMARY_BAR_REQUEST_PARAM = "showSummaryBar";
    private static final String SHOW_FILTERS_VIEWS_REQUEST_PARAM = "showFiltersViews";
    private static final String SHOW_TOOL_BAR_REQUEST_PARAM = "showToolBar";
    private static final String SHOW_MENU_BAR_REQUEST_PARAM = "showMenuBar";
    private static final String SHOW_TITLE_BAR_REQUEST_PARAM = "showTitleBar";
    private static final String COLS_REQUEST_PARAM = "cols";
    private static final String MAXIMIZE_BOX_REQUEST_PARAM = "maximizeBox";
    private static final String SHOW_IN_FRAME_REQUEST_PARAM = "showInFrame";
    private static final String METRIC_FIELD_REQUEST_PARAM = "metricField";
    private static final String METRIC_FUNCTION_REQUEST_PARAM = "metricFunction";
    private static final String TRANSIENT_NAME_REQUEST_PARAM = "transientName";
    private static final String VIEW_REQUEST_PARAM = "view";
    private static final String FILTER_REQUEST_PARAM = "filter";
    private static final String ENTITIESSEL_REQUEST_PARAM = "entitiesSel";
    private static final String ENTITIESPREVSEL_REQUEST_PARAM = "entitiesPrevSel";
    private static final String ENTITY_REQUEST_PARAM = "entity";
    private static final String TITLE_REQUEST_PARAM = "title";
    private static final String EVENTLIST_CLICK_ACTION_REQUEST_PARAM = "eventListClickAction";
    private static final String EVENTLIST_DOUBLECLICK_ACTION_REQUEST_PARAM = "eventListDoubleClickAction";
    private static final String EVENTLIST_DOUBLECLICK_ACTION_MODIFIED_REQUEST_PARAM = "eventListDoubleClickActionModifed";
    private static final String DATASOURCE_REQUEST_PARAM = "datasource";

    /**
     * Created by getInstance on the first call and reused afterwards; the class keeps no other
     * state, so every method works only on its arguments.
     */
    private static PortletValueBeanFiller INSTANCE;

    /**
     * Singleton constructor
     */
    private PortletValueBeanFiller() {
    }

    /**
     * Returns instance of the class
     * @return instance of PortletValueBeanFiller
     */
    public static PortletValueBeanFiller getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PortletValueBeanFiller();
        }
        return INSTANCE;
    }

    /**
     * Fills provided PortletValueBean with values for edit mode from render request and from preferences.
     *
     * @param valueBean PortletValueBean to fill with values from render request and from preferences
     * @param renderRequest RenderRequest to read request parameters from
     */
    public void fillLELEditPortletValueBean(PortletValueBean valueBean, RenderRequest renderRequest) {
        // The cast requires the render request object to also implement HttpServletRequest;
        // otherwise a ClassCastException is thrown before anything is filled.
        Locale locale = I18NLocale.getLocale(((HttpServletRequest) renderRequest));
        PortletPreferences prefs = renderRequest.getPreferences();
        // PortletData supplies the binding lists and translated options; it is fetched once per
        // call and handed to the helpers.
        PortletData pt = PortletData.getPortletObject();

        // LEL edit mode fills only the height/customizer pair and the single entity. Here prefs is
        // always the stored preferences, which addEntity needs when the request has no entity.
        setHeightForEditMode(valueBean, prefs, renderRequest);
        addEntity(valueBean, renderRequest, prefs, pt, locale);
    }

    public void fillAELEditPortletValueBean(AELPortletValueBean valueBean, RenderRequest renderRequest) {
        Locale locale = I18NLocale.getLocale(((HttpServletRequest) renderRequest));
        // prefs stays null when the form has just been saved (saveButton present), so fetchValue
        // falls back to request values and defaults instead of the stored preferences, and
        // addEntities skips its preference lookup.
        PortletPreferences prefs = null;
        boolean submitPortletPreferences = (renderRequest.getParameter("saveButton") != null);
        if (!submitPortletPreferences) {
            prefs = renderRequest.getPreferences();
        }
        PortletData pt = PortletData.getPortletObject();

        setHeightForEditMode(valueBean, prefs, renderRequest);
        fillEditPortletValueBean(valueBean, renderRequest, prefs, pt, locale);
        // addEntities runs after fillEditPortletValueBean has set the other fields on the bean,
        // and it consults the bean's isUsingTransientEntity flag.
        addEntities(valueBean, renderRequest, prefs, pt, locale);
    }

    /**
     * Fills provided MapPortletValueBean with values for edit mode from render request and portletPreferences.
     *
     * @param valueBean PortletValueBean for fill
     * @param renderRequest RenderRequest to read request params from
     */
    public void fillMapEditPortletValueBean(MapPortletValueBean valueBean, RenderRequest renderRequest) {
        Locale locale = I18NLocale.getLocale(((HttpServletRequest) renderRequest));
        PortletPreferences prefs = null;
        boolean submitPortletPreferences = (renderRequest.getParameter("saveButton") != null);
        if (!submitPortletPreferences) {
            prefs = renderRequest.getPreferences();
        }
        PortletData pt = PortletData.getPortletObject();
        // The map name defaults to "Chicago" when neither the request nor the preferences (or a
        // null prefs after a save) supply one; sound URL and refresh rate default to empty.
        valueBean.setMapName(fetchValue(prefs, renderRequest, "mapName", "mapName", "Chicago"));
        valueBean.setSoundUrl(fetchValue(prefs, renderRequest, "soundUrl", "soundUrl", ""));
        valueBean.setRefreshRate(fetchValue(prefs, renderRequest, "refreshRate", "refreshRate", ""));
        // Every binding under "Maps" becomes an option whose label and value are both the map
        // name.
        valueBean.setAllMaps(generateLabelValueBeanList(pt.getBindings("Maps", locale)));
        setHeightForEditMode(valueBean, prefs, renderRequest);
    }

    /**
     * Fill a TableviewPortletValueBean with data read from request and from portlet preferences.
     *
     * @param valueBean TableviewPortletValueBean to be filled with data
     * @param renderRequest RenderRequest to read request params from
     */
    public void fillPortletValueBeanForTableviewEditMode(TableviewPortletValueBean valueBean, RenderRequest renderRequest) {
        Locale locale = I18NLocale.getLocale(((HttpServletRequest) renderRequest));
        PortletPreferences prefs = renderRequest.getPreferences();
        PortletData pt = PortletData.getPortletObject();

        // Unlike the map filler, prefs is always loaded here, even after a save, so an empty
        // request value falls back to the stored preference.
        addEntity(valueBean, renderRequest, prefs, pt, locale);
        valueBean.setMapName(fetchValue(prefs, renderRequest, "mapName", "mapName", "Chicago"));
        // maxRows uses PortletData.DEFAULT_MAXROWS only when neither the request nor the
        // preferences give a value.
        valueBean.setMaxRows(fetchValue(prefs, renderRequest, "maxRows", "maxRows", PortletData.DEFAULT_MAXROWS));
        valueBean.setAllMaps(generateLabelValueBeanList(pt.getBindings("Maps", locale)));
        setHeightForEditMode(valueBean, prefs, renderRequest);
    }

    /**
     * Chooses the edit-mode height and the customizer flag. Example: with no save and a stored
     * height "300", the height is "300" and useCustomizer comes from preferences. After a save
     * with a blank height field, useCustomizer becomes true and the height is taken from
     * previousHeight, or "500" if that is empty too.
     */
    private void setHeightForEditMode(PortletValueBean valueBean, PortletPreferences prefs, RenderRequest renderRequest) {
        // prefs is null when the preferences form has just been submitted
        String height = prefs != null ? prefs.getValue("height", "") : "";

        // On a save the submitted height replaces the stored one even when it is blank or absent
        // (null); either case then falls into the default branch below.
        boolean preferencesSubmitted = renderRequest.getParameter("saveButton") != null;
        if (preferencesSubmitted) {
            height = renderRequest.getParameter("height");
        }

        // A missing preference or a null prefs gives "", which Boolean.parseBoolean turns into
        // false.
        String useCustomizerString = prefs != null ? prefs.getValue("useCustomizer", "") : "";

        // isEmpty treats null and "" alike, so an absent height parameter and a blank field both
        // force the customizer on.
        if (StringUtils.isEmpty(height)) {
            useCustomizerString = "true";
            // With null prefs, fetchValue returns the previousHeight request parameter when it is
            // non-empty, else "500".
            height = fetchValue(null, renderRequest, "previousHeight", null, "500");
        }

        valueBean.setHeight(height);
        valueBean.setUseCustomizer(Boolean.parseBoolean(useCustomizerString));
    }

    /**
     * The entity is taken from the request first, then from the "entity" preference, then from
     * PortletData.DEFAULT_ENTITY. prefs must be non-null whenever the request has no entity, and
     * both callers meet this by passing getPreferences().
     */
    private void addEntity(PortletValueBean valueBean, RenderRequest renderRequest, PortletPreferences prefs, PortletData pt, Locale locale) {
        //Add edit mode attributes
        String entity = renderRequest.getParameter(ENTITY_REQUEST_PARAM);
        if (StringUtils.isEmpty(entity)) {
            entity = prefs.getValue("entity", PortletData.DEFAULT_ENTITY);
        }
        valueBean.setEntity(entity);
        // The full entity list is offered whichever entity is selected.
        valueBean.setAllEntities(generateLabelValueBeanList(pt.getBindings("Entities", locale)));
    }

    /**
     * Splits the selected-entities string and sorts the "Entities" bindings into selected and
     * available lists, keeping binding order. Example: bindings [A, B, C] and entitiesSel "C,A"
     * give selected [A, C] and available [B], while entitiesSel keeps the submitted order [C, A].
     */
    private void addEntities(AELPortletValueBean valueBean, RenderRequest renderRequest, PortletPreferences prefs, PortletData pt, Locale locale) {

        boolean submitPortletPreferences = (renderRequest.getParameter("saveButton") != null);

        String entitiesString = renderRequest.getParameter(ENTITIESSEL_REQUEST_PARAM);
        // The preference is read only when not saving, which is exactly when
        // fillAELEditPortletValueBean passes a non-null prefs; on a save the request value is used
        // as it is.
        if (StringUtils.isEmpty(entitiesString) && !submitPortletPreferences) {
            entitiesString = prefs.getValue("entities", "");
        }
        // With a transient entity, the previous selection overrides both the request and the
        // preferences; a missing entitiesPrevSel becomes "" rather than null.
        if (valueBean.isUsingTransientEntity()) {
            entitiesString = renderRequest.getParameter(ENTITIESPREVSEL_REQUEST_PARAM);
            if (entitiesString == null) {
                entitiesString = "";
            }
        }
        List allEntities = pt.getBindings("Entities", locale);
        // The string is split on commas, matching the comma join of the multi-valued entitiesSel
        // parameter in fillProcessActionPortletValueBean.
        String[] entities = Utility.listToStrings(entitiesString, ",");
        List<String> entitiesSel = Arrays.asList(entities);
        List<String> selectedEntities = new ArrayList<String>();
        List<String> availableEntities = new ArrayList<String>();
        // Only names present in the bindings are sorted here; a selected name that is not a
        // binding lands in neither list but still appears in entitiesSel below.
        for (int i = 0; i < allEntities.size(); i++) {
            String nextEntity = (String) allEntities.get(i);
            if (entitiesSel.contains(nextEntity)) {
                //entity is in selected entities. 
                selectedEntities.add(nextEntity);
            } else {
                availableEntities.add(nextEntity);
            }
        }

        valueBean.setSelectedEntities(generateLabelValueBeanList(selectedEntities));
        valueBean.setAvailableEntities(generateLabelValueBeanList(availableEntities));

        // entitiesSel is built from the raw split list, so it keeps submission order and any names
        // outside the bindings; entitiesAvail is always set empty.
        valueBean.setEntitiesSel(generateLabelValueBeanList(entitiesSel));
        valueBean.setEntitiesAvail(Collections.EMPTY_LIST);
        // The string actually used, after the transient override, is stored so the form can send
        // it back as entitiesPrevSel on the next action.
        valueBean.setEntitiesPrevSel(entitiesString);
    }

    /**
     * Fills provided AELPortletValueBean object with values from render request and portlet preferences.
     *
     * @param valueBean AELPortletValueBean for filling
     * @param renderRequest RenderRequest to read params from
     * @param prefs PortletPreferences to read params from or null for no preferences
     * @param pt PortletData for reading bindings and translated options
     * @param locale Locale for getting text options for select fields
     */
    private void fillEditPortletValueBean(AELPortletValueBean valueBean, RenderRequest renderRequest, PortletPreferences prefs, PortletData pt, Locale locale) {
        // The bundle supplies the translated labels for the view, metric function, boolean and
        // click action options.
        ResourceBundle resourceBundle = ResourceBundleWrapper.getBundle("ncw.nl.PortletPages", locale);
        //Add edit mode attributes
        String datasource = fetchValue(prefs, renderRequest, DATASOURCE_REQUEST_PARAM, "datasource", "");
        String filter = fetchValue(prefs, renderRequest, FILTER_REQUEST_PARAM, "filter", "");
        String view = fetchValue(prefs, renderRequest, VIEW_REQUEST_PARAM, "view", "");
        String transientName = fetchValue(prefs, renderRequest, TRANSIENT_NAME_REQUEST_PARAM, "transientname", "");
        String metricFunction = fetchValue(prefs, renderRequest, METRIC_FUNCTION_REQUEST_PARAM, "metric", PortletData.DEFAULT_METRIC_FUNCTION);
        String metricField = fetchValue(prefs, renderRequest, METRIC_FIELD_REQUEST_PARAM, "metricof", PortletData.DEFAULT_METRIC_FIELD);
        String showInFrame = fetchValue(prefs, renderRequest, SHOW_IN_FRAME_REQUEST_PARAM, "showinframe", PortletData.DEFAULT_SHOWAS_MONITORBOX);
        String maximizeBox = fetchValue(prefs, renderRequest, MAXIMIZE_BOX_REQUEST_PARAM, "maximizeBox", PortletData.DEFAULT_MAXIMIZE_AEL_MONITORBOX);
        String cols = fetchValue(prefs, renderRequest, COLS_REQUEST_PARAM, "cols", "");
        String showTitleBar = fetchValue(prefs, renderRequest, SHOW_TITLE_BAR_REQUEST_PARAM, "showtitlebar", PortletData.DEFAULT_SHOW_TOOLBARS);
        String showMenuBar = fetchValue(prefs, renderRequest, SHOW_MENU_BAR_REQUEST_PARAM, "showmenubar", PortletData.DEFAULT_SHOW_TOOLBARS);
        String showToolBar = fetchValue(prefs, renderRequest, SHOW_TOOL_BAR_REQUEST_PARAM, "showtoolbar", PortletData.DEFAULT_SHOW_TOOLBARS);
        String showFiltersViews = fetchValue(prefs, renderRequest, SHOW_FILTERS_VIEWS_REQUEST_PARAM, "showfiltersviews", PortletData.DEFAULT_SHOW_TOOLBARS);
        String showSummaryBar = fetchValue(prefs, renderRequest, SHOW_SUMMARY_BAR_REQUEST_PARAM, "showsummarybar", PortletData.DEFAULT_SHOW_TOOLBARS);
        String showStatusBar = fetchValue(prefs, renderRequest, SHOW_STATUS_BAR_REQUEST_PARAM, "showstatusbar", PortletData.DEFAULT_SHOW_TOOLBARS);
        String eventlistclickaction = fetchValue(prefs, renderRequest, EVENTLIST_CLICK_ACTION_REQUEST_PARAM, "eventlistclickaction", PortletData.DEFAULT_EVENTLIST_CLICK_ACTION);
        String eventlistdoubleclickaction = fetchValue(prefs, renderRequest, EVENTLIST_DOUBLECLICK_ACTION_REQUEST_PARAM, "eventlistdoubleclickaction", PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION);
        String eventlistdoubleclickactionmodified = fetchValue(prefs, renderRequest, EVENTLIST_DOUBLECLICK_ACTION_MODIFIED_REQUEST_PARAM, "eventlistdoubleclickactionmodified", PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION_MODIFIED);

        // Setup index selection list and selected item
        View[] userViews = Utility.getAllViews(renderRequest.getRemoteUser());
        valueBean.setAllViews(generateViewList(userViews, resourceBundle, locale));
        valueBean.setAllMetricFunctions(pt.getTranslatedMetricFunctions(resourceBundle, locale));
        valueBean.setBooleanOptions(pt.getTranslatedBooleanOptions(resourceBundle, locale));
        valueBean.setDatasource(datasource);
        valueBean.setAllDatasources(generateLabelValueBeanList(pt.getBindings("Datasources", locale)));
        valueBean.setFilter(filter);
        valueBean.setView(view);
        valueBean.setTransientName(transientName);
        valueBean.setMetricFunction(metricFunction);
        valueBean.setMetricField(metricField);
        valueBean.setShowInFrame(showInFrame);
        valueBean.setMaximizeBox(maximizeBox);
        valueBean.setCols(cols);
        valueBean.setShowTitleBar(showTitleBar);
        valueBean.setShowMenuBar(showMenuBar);
        valueBean.setShowToolBar(showToolBar);
        valueBean.setShowFiltersViews(showFiltersViews);
        valueBean.setShowSummaryBar(showSummaryBar);
        valueBean.setShowStatusBar(showStatusBar);
        valueBean.setEventListClickAction(eventlistclickaction);
        valueBean.setEventListDoubleClickAction(eventlistdoubleclickaction);
        // The modified flag is not taken from the request or the preferences: it is "true" exactly
        // when the double-click action differs from
        // PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION.
        if (!eventlistdoubleclickaction.equals(PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION)) {
            eventlistdoubleclickactionmodified = "true";
        } else {
            eventlistdoubleclickactionmodified = "false";
        }
        valueBean.setEventListDoubleClickActionModified(eventlistdoubleclickactionmodified);
        valueBean.setAllClickActions(pt.getTranslatedClickActions(resourceBundle, locale));
    }

    /**
     * Fill provided ChartPortletValueBean with values from render request and portlet preferences.
     */
    public void fillPortletValueBeanForChartEditMode(ChartPortletValueBean valueBean, RenderRequest renderRequest) {
        // Chart edit always reads the stored preferences, even after a save, and uses the
        // request's own locale for the Charts bindings rather than I18NLocale.
        PortletPreferences prefs = renderRequest.getPreferences();

        // With no request value and no stored preference, the template falls back to
        // "BAR_3Deventsbylocation", and width and height fall back to the PortletData chart
        // defaults.
        String chartTemplate = fetchValue(prefs, renderRequest, "chartTemplate", "chartTemplate", "BAR_3Deventsbylocation");
        String description = fetchValue(prefs, renderRequest, "description", "description", "");
        String width = fetchValue(prefs, renderRequest, "width", "width", PortletData.DEFAULT_CHART_WIDTH);
        String height = fetchValue(prefs, renderRequest, "height", "height", PortletData.DEFAULT_CHART_HEIGHT);

        valueBean.setChartTemplate(chartTemplate);
        valueBean.setDescription(description);
        valueBean.setWidth(width);
        valueBean.setHeight(height);
        //Add edit mode attributes
        PortletData pt = PortletData.getPortletObject();
        valueBean.setAllCharts(generateLabelValueBeanList(pt.getBindings("Charts", renderRequest.getLocale())));
    }

    /**
     * Tries to return request parameter with provided requestParamName, then gets
     * property with provided prefName from preferences and finally returns default value
     * as a value.
     *
     * @param prefs PortletPreferences to read properties from, null if no preferences
     * @param request PortletRequest to read request parameters from
     * @param requestParamName Name of the request parameter to try to read value from
     * @param prefName Name of the portlet preference to try look for
     * @param defaultValue Default value to return
     * @return the request parameter, preference or default value
     */
    private String fetchValue(PortletPreferences prefs, PortletRequest request, String requestParamName, String prefName, String defaultValue) {
        // An empty request parameter counts as missing. Example: request "", preference "blue",
        // default "red" gives "blue", and with prefs null it gives "red". A request value of
        // "green" returns "green" without reading the preferences; a missing preference yields the
        // default through getValue.
        String value = request.getParameter(requestParamName);

        if (StringUtils.isEmpty(value)) {
            if (prefs != null) {
                value = prefs.getValue(prefName, defaultValue);
            } else {
                value = defaultValue;
            }
        }

        return value;
    }

    /**
     * Fills instance of AELPortletValueBean with values picked up from action request and sets
     * render parameters for specified action response
     *
     * @param valueBean AELPortletValueBean to fill with values from action request
     * @param actionRequest ActionRequest to read values from
     * @param actionResponse ActionResponse to set render parameters on
     */
    public void fillProcessActionPortletValueBean(AELPortletValueBean valueBean, ActionRequest actionRequest, ActionResponse actionResponse) {

        // A missing parameter becomes "", so each render parameter set here has a non-null value;
        // each value also goes onto the bean.
        String title = populateStringValue(actionRequest, TITLE_REQUEST_PARAM);
        actionResponse.setRenderParameter(TITLE_REQUEST_PARAM, title);
        valueBean.setTitle(title);

        String datasource = populateStringValue(actionRequest, DATASOURCE_REQUEST_PARAM);
        actionResponse.setRenderParameter(DATASOURCE_REQUEST_PARAM, datasource);
        valueBean.setDatasource(datasource);

        // Entities can arrive as several values of one parameter. They are joined with commas into
        // one render parameter, which addEntities splits again, while the bean gets the list form;
        // no selection gives an empty array, and the join yields "".
        String[] entities = actionRequest.getParameterValues(ENTITIESSEL_REQUEST_PARAM);
        if (entities == null) {
            entities = new String[0];
        }
        actionResponse.setRenderParameter(ENTITIESSEL_REQUEST_PARAM, StringUtils.join(entities, ","));
        valueBean.setEntities(Arrays.asList(entities));

        String entitiesPrevSel = populateStringValue(actionRequest, ENTITIESPREVSEL_REQUEST_PARAM);
        actionResponse.setRenderParameter(ENTITIESPREVSEL_REQUEST_PARAM, entitiesPrevSel);
        valueBean.setEntitiesPrevSel(entitiesPrevSel);

        String filter = populateStringValue(actionRequest, FILTER_REQUEST_PARAM);
        actionResponse.setRenderParameter(FILTER_REQUEST_PARAM, filter);
        valueBean.setFilter(filter);

        String view = populateStringValue(actionRequest, VIEW_REQUEST_PARAM);
        actionResponse.setRenderParameter(VIEW_REQUEST_PARAM, view);
        valueBean.setView(view);

        String transientName = populateStringValue(actionRequest, TRANSIENT_NAME_REQUEST_PARAM);
        actionResponse.setRenderParameter(TRANSIENT_NAME_REQUEST_PARAM, transientName);
        valueBean.setTransientName(transientName);

        String metricFunction = populateStringValue(actionRequest, METRIC_FUNCTION_REQUEST_PARAM);
        actionResponse.setRenderParameter(METRIC_FUNCTION_REQUEST_PARAM, metricFunction);
        valueBean.setMetricFunction(metricFunction);

        String metricField = populateStringValue(actionRequest, METRIC_FIELD_REQUEST_PARAM);
        actionResponse.setRenderParameter(METRIC_FIELD_REQUEST_PARAM, metricField);
        valueBean.setMetricField(metricField);

        // Boolean fields are normalised to "true" or "false". An unchecked box sends no parameter,
        // so null becomes "false", and anything other than a case-insensitive "true" also becomes
        // "false".
        String showInFrame = populateBooleanValue(actionRequest, SHOW_IN_FRAME_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_IN_FRAME_REQUEST_PARAM, showInFrame);
        valueBean.setShowInFrame(showInFrame);

        String maximizeBox = populateBooleanValue(actionRequest, MAXIMIZE_BOX_REQUEST_PARAM);
        actionResponse.setRenderParameter(MAXIMIZE_BOX_REQUEST_PARAM, maximizeBox);
        valueBean.setMaximizeBox(maximizeBox);

        String cols = populateStringValue(actionRequest, COLS_REQUEST_PARAM);
        actionResponse.setRenderParameter(COLS_REQUEST_PARAM, cols);
        valueBean.setCols(cols);

        String showTitleBar = populateBooleanValue(actionRequest, SHOW_TITLE_BAR_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_TITLE_BAR_REQUEST_PARAM, showTitleBar);
        valueBean.setShowTitleBar(showTitleBar);

        String showMenuBar = populateBooleanValue(actionRequest, SHOW_MENU_BAR_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_MENU_BAR_REQUEST_PARAM, showMenuBar);
        valueBean.setShowMenuBar(showMenuBar);

        String showToolBar = populateBooleanValue(actionRequest, SHOW_TOOL_BAR_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_TOOL_BAR_REQUEST_PARAM, showToolBar);
        valueBean.setShowToolBar(showToolBar);

        String showFiltersViews = populateBooleanValue(actionRequest, SHOW_FILTERS_VIEWS_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_FILTERS_VIEWS_REQUEST_PARAM, showFiltersViews);
        valueBean.setShowFiltersViews(showFiltersViews);

        String showSummaryBar = populateBooleanValue(actionRequest, SHOW_SUMMARY_BAR_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_SUMMARY_BAR_REQUEST_PARAM, showSummaryBar);
        valueBean.setShowSummaryBar(showSummaryBar);

        String showStatusBar = populateBooleanValue(actionRequest, SHOW_STATUS_BAR_REQUEST_PARAM);
        actionResponse.setRenderParameter(SHOW_STATUS_BAR_REQUEST_PARAM, showStatusBar);
        valueBean.setShowStatusBar(showStatusBar);

        String eventlistclickaction = populateStringValue(actionRequest, EVENTLIST_CLICK_ACTION_REQUEST_PARAM);
        actionResponse.setRenderParameter(EVENTLIST_CLICK_ACTION_REQUEST_PARAM, eventlistclickaction);
        valueBean.setEventListClickAction(eventlistclickaction);

        String eventlistdoubleclickaction = populateStringValue(actionRequest, EVENTLIST_DOUBLECLICK_ACTION_REQUEST_PARAM);
        actionResponse.setRenderParameter(EVENTLIST_DOUBLECLICK_ACTION_REQUEST_PARAM, eventlistdoubleclickaction);
        valueBean.setEventListDoubleClickAction(eventlistdoubleclickaction);

        String eventlistdoubleclickactionmodified;
        // Same rule as in edit mode: "true" only when the submitted double-click action differs
        // from the default; a missing parameter arrives here as "" and counts as modified whenever
        // the default is non-empty.
        if (!eventlistdoubleclickaction.equals(PortletData.DEFAULT_EVENTLIST_DOUBLECLICK_ACTION)) {
            eventlistdoubleclickactionmodified = "true";
        } else {
            eventlistdoubleclickactionmodified = "false";
        }
        valueBean.setEventListDoubleClickActionModified(eventlistdoubleclickactionmodified);

        // The height is passed on as submitted, possibly empty; an empty height is later replaced
        // by setHeightForEditMode's previousHeight or "500" fallback.
        String height = populateStringValue(actionRequest, "height");
        actionResponse.setRenderParameter("height", height);
        valueBean.setHeight(height);

        // Must run last so the customizer values travel with the height set just above.
        fillCustomizerHeightValues(valueBean, actionRequest, actionResponse);
    }

    /**
     * Fill provided map portlet value bean with values from action request and set
     * render parameters for the action response.
     * @param valueBean MapPortletValueBean to populate
     * @param actionRequest ActionRequest
     * @param actionResponse ActionResponse
     */
    public void fillProcessActionMapPortletValueBean(MapPortletValueBean valueBean, ActionRequest actionRequest,
            ActionResponse actionResponse) {
        String mapName = actionRequest.getParameter("mapName");
        actionResponse.setRenderParameter("mapName", mapName);
        valueBean.setMapName(mapName);

        String soundUrl = actionRequest.getParameter("soundUrl");
        actionResponse.setRenderParameter("soundUrl", soundUrl);
        valueBean.setSoundUrl(soundUrl);

        String refreshRate = actionRequest.getParameter("refreshRate");
        actionResponse.setRenderParameter("refreshRate", refreshRate);
        valueBean.setRefreshRate(refreshRate);

        // Unlike the three map fields above, the height goes through populateStringValue, so it is
        // never null.
        String height = populateStringValue(actionRequest, "height");
        actionResponse.setRenderParameter("height", height);
        valueBean.setHeight(height);

        fillCustomizerHeightValues(valueBean, actionRequest, actionResponse);
    }

    public void fillPortletValueBeanForLELProcessAction(PortletValueBean valueBean, ActionRequest actionRequest,
            ActionResponse actionResponse) {
        // fetchValue with null prefs and default "" behaves like populateStringValue: a missing or
        // empty height gives "".
        String height = fetchValue(null, actionRequest, "height", null, "");
        actionResponse.setRenderParameter("height", height);
        valueBean.setHeight(height);

        fillCustomizerHeightValues(valueBean, actionRequest, actionResponse);
    }

    /**
     * Shared tail of the AEL, map, LEL and tableview actions; it passes previousHeight and
     * useCustomizer through to the render phase.
     */
    private void fillCustomizerHeightValues(PortletValueBean valueBean, ActionRequest actionRequest, ActionResponse actionResponse) {

        // previousHeight is carried forward so that a later edit render with an empty height can
        // restore it in setHeightForEditMode.
        String previousHeight = fetchValue(null, actionRequest, "previousHeight", null, "");
        actionResponse.setRenderParameter("previousHeight", previousHeight);
        valueBean.setPreviousHeight(previousHeight);

        // useCustomizer goes to the render parameters as the raw string and to the bean as a
        // boolean; an absent value gives "" and false.
        String useCustomizer = fetchValue(null, actionRequest, "useCustomizer", null, "");
        actionResponse.setRenderParameter("useCustomizer", useCustomizer);
        valueBean.setUseCustomizer(Boolean.parseBoolean(useCustomizer));
    }

    /**
     * Fill provided tableview value bean with values from action request and set render parameters
     * for the action response
     * @param valueBean TableviewPortletValueBean to fill
     * @param actionRequest ActionRequest
     * @param actionResponse ActionResponse
     */
    public void fillPortletValueBeanForTableViewProcessAction(TableviewPortletValueBean valueBean, ActionRequest actionRequest,
            ActionResponse actionResponse) {
        String entity = actionRequest.getParameter(ENTITY_REQUEST_PARAM);
        actionResponse.setRenderParameter(ENTITY_REQUEST_PARAM, entity);
        valueBean.setEntity(entity);

        String mapName = actionRequest.getParameter("mapName");
        actionResponse.setRenderParameter("mapName", mapName);
        valueBean.setMapName(mapName);

        // maxRows falls back to PortletData.DEFAULT_MAXROWS when the field is missing or empty,
        // while the entity and map name above are copied as received.
        String maxRows = fetchValue(null, actionRequest, "maxRows", null, PortletData.DEFAULT_MAXROWS);
        actionResponse.setRenderParameter("maxRows", maxRows);
        valueBean.setMaxRows(maxRows);

        String height = fetchValue(null, actionRequest, "height", null, "");
        actionResponse.setRenderParameter("height", height);
        valueBean.setHeight(height);

        fillCustomizerHeightValues(valueBean, actionRequest, actionResponse);
    }

    /**
     * Fills provided ChartPortletValueBean with values read from action request and sets
     * render parameters of the action response.
     */
    public void fillPortletValueBeanForChartProcessAction(ChartPortletValueBean valueBean, ActionRequest actionRequest, ActionResponse actionResponse) {
        // Chart values are copied exactly as received, with no defaults; defaults apply only when
        // fillPortletValueBeanForChartEditMode renders the form.
        String chartTemplate = actionRequest.getParameter("chartTemplate");
        actionResponse.setRenderParameter("chartTemplate", chartTemplate);
        valueBean.setChartTemplate(chartTemplate);

        String description = actionRequest.getParameter("description");
        actionResponse.setRenderParameter("description", description);
        valueBean.setDescription(description);

        String width = actionRequest.getParameter("width");
        actionResponse.setRenderParameter("width", width);
        valueBean.setWidth(width);

        String height = actionRequest.getParameter("height");
        actionResponse.setRenderParameter("height", height);
        valueBean.setHeight(height);
    }

    /**
     * Populate boolean request value with given<code>name</code> from the request
     *
     * @param actionRequest ActionRequest to read value from
     * @param name Name of the request parameter to populate
     *
     * @return the value specified by name from the request or false if value was null
     */
    private String populateBooleanValue(ActionRequest actionRequest, String name) {
        String value = actionRequest.getParameter(name);
        // Boolean.parseBoolean returns true only for a case-insensitive "true", so null, "", "on"
        // or "1" all give "false".
        return String.valueOf(Boolean.parseBoolean(value));
    }

    /**
     * Populate String  value with given<code>name</code> from the request
     *
     * @param actionRequest to read value from
     * @param name name of the value to read from request
     *
     * @return  the value specified by name from the request or empty string if value was null
     */
    private String populateStringValue(ActionRequest actionRequest, String name) {
        String value = actionRequest.getParameter(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Method that converts list of strings to list of LabelValueBeans.
     */
    public List<LabelValueBean> generateLabelValueBeanList(List<String> elements) {
        // Each string becomes both label and value, in input order; an empty input list gives an
        // empty result.
        List<LabelValueBean> labelValueBeans = new ArrayList<LabelValueBean>();
        for (int i = 0; i < elements.size(); i++) {
            String element = elements.get(i);
            labelValueBeans.add(new LabelValueBean(element, element));
        }
        return labelValueBeans;
    }

    private List generateViewList(View[] userViews, ResourceBundle resourceBundle, Locale locale) {
        List<LabelValueBean> viewOptions = new ArrayList<LabelValueBean>();
        // The "none" option has an empty value, matching the "" default for view in fetchValue, so
        // an unset view selects it.
        String noneOption = resourceBundle.getString("ncw.portlet.editForms.options.none");
        viewOptions.add(new LabelValueBean(noneOption, ""));
        for (int i = 0; i < userViews.length; i++) {
            String viewName = userViews[i].getViewName();
            viewOptions.add(new LabelValueBean(viewName, viewName));
        }
        // The whole list, including the none option, is reordered by label for the locale through
        // Utility.sortLabelValueBeansByLabel, and the returned list replaces the one built above.
        viewOptions = Utility.sortLabelValueBeansByLabel(viewOptions, locale);

        return viewOptions;
    }
}
