package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.parser.sqlfilter.ParseException;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Vector;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Create Filter object according to the results of the parsing
 * on a single filter.
 *
 */
class FilterCreationFactory
    implements ObjectCreationFactory
{
    /* Data Access Object */
    private XMLDAO fm = null;
    private int     type = 0;

    /* Parse the info of one resource */
    private Digester digester = null;

    public FilterCreationFactory(XMLDAO fm, int type)
    {
        this.fm = fm;
        this.type = type;
    }

    public Digester getDigester()
    {
        return digester;
    }

    public void setDigester(Digester digester)
    {
        this.digester = digester;
    }

    public Object createObject(Attributes attributes)
        throws Exception
    {
        String name = attributes.getValue("name");
        // The factory relies on the enclosing FilterBox being on top of the digester stack when a
        // filter element starts; setDigester must have been called first.
        FilterBox filterbox = (FilterBox) digester.peek();

        // createFilter throws IllegalArgumentException on a repeated name, so two filters with the
        // same name in one box abort the parse.
        Filter filter = filterbox.createFilter(name);
        
        String des = attributes.getValue("description");
        filter.setDescription(des);

        filter.setFiltertype(type);
        
        String os = attributes.getValue("os");
        // A missing or blank os attribute falls back to the name of the default data source, so
        // every filter ends up with a non-empty os.
        if (os == null  ||  os.trim().equals(""))
            os = NCWDataSourceFactory.getInstance().getDefaultDataSource().getName();

        filter.setOs(os);

        //
        // If the mode attribute isn't set then the filter must be an old filter
        // with no filter mode set. We assume that the mode is B(asic).
        //
        String mode = attributes.getValue("mode");
        if (mode == null)
            mode = "basic";

        filter.setMode(mode);

        String sql = attributes.getValue("sql");
        if (sql == null)
            sql = "";
        filter.setSql(sql);
        
        String metricLabel = attributes.getValue("metriclabel");
        if (metricLabel == null)
            metricLabel = "Metric:";

        filter.setMetriclabel(metricLabel);
        
        String metricShow = attributes.getValue("metricshow");
        if (metricShow == null)
            metricShow = "Average";

        filter.setMetricshow(metricShow);
        
        String metricOf = attributes.getValue("metricof");
        if (metricOf == null)
            metricOf = "Severity";

        filter.setMetricof(metricOf);

        // Only basic filters get their rows split out of the SQL; any other mode keeps just the
        // raw statement.
        if (mode.equals("basic"))
        {
            String match = null;
            String field[] = null;
            String comparator[] = null;
            String value[] = null;

            try {

                // A missing sql attribute becomes "" above, and this empty string is still handed
                // to the parser.
                Vector result = Utility.parseSql(sql);

                // The parser result is read by position: match, fields, comparators, values. The
                // match value is read here but never stored on the filter.
                match = (String) result.get(0);
                field = (String[]) (String[]) result.get(1);
                comparator = (String[]) (String[]) result.get(2);
                value = (String[]) (String[]) result.get(3);

            } catch (ParseException pe) {

                //
                // If the filter's SQL statement is reparsed and found to be invalid, we still
                // need to pack a valid statement back into the filter object. The solution
                // here is to invalidate the statement within the filter object.
                //
                LogFile.println("FilterCreationFactory: Advanced SQL Statement '" +
                                sql +
                                "' is invalid - " +
                                pe.getMessage());
                LogFile.println("FilterCreationFactory: Removing invalid statement from filter");

                // The three arrays stay the same length, one empty row each, so code that indexes
                // them in step does not fail.
                comparator = new String[] {""};
                field = new String[] {""};
                value = new String[]{""};
            }

            filter.setField(field);
            filter.setComparator(comparator);
            filter.setValue(value);
        }

        return filter;
    }
}
