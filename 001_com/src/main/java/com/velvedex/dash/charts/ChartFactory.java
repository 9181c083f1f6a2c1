package com.velvedex.dash.charts;

import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

import ilog.views.chart.IlvChart;

import java.util.Iterator;

/**
 * Builds charts from chart definitions of the form
 * <pre>
 * &lt;ncchart name="..." type="bar|pie" title="..."&gt;
 *     &lt;query datasource="..." sql="select label, value from ...;"/&gt;
 * &lt;/ncchart&gt;
 * </pre>
 * The query runs on the named data source (the default one when none is named) with the connection
 * sessions last set; each row gives one label (first column) and its value (second column).
 */
public class ChartFactory
{
    /**
     * Made on the first getInstance call, which is synchronized.
     */
    private static ChartFactory _instance = null;
    /**
     * Used by every later generateChart call; null until set.
     */
    protected NCWConnectionSessions _connectionSessions = null;

    protected ChartFactory()
    {
    }

    public static synchronized ChartFactory getInstance()
    {
        if (_instance == null)
        {
            _instance = new ChartFactory();
        }
        return _instance;
    }

    public NCWConnectionSessions getConnectionSessions()
    {
        return _connectionSessions;
    }

    public void setConnectionSessions(NCWConnectionSessions connectionSessions)
    {
        this._connectionSessions = connectionSessions;
    }

    /**
     * The response holds no chart when there is no definition or its query fails.
     */
    public ChartGenerationResponse generateChart(ChartGenerationRequest request)
    {
        ChartGenerationResponse response = new ChartGenerationResponse();
        Nova definition = request.getChartDefinition();
        if (definition == null)
        {
            BVErrorLog.printErrorMessage("Error in ChartFactory - no chart definition to build a chart from");
            return response;
        }

        try
        {
            // Only the first query child is used. With none, get(0) throws and the response holds
            // no chart.
            Nova query = definition.getChildrenByName("query").get(0);
            // A missing datasource property passes null, which selects the default data source.
            NCWDataSource dataSource = NCWDataSourceFactory.getInstance().getDataSource(
                    (String) query.getProperty("datasource", null));
            // Without a default, a missing sql property throws NoSuchItemException, caught below.
            NCWSimpleSQLQueryRequest queryRequest = new NCWSimpleSQLQueryRequest((String) query.getProperty("sql"));
            queryRequest.setConnectionSessions(getConnectionSessions());
            queryRequest.setIsSessioned(true);
            NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) dataSource.doQuery(queryRequest);

            // Any type but "pie" (bar, or no type at all) gives a cartesian chart.
            IlvChart chart = new IlvChart("pie".equals(definition.getProperty("type", null)) ? IlvChart.PIE
                    : IlvChart.CARTESIAN);
            // The title falls back to the name, and to null when neither is set.
            chart.setTitle((String) definition.getProperty("title", definition.getProperty("name", null)));
            for (Iterator rows = result.getResultsList().iterator(); rows.hasNext(); )
            {
                Object[] row = (Object[]) rows.next();
                // The value column is parsed from its text, so a null or non-numeric value throws
                // NumberFormatException and no chart is returned.
                chart.addData(String.valueOf(row[0]), Double.parseDouble(String.valueOf(row[1])));
            }
            // Set only after all rows are added, so a failure never returns a half-built chart.
            response.setGeneratedChart(chart);
        }
        catch (Exception e)
        {
            BVErrorLog.printErrorMessage("Error in ChartFactory - cannot build chart "
                    + definition.getProperty("name", null), e);
        }
        return response;
    }
}
