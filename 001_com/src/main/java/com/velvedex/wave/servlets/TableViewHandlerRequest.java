/*
 * Parses one table view command into map, entity, data source and options, and then carries the
 * state of that one drawing between the handler and the renderer. The handler stores the resolved
 * data source and the view's column formats here. evaluate must run on the result rows before
 * getStartPoint, getEndPoint or reducedTable give meaningful values. setRenderedRowCount must come
 * before the reduced-table markers are translated. translateDataElement answers those markers from
 * the counts held here.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * One table view to draw. The command data is "map/entity[/datasource]" followed by options
 * "maxrows=N" and "tableviewoptions=a|b" (nohead: no title row; notable: no opening TABLE tag;
 * noformat: no widths or alignment from the view; count: severity counts for a summary). The
 * rows shown are the requested first and last rows (0-based; -1 for the ends), cut to maxrows.
 * It also supplies the values of reducedtableshown.html's markers.
 */
public class TableViewHandlerRequest implements ParseDataSource
{
    /**
     * Set only by the first constructor; when it is not null, provideCountSummary is true even
     * without the count option.
     */
    protected String _userName;
    protected String _dataSource;
    protected HttpSession _session;
    protected TableViewSummaryPageElement _summaryElement;

    protected String _mapName = "";
    protected String _entityName = "";
    /**
     * -1 means no limit; renderFullTable treats every value up to 0 the same way.
     */
    protected int _maxRows = -1;
    protected boolean _noHead = false;
    protected boolean _noTable = false;
    protected boolean _viewFormatting = true;
    protected boolean _count = false;

    /**
     * The rows as asked for, from the constructor or the parameter maps; _startPoint and _endPoint
     * hold what evaluate made of them.
     */
    protected int _requestedStart = -1;
    protected int _requestedEnd = -1;
    protected int _startPoint = 0;
    protected int _endPoint = -1;
    protected int _totalRows = 0;
    protected int _renderedRowCount = 0;

    protected int[] _columns;
    protected int[] _widths;
    protected String[] _columnJustifies;
    protected String[] _titleJustifies;

    /**
     * Delegates first because the parameter maps are looked up by entity name, and _entityName is
     * only known once the command data has been parsed.
     */
    public TableViewHandlerRequest(String commandData, String userName, String dataSource,
        NCOHandlerParameters parameters, TableViewSummaryPageElement summaryElement, HttpSession session)
    {
        this(commandData, userName, dataSource, -1, -1, session);
        _summaryElement = summaryElement;
        if (parameters != null)
        {
            // Each map is keyed by entity name, so its values apply only when it holds the parsed
            // entity; a missing map or entry leaves the columns null and the rows at -1.
            _columns = (int[]) get(parameters.getColumnsParameters());
            Integer start = (Integer) get(parameters.getStartRowsParameters());
            Integer end = (Integer) get(parameters.getEndRowsParameters());
            if (start != null)
                _requestedStart = start.intValue();
            if (end != null)
                _requestedEnd = end.intValue();
        }
    }

    public TableViewHandlerRequest(String commandData, String userName, String dataSource, int start, int end,
        HttpSession session)
    {
        _userName = userName;
        _session = session;
        _requestedStart = start;
        _requestedEnd = end;
        // Parts without = fill map, entity and data source in order, while parts with = are
        // options wherever they stand and do not advance the position. Example:
        // "ops/Critical/src/maxrows=50" gives map ops, entity Critical, data source src and
        // maxrows 50. A null command gives no parts, so map and entity stay empty.
        String[] parts = commandData == null ? new String[0] : commandData.split("/");
        int position = 0;
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq == -1)
            {
                // An empty third part leaves the data source unset, and any plain part after the
                // third is counted but ignored.
                if (position == 0)
                    _mapName = part;
                else if (position == 1)
                    _entityName = part;
                else if (position == 2 && part.length() > 0)
                    _dataSource = part;
                position++;
            }
            else
            {
                setOption(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
            }
        }
        // A non-empty dataSource argument overrides the one in the command data.
        if (dataSource != null && dataSource.length() > 0)
            _dataSource = dataSource;
    }

    private void setOption(String name, String value)
    {
        // One pair of surrounding double quotes is stripped; a single " on its own has length 1
        // and is kept.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
        if (name.equals("maxrows"))
        {
            try
            {
                _maxRows = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                // A value that is not a number means no limit.
                _maxRows = -1;
            }
        }
        else if (name.equals("tableviewoptions"))
        {
            // Option words may be separated by |, comma, plus or space, and case is ignored.
            // Unknown words are skipped. Each option can only move away from its default.
            String[] options = value.toLowerCase().split("[|,+ ]");
            for (int i = 0; i < options.length; i++)
            {
                if (options[i].equals("nohead"))
                    _noHead = true;
                else if (options[i].equals("notable"))
                    _noTable = true;
                else if (options[i].equals("noformat"))
                    _viewFormatting = false;
                else if (options[i].equals("count"))
                    _count = true;
            }
        }
    }

    private Object get(Map entityMap)
    {
        // Returns null when there is no map or when the map has no entry for the entity.
        return entityMap == null ? null : entityMap.get(_entityName);
    }

    public String getMapName()
    {
        return _mapName;
    }

    public String getEntityName()
    {
        return _entityName;
    }

    public String getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(String dataSource)
    {
        _dataSource = dataSource;
    }

    public String getUserName()
    {
        return _userName;
    }

    public HttpSession getSession()
    {
        return _session;
    }

    public Locale getLocale()
    {
        // Without a session, the JVM's default locale is used.
        return _session == null ? Locale.getDefault() : I18NLocale.getLocale(_session);
    }

    public int getMaxRows()
    {
        return _maxRows;
    }

    public void setColumns(int[] columns)
    {
        _columns = columns;
    }

    public int[] getColumns()
    {
        return _columns;
    }

    /**
     * The view's column formats, one per field shown.
     */
    public void setViewFormat(int[] widths, String[] columnJustifies, String[] titleJustifies)
    {
        _widths = widths;
        _columnJustifies = columnJustifies;
        _titleJustifies = titleJustifies;
    }

    public int[] getWidths()
    {
        return _widths;
    }

    public String[] getColumnJustifies()
    {
        return _columnJustifies;
    }

    public String[] getTitleJustifies()
    {
        return _titleJustifies;
    }

    /**
     * 2 leaves out the opening TABLE tag (the page holds it), 1 draws the whole table.
     */
    public int getRenderType()
    {
        return _noTable ? 2 : 1;
    }

    public boolean noHead()
    {
        return _noHead;
    }

    public boolean renderFullTable()
    {
        return _maxRows <= 0;
    }

    /**
     * True once rendered if fewer rows were shown than the entity has.
     */
    public boolean reducedTable()
    {
        // Both counts start at 0, so this is false until evaluate and setRenderedRowCount have
        // run.
        return _renderedRowCount < _totalRows;
    }

    public boolean provideCountSummary()
    {
        return _count || _summaryElement != null;
    }

    public boolean useViewFormatting()
    {
        return _viewFormatting;
    }

    /**
     * Works out the first and last rows (inclusive) to show of data, at most numOfLines of them
     * when numOfLines is positive.
     */
    public void evaluate(List data, int numOfLines)
    {
        _totalRows = data.size();
        // A start of 0 or less, or one past the last row, becomes row 0. An end before the start
        // or past the last row becomes the last row. The cap then keeps the start and moves the
        // end. Example: 250 rows, start 10, end -1 and numOfLines 100 give rows 10 to 249, then 10
        // to 109. Empty data gives start 0 and end -1.
        _startPoint = (_requestedStart > 0 && _requestedStart < _totalRows) ? _requestedStart : 0;
        _endPoint = (_requestedEnd >= _startPoint && _requestedEnd < _totalRows) ? _requestedEnd : _totalRows - 1;
        if (numOfLines > 0 && _endPoint - _startPoint + 1 > numOfLines)
            _endPoint = _startPoint + numOfLines - 1;
    }

    public int getStartPoint()
    {
        return _startPoint;
    }

    public int getEndPoint()
    {
        return _endPoint;
    }

    public void setRenderedRowCount(int count)
    {
        _renderedRowCount = count;
    }

    public String translateDataElement(InserterParseElement element, Locale locale)
    {
        switch (element.getType())
        {
            // Element types -1 and 0 return the element's own text. The three marker types come
            // from ReducedTableShownRule, and any other type gives an empty string.
            case -1:
            case 0:
                return element.getValue();
            case ReducedTableShownRule.ENTITY_NAME_TOKEN:
                return MapViewHandler.escapeHtml(_entityName);
            case ReducedTableShownRule.ROWS_SHOWN_TOKEN:
                // Uses the count the renderer reported, not endPoint - startPoint + 1.
                return String.valueOf(_renderedRowCount);
            case ReducedTableShownRule.TOTAL_ROWS_TOKEN:
                return String.valueOf(_totalRows);
            default:
                return "";
        }
    }
}
