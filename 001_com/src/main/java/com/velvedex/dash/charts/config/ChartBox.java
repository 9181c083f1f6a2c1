package com.velvedex.dash.charts.config;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The chart definitions (loaded at start-up from charts.definitions.directory, kept up to date by
 * the ChartDefinitionLoader) and the chart map (charts.directory/chartmap.props), which gives the
 * chart to draw for another name a request may use.
 */
public class ChartBox
{
    private static ChartBox _instance = null;
    protected ChartDefinitionLoader _chartDefinitionLoader = null;
    protected Properties _chartMaps = null;

    /**
     * Definitions and the chart map are loaded once, when the single instance is made on first
     * getInstance.
     */
    protected ChartBox()
    {
        _chartDefinitionLoader = new ChartDefinitionLoader();
        _chartDefinitionLoader.init();
        _chartMaps = new ChartMapLoader().loadChartMaps();
    }

    public static synchronized ChartBox getInstance()
    {
        if (_instance == null)
        {
            _instance = new ChartBox();
        }
        return _instance;
    }

    public ChartConfigResponse getChartConfig(ChartConfigRequest request)
    {
        ChartConfigResponse response = new ChartConfigResponse();
        // Asked of the loader on every call, so the definition as last loaded is returned.
        response.setDefinitionContents(_chartDefinitionLoader.getChartDefinition(request.getChartName()));
        return response;
    }

    /**
     * The request's "chartTemplate" parameter, or the chart the chart map gives for it.
     */
    public String getChartTemplateName(HttpServletRequest request)
    {
        String name = request.getParameter("chartTemplate");
        if (name == null)
        {
            return null;
        }
        // A name with no entry in the chart map is returned as given.
        return _chartMaps.getProperty(name, name);
    }
}
