package com.velvedex.ncw.datasource;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * ObjectServer SQL helpers.
 */
public class NCWOSUtils
{
    protected static final String VALIDATE_FILTER_SQL = "select Serial from alerts.status where ";

    private NCWOSUtils()
    {
    }

    /**
     * Makes text safe inside a quoted ObjectServer string: each single quote is doubled.
     */
    public static String escapeString(String text)
    {
        // Example: O'Brien becomes O''Brien. Null comes back as null.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * @param rows query result rows (Object[]); the first column is read
     * @return the distinct values of the first column as strings, in the order first seen
     */
    public static Vector getUniqueFieldValues(List rows)
    {
        Vector values = new Vector();
        for (Iterator i = rows.iterator(); i.hasNext();)
        {
            Object[] row = (Object[]) i.next();
            // Empty rows and null first values are skipped rather than counted as a value.
            if (row.length == 0 || row[0] == null)
                continue;

            // Values are compared by their string form, so Integer 5 and "5" count as one.
            String value = row[0].toString();
            // Vector.contains is linear, so n distinct values cost on the order of n² comparisons.
            if (!values.contains(value))
                values.add(value);
        }
        return values;
    }

    /**
     * Checks a filter (the where clause of a select on alerts.status) by running it on the named
     * data source (the default one for null). Only done when the system property
     * server.validate.filter is "true"; otherwise, or when no data source is available to ask,
     * every filter passes.
     *
     * @return false if the ObjectServer rejects the filter
     */
    public static boolean validateFilter(String filter, String dataSourceName)
    {
        // Boolean.getBoolean reads the system property. Any value but "true" (case ignored) skips
        // the check.
        if (!Boolean.getBoolean("server.validate.filter"))
            return true;

        NCWDataSource dataSource = null;
        try
        {
            dataSource = NCWDataSourceFactory.getInstance().getDataSource(dataSourceName);
        }
        catch (NCWDataSourceException DSEx)
        {
            // A lookup failure is logged and treated as no data source, so the filter passes.
            Utility.printStackTrace(DSEx);
        }
        if (dataSource == null || !dataSource.isInAvailable())
        {
            LogFile.println("NCWOSUtils.validateFilter() no available data source to check the filter: " + filter);
            return true;
        }

        // The filter is appended as is. Example: Severity > 3 gives "select Serial from
        // alerts.status where Severity > 3;".
        NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest(VALIDATE_FILTER_SQL + filter + ";");
        NCWResultOptions options = new NCWResultOptions();
        // Not cachable, so doQuery runs the filter on the ObjectServer instead of answering from
        // the results cache.
        options.setCachable(false);
        request.setResultOptions(options);
        try
        {
            NCWResult result = dataSource.doQuery(request);
            // A null result or a nonzero status also counts as rejected.
            return result != null && result.getStatus() == 0;
        }
        catch (NCWDataSourceException DSEx)
        {
            Utility.debug(1, "NCWOSUtils.validateFilter() filter rejected: " + filter + " (" + DSEx.getMessage() + ")");
            return false;
        }
    }
}
