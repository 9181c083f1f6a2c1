/*
 * Loads column display settings from the alerts.col_visuals table into an ordered list. resync
 * clears the list, checks for an available data source and runs the query. Each row then passes
 * through createColumnVisual and addColumnVisual, which drops entries already present.
 * getColumnVisuals returns the same list object that resync clears and refills, so callers holding
 * it see each resync.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWUnknownQueryTypeException;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NCWColumnVisuals extends NCWConfigElementContainer {
    static protected String _sqlQuery = "select Colname,Title,DefWidth,MaxWidth,TitleJustify,DataJustify from alerts.col_visuals;";

    /**
     * Keeps the row order of the query result; addColumnVisual keeps out duplicates, as judged by
     * NCWColumnVisual.equals.
     */
    protected List _columnVisuals = new ArrayList();

    protected void addColumnVisual(NCWColumnVisual c) {
        if (_columnVisuals.contains(c) == false) {
            _columnVisuals.add(c);
        }
    }

    protected void removeColumnVisual(NCWColumnVisual c) {
        _columnVisuals.remove(c);
    }

    public List getColumnVisuals() {
        return _columnVisuals;
    }

    /**
     * The list is cleared before the availability check, so an unavailable data source both throws
     * and leaves the list empty.
     */
    public synchronized void resync() throws NCWDataSourceException {
        Utility.monitor(1, "NCWColumnVisuals.resync() resynchronizing Column Visuals.");

        _columnVisuals.clear();

        NCWDataSource dsource = getDataSource();

        if (dsource == null || dsource.isInAvailable() == false) {
            Utility.monitor(1, "NCWColumnVisuals resync aborted! No available datasource assigned.");
            throw new NCWDataSourceException("No available datasource.");
        }

        List qrList = null;
        Object[] row = null;

        NCWSimpleSQLQueryRequest query = new NCWSimpleSQLQueryRequest();
        NCWSimpleSQLQueryResult results = null;

        // An unknown query type or an IllegalArgumentException is only logged, which leaves the
        // list with the rows added so far and lets resync return normally.
        try {
            query.setSQL(getSQLQuery());

            results = (NCWSimpleSQLQueryResult) getDataSource().doQuery(query);

            Utility.monitor(1, "NCWColumnVisuals.resync() processing results...");

            // A bad row is logged and ends the list short; any other failure makes resync throw.
            for (Iterator i = (qrList = results.getResultsList()).iterator(); i.hasNext(); ) {
                row = (Object[]) i.next();

                NCWColumnVisual c = createColumnVisual(row);

                addColumnVisual(c);
            }

            Utility.monitor(1, "NCWColumnVisuals.resync() results processed!");
        } catch (NCWUnknownQueryTypeException e) {
            Utility.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            Utility.printStackTrace(e);
        } catch (Exception e) {
            Utility.printStackTrace(e);
            throw new NCWDataSourceException("NCWColumnVisuals resync failed: " + e);
        }
    }

    /**
     * Reads only index 0, as the field name, and index 1, as the title. A non-String cell is
     * logged, and the visual is still returned with whatever was set.
     */
    protected NCWColumnVisual createColumnVisual(Object[] row) {
        NCWColumnVisual c = new NCWColumnVisual();

        try {
            c.setField((String) row[0]);
            c.setTitle((String) row[1]);
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

        return c;
    }

    protected String getSQLQuery() {
        return _sqlQuery;
    }

}
