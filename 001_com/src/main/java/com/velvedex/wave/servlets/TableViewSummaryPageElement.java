/*
 * Collects table view summaries and renders them as one div holding one paragraph per summary. The
 * commandData constructor reads the optional entity and class attributes. append keeps a summary
 * only if no entity was named or it belongs to that entity. toString turns each kept summary into
 * a rows line, followed by its non-zero severity counts.
 */
package com.velvedex.wave.servlets;

import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The place on a smart page where a TABLESUMMARY marker stood. The TABLEVIEW markers later on the
 * page append the summaries of their tables; the element renders them when the page is printed.
 * The marker data may name an entity (only its tables are summarised) and a CSS class.
 */
public class TableViewSummaryPageElement
{
    protected static final String _SUMMARY_LINE = "{0}: rows {1} to {2} of {3}";
    protected static final String[] _SEVERITY_NAMES =
        { "Clear", "Indeterminate", "Warning", "Minor", "Major", "Critical", "Other" };

    protected String _entityName = null;
    protected String _cssClass = "tablesummary";
    protected List _summaries = new ArrayList();

    public TableViewSummaryPageElement(String commandData)
    {
        if (commandData != null && commandData.trim().length() > 0)
        {
            try
            {
                // The data is wrapped in brackets for ParsedElement. A parse failure is logged and
                // leaves the defaults: every entity accepted and class tablesummary.
                Hashtable params = new ParsedElement("(" + commandData + ")").getAttribs();
                _entityName = (String) params.get("entity");
                if (params.get("class") != null)
                    _cssClass = (String) params.get("class");
            }
            catch (Exception e)
            {
                Utility.printStackTrace(e);
            }
        }
    }

    public TableViewSummaryPageElement(TableViewSummary summary)
    {
        // This element names no entity, so the summary is kept unless it is null.
        append(summary);
    }

    public void append(TableViewSummary summary)
    {
        if (summary == null)
            return;
        // Null summaries are dropped, and the rest are kept in the order they arrive.
        if (_entityName == null || _entityName.equals(summary.getEntityName()))
            _summaries.add(summary);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"").append(_cssClass).append("\">\n");
        for (int i = 0; i < _summaries.size(); i++)
        {
            TableViewSummary summary = (TableViewSummary) _summaries.get(i);
            int total = summary.getTotalRows();
            // Points are 0-based and inclusive but shown 1-based. Example: start 0, end 99 and
            // total 250 show rows 1 to 100 of 250. An empty table shows rows 0 to 0 of 0.
            int first = total == 0 ? 0 : summary.getStartPoint() + 1;
            int last = total == 0 ? 0 : summary.getEndPoint() + 1;
            sb.append("<p>").append(MessageFormat.format(_SUMMARY_LINE,
                MapViewHandler.escapeHtml(summary.getEntityName()), String.valueOf(first), String.valueOf(last),
                String.valueOf(total)));
            int[] counts = summary.getAlertCount();
            if (counts != null)
            {
                // Counts are listed from the highest index down and zeros are skipped. Any index
                // from 6 up is named Other.
                for (int s = counts.length - 1; s >= 0; s--)
                {
                    if (counts[s] > 0)
                        sb.append(", ").append(_SEVERITY_NAMES[Math.min(s, 6)]).append(" ").append(counts[s]);
                }
            }
            sb.append("</p>\n");
        }
        sb.append("</div>\n");
        return sb.toString();
    }
}
