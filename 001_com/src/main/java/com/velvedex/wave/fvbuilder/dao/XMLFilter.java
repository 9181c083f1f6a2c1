/*
 * Holds one filter for the XML repository: its name, owning box, description, type, mode and
 * metric labels. It keeps the filter condition twice, as a full SQL string and as parallel field,
 * comparator and value arrays joined by a match word. The getters and setters store and return
 * references as given, so arrays are not copied. In basic mode, toString keeps the two forms in
 * step: it builds sql from the arrays, or the arrays from sql, and writes the result back into the
 * object before rendering it.
 */
package com.velvedex.wave.fvbuilder.dao;

import com.velvedex.ncw.parser.sqlfilter.ParseException;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Vector;

/**
 * An implementation of Filter based on XML repository.
 *
 */
public final class XMLFilter extends XMLData
    implements Filter
{
    /**
     * The owning box is kept so that XMLFilterBox.removeFilter can check membership by identity.
     */
    public XMLFilter(XMLFilterBox filterbox, String filtername)
    {
        this.filterbox = filterbox;
        this.filtername = filtername;
    }

    /** Filter Box */
    private XMLFilterBox filterbox = null;

    /** Filter Name */
    private String filtername = null;

    /** Filter description */
    private String description = null;

    /** Quick mode or Advanced mode */
    private String mode = "basic";

    /**
     * These metric defaults are the same values FilterCreationFactory applies when the
     * metriclabel, metricshow or metricof attribute is missing.
     */
    private String metriclabel = "Metric:";

    private String metricshow = "Average";

    private String metricof   = "Severity";

    /** Filter type - Status or history filter */
    private int  filtertype = 0;


    /** Match any or all filters */
    private String match = "any";

    /** The field of filter */
    private String[] field = {""};

    /** The comparative operations */
    private  String[] comparator = {""};

    /** The values to verify */
    private String[] value = {""};

    /** Full SQL statement */
    private String sql = "";


    public String getFiltername()
    {
        return this.filtername;
    }

    public String getDescription()
    {
        return description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFiltertype(int type)
    {
        this.filtertype = type;
    }

    public int getFiltertype()
    {
        return(this.filtertype);
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public String getMetriclabel()
    {
        return metriclabel;
    }

    public void setMetriclabel(String metriclabel)
    {
        this.metriclabel = metriclabel;
    }

    public String getMetricshow()
    {
        return metricshow;
    }

    public void setMetricshow(String metricshow)
    {
        this.metricshow = metricshow;
    }

    public String getMetricof()
    {
        return metricof;
    }

    public void setMetricof(String metricof)
    {
        this.metricof = metricof;
    }

    public String getMatch()
    {
        return match;
    }

    public void setMatch(String match)
    {
        this.match = match;
    }

    public String[] getField()
    {
        return field;
    }

    /**
     * The array is stored as passed, so later changes by the caller show through.
     * FilterCreationFactory sets it to {""} when the stored SQL fails to parse.
     */
    public void setField(String field[])
    {
        this.field = field;
    }

    public String[] getComparator()
    {
        return comparator;
    }

    public void setComparator(String comparator[])
    {
        this.comparator = comparator;
    }

    public String[] getValue()
    {
        return value;
    }

    public void setValue(String value[])
    {
        this.value = value;
    }
    public String getSql()
    {
        return this.sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public FilterBox getFilterBox()
    {
        return filterbox;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("Filter[filtername='");
        sb.append(this.filtername);
        sb.append("'");

        sb.append(", description='");
        sb.append(this.description);
        sb.append("'");

        sb.append(", Object Server='");
        sb.append(this.os);
        sb.append("'");

        sb.append(", mode='");
        sb.append(this.mode);
        sb.append("'");

        sb.append(", metriclabel='");
        sb.append(this.metriclabel);
        sb.append("'");

        sb.append(", metricshow='");
        sb.append(this.metricshow);
        sb.append("'");

        sb.append(", metricof='");
        sb.append(this.metricof);
        sb.append("'");


        // Only basic mode syncs and prints the field, comparator and value triples, and other
        // modes print just the sql.
        if (mode.equals("basic"))
        {
            // With no sql yet and at least one field, such as the default field {""}, the SQL is
            // built from match and the arrays and stored in the sql field. Otherwise the stored
            // sql is parsed back into match and the arrays, replacing them.
            if (field.length >= 1  &&  sql.equals(""))
            {
                sql = Utility.caculateSql(match,
                                          field,
                                          comparator,
                                          value);
            }
            else
            {
                try {

                    // The parse result holds match at index 0 and the field, comparator and value
                    // arrays at indexes 1 to 3.
                    Vector result = Utility.parseSql(sql);

                    match = (String) result.get(0);
                    field = (String[]) (String[]) result.get(1);
                    comparator = (String[]) (String[]) result.get(2);
                    value = (String[]) (String[]) result.get(3);

                    //
                    // Replace the special characters inside values
                    //

                    String tmpValue[] = new String[field.length];

                    // The loop runs over field.length, so value must hold at least as many entries
                    // as field.
                    for (int i=0; i<field.length; i++)
                    {
                        tmpValue[i] = value[i] ;

                        if (tmpValue[i].indexOf("\"") != -1)
                        {
                            // Double quotes become &quot;, so the value ab"c is stored as
                            // ab&quot;c.
                            tmpValue[i] = Utility.replaceString(tmpValue[i], "\"", "&quot;");
                        }
                    }

                    value =  tmpValue;

                } catch (ParseException pe) {
                    LogFile.println("XMLFilter: Advanced SQL Statement '" + sql +
                                    "' is invalid - " + pe.getMessage());

                    // An unparsable sql makes toString return null instead of a string, after
                    // logging the statement and the parse message.
                    return null;
                }
            }

            sb.append(", match='");
            sb.append(this.match);
            sb.append("'");

            // Each index i adds fieldi, comparatori and valuei, so two conditions print field0
            // through value1.
            for (int i=0; i<field.length; i++)
            {
                sb.append(", field" + i + "='");
                sb.append(field[i]);
                sb.append("'");
                sb.append(", comparator" + i + "='");
                sb.append(comparator[i]);
                sb.append("'");
                sb.append(", value" + i + "='");
                sb.append(value[i]);
                sb.append("'");
            }
        }

        sb.append(", sql='");
        sb.append(this.sql);
        sb.append("'");



        sb.append("]");
        return sb.toString();
    }
}
