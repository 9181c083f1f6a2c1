/*
 * Loads alert colors from the alerts.colors table and keeps them in a map keyed by severity
 * number. resync checks that a data source is available and empties the map. It then runs the
 * query, turns each row into an NCWColor through createColor and stores it with addColor. Callers
 * read a color by exact severity with getColor, or take the one at the highest severity with
 * getMaxSeverityColor. Both read the map that resync rebuilds, and resync is synchronized on this
 * object.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWUnknownQueryTypeException;
import com.velvedex.wave.utility.Utility;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NCWColors extends NCWConfigElementContainer implements NCWResyncable {
    /**
     * Maps severity, as an Integer, to its NCWColor; a second color with the same severity
     * replaces the first.
     */
    protected Map _colors = new HashMap();

    /**
     * The column order here fixes the row indexes createColor reads: 0 is severity, 1 to 3 are the
     * unacknowledged RGB values and 4 to 6 the acknowledged RGB values.
     */
    static protected String _sqlQuery = "select Severity,UnackedRed,UnackedGreen,UnackedBlue,AckedRed,AckedGreen,AckedBlue from alerts.colors;";

    protected void addColor(NCWColor color) {
        _colors.put(new Integer(color.getNumericValue()), color);
    }

    protected void removeColor(NCWColor color) {
        _colors.remove(new Integer(color.getNumericValue()));
    }

    public Map getColors() {
        return _colors;
    }

    /**
     * Scans every key and keeps the color of the largest. With keys 1, 3 and 5 it returns the
     * color for 5, and with an empty map it returns null rather than throwing.
     */
    public NCWColor getMaxSeverityColor() throws NCWDataSourceConfigException {
        int maxSeverityName = Integer.MIN_VALUE;

        NCWColor result = null;
        NCWColor cargoColor = null;
        Set colorSetNames = _colors.keySet();
        for (Iterator iter = colorSetNames.iterator(); iter.hasNext(); ) {
            Integer mySeverity = (Integer) iter.next();

            if (mySeverity.intValue() > maxSeverityName) {
                maxSeverityName = mySeverity.intValue();

                cargoColor = (NCWColor) _colors.get(mySeverity);

            }

        }

        result = cargoColor;

        return result;
    }

    /**
     * Needs an exact key match; there is no fallback to a nearby severity.
     */
    public NCWColor getColor(int severity) throws NCWDataSourceConfigException {
        NCWColor result = (NCWColor) _colors.get(new Integer(severity));
        if (result == null)
            throw new NCWDataSourceConfigException("NCWColor.getColor() no color for severity " + severity);
        return result;
    }

    public synchronized void resync() throws NCWDataSourceException {
        Utility.monitor(1, "NCWColors.resync() resynchronizing colors.");

        NCWDataSource dsource = getDataSource();

        if (dsource == null || dsource.isInAvailable() == false) {
            Utility.monitor(1, "NCWColors resync aborted! No available datasource assigned.");
            throw new NCWDataSourceException("No available datasource.");
        }

        // Cleared before the query, so a failing query leaves the map empty and resync throws.
        _colors.clear();

        List qrList = null;
        Object[] row = null;

        NCWSimpleSQLQueryRequest query = new NCWSimpleSQLQueryRequest();
        NCWSimpleSQLQueryResult results = null;

        // IllegalArgumentException and NCWUnknownQueryTypeException are only logged, so resync
        // returns normally with whatever rows were stored before the failure. Any other exception
        // is wrapped in NCWDataSourceException.
        try {
            query.setSQL(getSQLQuery());

            results = (NCWSimpleSQLQueryResult) getDataSource().doQuery(query);

            Utility.monitor(1, "NCWColors.resync() processing results...");

            for (Iterator i = (qrList = results.getResultsList()).iterator(); i.hasNext(); ) {
                row = (Object[]) i.next();

                NCWColor c = createColor(row);

                addColor(c);
            }

            Utility.monitor(1, "NCWColors.resync() results processed!");
        } catch (IllegalArgumentException e) {
            Utility.printStackTrace(e);
        } catch (NCWUnknownQueryTypeException e) {
            Utility.printStackTrace(e);
        } catch (Exception e) {
            Utility.printStackTrace(e);
            throw new NCWDataSourceException("NCWColors resync failed: " + e);
        }
    }

    protected NCWColor createColor(Object[] row) {
        NCWColor color = new NCWColor();

        try {
            // Each cell must be an Integer. A failed cast, or a component outside 0 to 255 that
            // java.awt.Color rejects, is logged, and the partly set color is still returned.
            int severity = ((Integer) row[0]).intValue();
            int ured = ((Integer) row[1]).intValue();
            int ugreen = ((Integer) row[2]).intValue();
            int ublue = ((Integer) row[3]).intValue();

            int ared = ((Integer) row[4]).intValue();
            int agreen = ((Integer) row[5]).intValue();
            int ablue = ((Integer) row[6]).intValue();

            Color unacked = new Color(ured, ugreen, ublue);

            Color acked = new Color(ared, agreen, ablue);

            color.setAcknowledgedColor(acked);
            color.setUnacknowledgedColor(unacked);
            // Severity is set last, so a bad row is stored under whatever numeric value a new
            // NCWColor starts with, and it can replace another color that has that value.
            color.setNumericValue(severity);
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

        return color;
    }

    /**
     * Not static, so a subclass can override it to run a different query.
     */
    protected String getSQLQuery() {
        return _sqlQuery;
    }

}
