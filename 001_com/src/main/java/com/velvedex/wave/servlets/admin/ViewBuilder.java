/*
 * Renders the editing form for one stored view and the script values that go with it. The view is
 * looked up through ViewBox, and one rule picks the data source whose alerts.status fields fill
 * the rows and the sort lists: a non-empty osName wins, then the view's own source, and an empty
 * name means the default source. doEditExistingViewPage writes the view's columns in sequence
 * order, then every other field unchecked, then the sort selectors. printColumnRow and
 * justifySelect build each row's inputs, whose names end in the row index. getViewScript uses the
 * same source rule, so the script and the rows name the same source.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.NoSuchViewException;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;
import com.velvedex.wave.view.VisualEntry;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The HTML view editor of the Views page. It writes one row per field of the data source's
 * alerts.status (the view's columns first, in their order, shown; the other fields hidden) with
 * the column's title, width and justification, and three sort fields. viewbuilder.js turns the
 * form back into the view's WAVE definition (encodeFormData), which Views posts in "data".
 * <p>
 * The page body is left inside an open table (table, row, cell, table) for the caller's buttons.
 */
public class ViewBuilder
{
    /** The name of the form that holds the builder. */
    public static final String FORM_NAME = "viewbuilder";

    /** How many sort fields the builder offers. */
    private static final int SORT_ROWS = 3;

    /**
     * Every column row and every sort option comes from this table's field list.
     */
    private static final NCWTableReference STATUS_TABLE = new NCWTableReference("alerts", "status");

    private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
    /**
     * Stays the JVM default until setLocale gets a non-null locale; row headings and justification
     * labels are both translated with it.
     */
    private Locale _locale = Locale.getDefault();

    public ViewBuilder()
    {
    }

    public void setLocale(Locale locale)
    {
        // A null locale is ignored, so the locale set before stays in effect.
        if (locale != null)
            _locale = locale;
    }

    public String[] getScriptList(HttpServletRequest req, String viewName)
    {
        // The path depends only on the context path.
        return new String[] { req.getContextPath() + "/Admin/scripts/views/viewbuilder.js" };
    }

    public String[] getStyleSheetList(HttpServletRequest req)
    {
        return new String[] { req.getContextPath() + "/Admin/stylesheets/views/viewbuilder.css" };
    }

    /**
     * The inline script of the builder page: the view's name, group and data source (osName, or
     * the view's own when osName is empty), which encodeFormData writes into the definition.
     */
    public String getViewScript(String viewName, String osName, Locale locale)
    {
        // The lookup gives null for an unknown view; the ACL then becomes "*" and the data source
        // falls back to osName or "".
        View view = getView(viewName);
        StringBuffer script = new StringBuffer();

        // Each value goes through jsString so a quote cannot end the literal early; a name a"b is
        // written as "a\"b".
        script.append("var NCOWebtopViewName = ").append(jsString(viewName)).append(";\n");
        script.append("var NCOWebtopViewAcl = ").append(jsString(view == null ? "*" : view.getAcl())).append(";\n");
        script.append("var NCOWebtopViewDataSource = ").append(jsString(getDataSourceName(view, osName))).append(";\n");
        // Tells the script how many sortfield_ and sortorder_ pairs to read.
        script.append("var NCOWebtopSortRows = ").append(SORT_ROWS).append(";\n");
        return script.toString();
    }

    /**
     * Writes the builder's rows for the view into the page's form.
     */
    public void doEditExistingViewPage(HttpServletRequest req, PrintWriter out, String viewName, String osName)
    {
        NCWTranslator translator = _tranFactory.getTranslator(_locale, "viewbuilder");
        // For an unknown view this is null, so the getVisualEntries call below throws.
        View view = getView(viewName);
        // Views reports a NullPointerException as corrupt view data
        List entries = view.getVisualEntries();

        // Sorts the view's own entry list in place by ascending sequence, so columns print in
        // display order.
        Collections.sort(entries, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((VisualEntry) a).getSequence() - ((VisualEntry) b).getSequence();
            }
        });

        // A mutable copy of all data source fields; each shown entry is removed from it, so what
        // remains is the fields the view does not show.
        List fields = new ArrayList();
        String[] dsFields = getFieldNames(getDataSourceName(view, osName));
        for (int i = 0; i < dsFields.length; i++)
            fields.add(dsFields[i]);

        // Left empty here; the script fills it before the form is posted.
        out.println("<input type=\"hidden\" name=\"data\" value=\"\">");
        out.println("<table border=\"0\" width=\"100%\" cellpadding=\"1\" cellspacing=\"4\">");
        out.println("<tr><td>");
        out.println("<p class=\"isc-section-header\">" + translator.str("heading.view", "View:") + " "
                    + Utility.convertToEntities(viewName) + "</p>");

        out.println("<table class=\"viewcolumns\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\">");
        out.println("<tr><th>" + translator.str("column.show", "Show") + "</th><th>"
                    + translator.str("column.position", "Position") + "</th><th>"
                    + translator.str("column.field", "Field") + "</th><th>"
                    + translator.str("column.title", "Title") + "</th><th>"
                    + translator.str("column.width", "Width") + "</th><th>"
                    + translator.str("column.titlejustify", "Title justification") + "</th><th>"
                    + translator.str("column.datajustify", "Data justification") + "</th></tr>");

        // The counter runs across both loops. With 2 shown columns and 3 other fields the rows get
        // indices 0 to 4, and each index also seeds that row's seq_ value.
        int row = 0;
        for (int i = 0; i < entries.size(); i++)
        {
            VisualEntry entry = (VisualEntry) entries.get(i);
            // An entry whose field is not in the data source is still printed, because remove just
            // finds nothing.
            fields.remove(entry.getFieldName());
            printColumnRow(out, row++, true, entry.getFieldName(), entry.getFieldTitle(),
                           entry.getColumnWidth(), entry.getTitleJustifyString(), entry.getFieldJustifyString());
        }
        for (int i = 0; i < fields.size(); i++)
        {
            String field = (String) fields.get(i);
            // A field the view does not show defaults to its own name as title, width 15, and left
            // justification for both title and data.
            printColumnRow(out, row++, false, field, field, 15, VisualEntry.JUSTIFY[VisualEntry.LEFT],
                           VisualEntry.JUSTIFY[VisualEntry.LEFT]);
        }
        out.println("</table>");

        // the sort fields, in order
        String[] sortFields = view.getOrder();
        String[] sortOrders = view.getOrderType();
        out.println("<p class=\"isc-section-header\">" + translator.str("heading.sort", "Sort by") + "</p>");
        out.println("<table class=\"viewsorting\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\">");
        // Three sort rows are always written; a missing order entry gives no field and ascending.
        // A view sorted by one field shows it in row 0, and rows 1 and 2 show "(none)".
        for (int i = 0; i < SORT_ROWS; i++)
        {
            String sortField = (sortFields != null && i < sortFields.length) ? sortFields[i] : null;
            String sortOrder = (sortOrders != null && i < sortOrders.length) ? sortOrders[i] : "asc";
            out.println("<tr><td><select name=\"sortfield_" + i + "\">");
            out.println("<option value=\"\">" + translator.str("sort.none", "(none)") + "</option>");
            for (int f = 0; f < dsFields.length; f++)
            {
                // These options carry no value attribute, so the browser posts their text; the
                // match with the sort field is exact and case-sensitive.
                out.println("<option" + (dsFields[f].equals(sortField) ? " selected" : "") + ">"
                            + Utility.convertToEntities(dsFields[f]) + "</option>");
            }
            out.println("</select></td><td><select name=\"sortorder_" + i + "\">");
            out.println("<option value=\"asc\">" + translator.str("sort.asc", "ascending") + "</option>");
            // Only descending is ever marked; otherwise the browser selects the first option,
            // ascending.
            out.println("<option value=\"desc\"" + ("desc".equals(sortOrder) ? " selected" : "") + ">"
                        + translator.str("sort.desc", "descending") + "</option>");
            out.println("</select></td></tr>");
        }
        out.println("</table>");
        out.println("<div class=\"isc-section-header\"></div><br>");
        // This table is left open for the caller to close.
        out.println("<table border=\"0\">");
    }

    private void printColumnRow(PrintWriter out, int row, boolean shown, String field, String title,
                                int width, String titleJustify, String dataJustify)
    {
        // Converted once and used for both the hidden field_ value and the visible cell.
        String converted = Utility.convertToEntities(field);
        out.println("<tr>");
        out.println("<td><input type=\"checkbox\" class=\"checkbox\" name=\"show_" + row + "\""
                    + (shown ? " checked" : "") + "></td>");
        out.println("<td><input type=\"text\" size=\"3\" name=\"seq_" + row + "\" value=\"" + row + "\"></td>");
        out.println("<td><input type=\"hidden\" name=\"field_" + row + "\" value=\"" + converted + "\">"
                    + converted + "</td>");
        out.println("<td><input type=\"text\" size=\"20\" name=\"title_" + row + "\" value=\""
                    + Utility.convertToEntities(title == null ? field : title) + "\"></td>");
        out.println("<td><input type=\"text\" size=\"4\" name=\"width_" + row + "\" value=\"" + width + "\"></td>");
        out.println("<td>" + justifySelect("tjust_" + row, titleJustify) + "</td>");
        out.println("<td>" + justifySelect("djust_" + row, dataJustify) + "</td>");
        out.println("</tr>");
    }

    private String justifySelect(String name, String value)
    {
        // The translator is fetched on each call, so once per select.
        NCWTranslator translator = _tranFactory.getTranslator(_locale, "viewbuilder");
        StringBuffer select = new StringBuffer("<select name=\"" + name + "\">");
        for (int i = 0; i < VisualEntry.JUSTIFY.length; i++)
        {
            String justify = VisualEntry.JUSTIFY[i];
            select.append("<option value=\"").append(justify).append("\"");
            // An exact match is needed; a value that is not in JUSTIFY leaves no option marked,
            // and the browser shows the first.
            if (justify.equals(value))
                select.append(" selected");
            select.append(">").append(translator.str("justify." + justify, justify)).append("</option>");
        }
        return select.append("</select>").toString();
    }

    private View getView(String viewName)
    {
        try
        {
            return ViewBox.getInstance().getView(viewName);
        }
        catch (NoSuchViewException nsve)
        {
            // The missing view is only logged; each caller deals with the null in its own way.
            Utility.printStackTrace(nsve);
            return null;
        }
    }

    private String getDataSourceName(View view, String osName)
    {
        // An empty osName counts as absent, just like null.
        if (osName != null && osName.length() != 0)
            return osName;
        if (view != null && view.getOS() != null)
            return view.getOS();
        return "";
    }

    /**
     * The fields of alerts.status of the data source (the default one for ""), sorted.
     */
    private String[] getFieldNames(String dataSourceName)
    {
        try
        {
            NCWDataSourceFactory factory = NCWDataSourceFactory.getInstance();
            // An empty name selects the default data source.
            NCWDataSource dataSource = dataSourceName.length() == 0 ? factory.getDefaultDataSource()
                                                                     : factory.getDataSource(dataSourceName);
            // Any failure here, including a source that is not relational and so fails the cast,
            // lands in the catch below.
            return Utility.sortStringArray(((NCWRelationalDataSource) dataSource).getFieldNames(STATUS_TABLE));
        }
        catch (Exception e)
        {
            Utility.printStackTrace(e);
            // With no fields, only the view's shown columns get rows, and each sort list holds
            // just "(none)".
            return new String[0];
        }
    }

    private static String jsString(String value)
    {
        // A null value is written as an empty string literal.
        return "\"" + (value == null ? "" : StringEscapeUtils.escapeJavaScript(value)) + "\"";
    }
}
