/*
 * Struts form bean for the filter builder, adding filter fields to those it inherits from Form.
 * Conditions are kept as parallel field, comparator and value arrays. Values of string-typed
 * fields are quoted on read, and setSql drops a trailing "or" or "and". Field types are looked up
 * through the inherited data source to decide quoting and which fields can serve as metrics. reset
 * restores every default before each population and reloads the metric label and values from
 * FilterBuilderUtility. validate requires a filtername for any submitted action except "Delete".
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.wave.utility.LogFile;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class FilterForm extends Form {

    { type = "My Filters"; }

    private String filtername = null;

    private String description = null;

    /**
     * Builder mode; reset always puts it back to "basic".
     */
    private String mode = "basic";

    /** The filter type. */
    private int filtertype = 0;

    /** A label for display in the metric view column of the filter. */
    private String metriclabel = "Metric:";

    private String metricshow = "Average";

    /**
     * Options list for the metric display, loaded in reset from FilterBuilderUtility.
     */
    private List metricshows;

    private String metricof = "Severity";

    /**
     * How conditions combine; defaults to "any".
     */
    private String match = "any";

    /**
     * Index i of field, comparator and value together make one condition row; the form starts with
     * a single empty row.
     */
    private String[] field = {""};

    private String[] comparator = {""};

    private String[] value = {""};

    private String sql = "";

    /**
     * Trailing connectives that setSql strips from submitted SQL.
     */
    private static final String OR = "or";

    private static final String AND = "and";

  //---------------------------------------------------------------------------
  //                         Getters and Setters
  //---------------------------------------------------------------------------

    public String getFiltername() {
        return this.filtername;
    }

    public void setFiltername(String filtername) {
        this.filtername = filtername;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFiltertype() {
        return this.filtertype;
    }

    public void setFiltertype(int filtertype) {
        this.filtertype = filtertype;
    }

    public String getMode() {
        return this.mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMetriclabel() {
        return this.metriclabel;
    }

    public void setMetriclabel(String metriclabel) {
        this.metriclabel = metriclabel;
    }

    public String getMetricshow() {
        return this.metricshow;
    }

    public void setMetricshow(String metricshow) {
        this.metricshow = metricshow;
    }

    public String getMetricof() {
        return this.metricof;
    }

    public void setMetricof(String metricof) {
        this.metricof = metricof;
    }

    public String getMatch() {
        return this.match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String [] getField() {
        return this.field;
    }

    /**
     * Same array as getField, exposed under a second property name.
     */
    public String [] getFieldname() {
        return this.field;
    }

    public void setField(String [] field) {
        this.field = field;
    }

    public String [] getComparator() {
        return this.comparator;
    }

    public void setComparator(String [] comparator) {
        this.comparator = comparator;
    }

    public String [] getValue() {
        // Values of string-typed fields (type 2) are wrapped in single quotes
        for (int i=0; i<this.value.length; i++) {
            // Expects field to have an entry for every index of value. Blank rows are skipped, and
            // the startsWith check keeps repeated calls from quoting twice, since the quoted text
            // is written back into the array.
            if (this.field[i] != null &&
                !"".equals(this.field[i].trim()) &&
                this.getFieldtype(this.field[i]) == 2  &&
                !this.value[i].startsWith("'")) {
                // Embedded quotes are doubled before wrapping, so it's becomes 'it''s'.
                this.value[i] =
                "'" + this.value[i].replaceAll("'", "''") + "'";
            }
        }
        return this.value;
    }

    public void setValue(String [] value) {
        this.value = value;
    }

    public String getSql() {
        return sql;
    }

    /**
    * This method is used to trim the given sql string.
    * This method is to avoid errors being reported when running the query,
    * if sql like <code>createdate=10-01-2004 and</code> has been submitted.
    * In this case, sql needs to be trimmed to be <code>createdate=10-01-2004</code>
    *
    * @param sql - sql string to be trimmed
    */
    public void setSql(String sql) {
        // A null argument leaves the previous sql in place.
        if (sql != null) {
            sql = sql.trim();
            int newSqlLength;
            // Trimming happens before the cut, so "sev=5 or" becomes "sev=5 " with its space kept;
            // only one trailing connective is removed.
            if (sql.endsWith(this.OR)) {
                newSqlLength = sql.length() - this.OR.length();
                this.sql = sql.substring(0, newSqlLength);
            }
            else if (sql.endsWith(this.AND)) {
                newSqlLength = sql.length() - this.AND.length();
                this.sql = sql.substring(0, newSqlLength);
            }
            else {
                this.sql = sql;
            }
        }
    }


  //---------------------------------------------------------------------------
  //                          Convenience Methods
  //---------------------------------------------------------------------------

    public int getFieldtype(String fieldname) {
        int fieldtype = 0;
        // A blank name returns 0 without a data source lookup; a null name throws here.
        if ("".equals(fieldname.trim())) {
            return fieldtype;
        }
        try {
            // Data source and table reference come from the Form superclass; the cast below
            // assumes a relational source.
            NCWDataSource obj = getObjectServer();
            NCWFieldAddress address =
            new NCWFieldAddress(this.tableRef, fieldname);

            NCWFieldDes fielddes =
            ((NCWRelationalDataSource)obj).getFieldDescriptor(address);

            // An unknown field has no descriptor and keeps type 0.
            if (fielddes != null) {
                fieldtype = fielddes.getFieldType();
            }
        }
        catch (Exception ex) {
            // Any failure, including a failed cast, is logged and reported as type 0, so getValue
            // then leaves that value unquoted.
            LogFile.println("FilterForm: " +
                        "Error getting the type of field " +
                        fieldname + " - " +
                        ex.getMessage());
        }

        return fieldtype;
    }

    /**
     * Builds the list of fields usable as a metric, in the order the data source lists them.
     */
    public String[] getMetricofs() {
        Vector ms = new Vector();
        try {
            String[] fieldnames = this.getFieldnames();

            NCWDataSource obj = getObjectServer();
            int fieldtype;
            // Starts at index 1, so the first field name is never offered.
            for (int n = 1; n < fieldnames.length; n++) {
            NCWFieldAddress address =
            new NCWFieldAddress(this.tableRef, fieldnames[n]);
                NCWFieldDes fielddes =
                ((NCWRelationalDataSource)obj).getFieldDescriptor(address);
                if (fielddes != null) {
                    fieldtype = fielddes.getFieldType();
                }
                else {
                    // Fields without a descriptor are left out rather than treated as numeric.
                    continue;
                }
                // Only numeric field types (0, 1 and 6) can be used as a metric
                if (fieldtype == 0 || fieldtype == 1
                    || fieldtype == 6) {
                    ms.add(fieldnames[n]);
                }
            }
            // Can be empty when no field is numeric.
            return (String[])ms.toArray(new String[ms.size()]);
        }
        catch (Exception ex) {
            LogFile.println("FilterForm: " +
                                "Error getting metricof " +
                                ex.getMessage());
            // On failure a single empty entry is returned instead of an empty array.
            return new String[]{""};
        }
    }

    public String[] getComparators() {
        return Constants.COMPARATORS;
    }

    public String[] getStringComparators() {
        return Constants.STRING_COMPARATORS;
    }

    public List getMetricshows() {
        return this.metricshows;
    }

    public String getSwapJS() {
        // Joins the data source script with a swap script built from the arguments "filterForm",
        // "os" and "field".
        StringBuffer sb = new StringBuffer();
        sb.append(this.getDataSourceScript(null, ""));
        sb.append(this.getDataSourceSwapScript(
                        "filterForm", "os", "field", "", "field", ""));

        return sb.toString();
    }

  //---------------------------------------------------------------------------
  //**************************                           ************************
  //********************** HttpServletRequest Methods  ************************
  //**************************                           ************************
  //---------------------------------------------------------------------------


    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before populating a form from a request, so each field goes back to
        // its default here.
        this.type = "My Filters";

        this.copytouser = null;
        this.copytoglobal = null;
        this.action = null;
        this.filtername = null;
        this.description = null;
        this.os = this.defaultOs;

        this.mode = "basic";
        // Replaces the "Metric:" field initializer with the label FilterBuilderUtility gives for
        // this request.
        this.metriclabel = FilterBuilderUtility.getInstance().getDefaultMetricLabel(request);
        this.metricshow = "Average";
        this.metricof = "Severity";
        this.metricshows =
            FilterBuilderUtility.getInstance().getMetricValues(request);
        if (this.mode.equals("basic")) {
            this.match = "any";
            this.field = new String[]{""};
            this.comparator = new String[]{""};
            this.value = new String[]{""};
        }
        this.sql = "";

        // Browsers send no value for unselected options, so these are emptied to keep earlier
        // selections from persisting.
        this.selectedacls = new String[0];
        this.selectedusers = new String[0];
        this.selectedglobal = new String[0];
    }

    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // Reads action from the raw request parameter, not the form property, so it works before
        // population is trusted.
        String action = request.getParameter("action");

        // With action "Save" and an empty filtername an error is reported. With "Delete", or with
        // no action parameter at all, none is.
        if (action != null &&
            !action.equals("Delete") &&
            (this.filtername == null || this.filtername.length() < 1)) {
            errors.add("filtername", new ActionMessage("error.filtername.required"));
        }

        return errors;
    }
}
