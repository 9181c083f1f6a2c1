/*
 * Builds one static HTML table of an entity's events, or a short HTML message in its place when a
 * step fails. getTableView checks access to the map, then finds the entity's view and filter, then
 * picks and checks the data source. It then builds one SQL select from the view's visible entries,
 * runs it and passes the rows to TableViewRenderer. Along the way it writes the resolved data
 * source name and the column formats back into the request, so the renderer reads them from that
 * same object. Every early return goes through message, so its response has a null summary.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;
import com.velvedex.wave.view.VisualEntry;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Draws a static HTML table of an entity's events: the events matching the entity's filter and
 * the user's filter, with the columns and order of the entity's view, from the entity's data
 * source. The query reads Severity and Acknowledged first (for the row colours), then the view's
 * fields; TableViewRenderer writes the table.
 */
public class TableViewHandler
{
    /**
     * Templates for a data source that cannot be found or is not available; {0} is filled with the
     * HTML-escaped source name.
     */
    public static final String DATASOURCE_UNAVAILABLE_STRING = InserterConstants._DATASOURCE_UNAVAILABLE_STRING;
    public static final String DATASOURCE_UNKNOWN_STRING = InserterConstants._DATASOURCE_UNKNOWN_STRING;

    /**
     * Fallback texts passed to translator.format for when the key has no translation; each {0}
     * receives an escaped name.
     */
    protected static final String _MAP_INACCESSIBLE =
        "<p>The map {0} does not exist or you may not view it.</p>";
    protected static final String _ENTITY_UNKNOWN = "<p>The entity {0} does not exist.</p>";
    protected static final String _QUERY_FAILED = "<p>The events of {0} could not be read.</p>";

    public static TableViewHandlerResponse getTableView(TableViewHandlerRequest request, Locale locale)
    {
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(locale, "tableviewhandler");
        String entity = request.getEntityName();
        // Escaped once here and reused by both the unknown-entity and the query-failed messages.
        Object[] entityArg = { MapViewHandler.escapeHtml(entity) };

        // The map check runs before any entity lookup, so a map the user may not view ends the
        // request without touching the entity engine.
        if (!MapBox.getInstance().accessible(request.getUserName(), request.getMapName()))
            return message(translator.format("tableview.map.inaccessible", _MAP_INACCESSIBLE,
                new Object[] { MapViewHandler.escapeHtml(request.getMapName()) }));

        EntityEngine engine = EntityEngine.getInstance();
        View view;
        String filter;
        // Any exception from fetching the view or the filter is reported as an unknown entity, and
        // its cause is not logged.
        try
        {
            view = ViewBox.getInstance().getView(engine.getEntityView(entity, request.getSession()));
            filter = engine.getEntityFilter(entity, request.getSession());
        }
        catch (Exception e)
        {
            return message(translator.format("tableview.entity.unknown", _ENTITY_UNKNOWN, entityArg));
        }

        String dataSourceName = request.getDataSource();
        // An empty data source in the request falls back to the one named by the view's getOS.
        if (Utility.isEmpty(dataSourceName))
            dataSourceName = view.getOS();
        NCWDataSource dataSource;
        try
        {
            dataSource = NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);
        }
        catch (Exception e)
        {
            return message(MessageFormat.format(translator.str("datasource.message.unknown",
                DATASOURCE_UNKNOWN_STRING), new Object[] { MapViewHandler.escapeHtml(dataSourceName) }));
        }
        // A null source is answered with the same message as one that reports it is not available.
        if (dataSource == null || !dataSource.isInAvailable())
            return message(MessageFormat.format(translator.str("datasource.message.unavailable",
                DATASOURCE_UNAVAILABLE_STRING), new Object[] { MapViewHandler.escapeHtml(dataSourceName) }));
        // The name reported by the data source replaces the requested one, here and in the
        // request, so the entry filter, the sort statement and the renderer all use the same name.
        dataSourceName = dataSource.getName();
        request.setDataSource(dataSourceName);

        // The five arrays below are parallel: index i of each describes the i-th visible entry of
        // the view.
        List entries = view.getFilteredVisualEntries(dataSourceName);
        int count = entries.size();
        String[] fields = new String[count];
        String[] titles = new String[count];
        int[] widths = new int[count];
        String[] dataJustifies = new String[count];
        String[] titleJustifies = new String[count];
        // Severity and Acknowledged always come first in the select list. Example: view fields
        // Node and Summary give select Severity,Acknowledged,Node,Summary.
        StringBuffer sql = new StringBuffer("select Severity,Acknowledged");
        for (int i = 0; i < count; i++)
        {
            VisualEntry entry = (VisualEntry) entries.get(i);
            fields[i] = entry.getFieldName();
            titles[i] = entry.getFieldTitle();
            widths[i] = entry.getColumnWidth();
            // align maps the view's "centre" to the HTML "center"; any other value, null included,
            // passes through unchanged.
            dataJustifies[i] = align(entry.getFieldJustifyString());
            titleJustifies[i] = align(entry.getTitleJustifyString());
            sql.append(',').append(fields[i]);
        }
        request.setViewFormat(widths, dataJustifies, titleJustifies);

        sql.append(" from alerts.status");
        String userFilter = engine.getFilter(request.getUserName());
        // The first filter present opens the where clause and a second one is joined with and.
        // Each filter is bracketed, so an or inside it stays local. Example: entity filter
        // Severity > 3 and user filter Node = 'x' give where ( Severity > 3 ) and ( Node = 'x' ).
        // With neither filter there is no where clause.
        String joiner = " where ";
        if (!Utility.isEmpty(filter))
        {
            sql.append(joiner).append("( ").append(filter).append(" )");
            joiner = " and ";
        }
        if (!Utility.isEmpty(userFilter))
            sql.append(joiner).append("( ").append(userFilter).append(" )");
        // The sort statement is appended exactly as returned, with no space added, and the
        // statement is closed with a semicolon.
        sql.append(view.getFilteredSortStatement(dataSourceName)).append(";");

        List data;
        try
        {
            NCWSimpleSQLQueryResult result = (NCWSimpleSQLQueryResult) dataSource.doQuery(
                new NCWSimpleSQLQueryRequest(sql.toString()));
            // A null result or a non-zero status is handled the same way as a thrown exception, by
            // leaving data null.
            data = (result == null || result.getStatus() != 0) ? null : result.getResultsList();
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            data = null;
        }
        if (data == null)
        {
            // The full SQL goes to the log, while the page only gets the short message.
            LogFile.println("TableViewHandler: query failed: " + sql);
            return message(translator.format("tableview.query.failed", _QUERY_FAILED, entityArg));
        }

        // The fifth argument tells the renderer that the table is cut. It is true only when
        // maxRows is positive and there are more rows than that. Example: maxRows 100 with 250
        // rows gives true; maxRows 0 or -1 never cuts.
        int maxRows = request.getMaxRows();
        StringBuffer buffer = new StringBuffer(4096);
        TableViewSummary summary = TableViewRenderer.renderTable(data, titles, fields, maxRows,
            maxRows > 0 && data.size() > maxRows, buffer, request, dataSourceName, locale);
        return new TableViewHandlerResponse(buffer.toString(), summary);
    }

    private static TableViewHandlerResponse message(String text)
    {
        return new TableViewHandlerResponse(text, null);
    }

    private static String align(String justify)
    {
        return "centre".equals(justify) ? "center" : justify;
    }
}
