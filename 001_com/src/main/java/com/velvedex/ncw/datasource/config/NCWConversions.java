/*
 * Loads value-to-text conversions from the alerts.conversions table into a map keyed by
 * NCWConversionKey, which combines a column name with a numeric value. resync empties the map and
 * checks the data source. For each row it then builds the conversion and its key from the same
 * cells and stores them. getConversion looks up one value and falls back to a conversion whose
 * text is the number itself. getMaxConvertedValue and getConversions(NCWConvertOn) scan every key
 * for those whose field matches.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWUnknownQueryTypeException;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NCWConversions extends NCWConfigElementContainer implements NCWResyncable {
    /**
     * Lookups depend on NCWConversionKey's string-based hashCode and equals, so a key rebuilt from
     * the same column and value finds the entry.
     */
    protected Map _conversions = new HashMap();

    static protected String _sqlQuery = "select KeyField,Colname,Value,Conversion from alerts.conversions;";

    public Map getConversions() {
        return _conversions;
    }

    protected void addConversion(NCWConversionKey key, NCWConversion conv) {
        Utility.monitor(3, "Adding Conversion: " + key.hashCode() + ":" + conv.getConversion());
        _conversions.put(key, conv);
    }

    /**
     * Only the key is used; the conversion argument does not affect what is removed.
     */
    public void removeConversion(NCWConversionKey key, NCWConversion cverts) {
        _conversions.remove(key);
    }

    public NCWConversion getConversion(NCWConversionKey key) throws NCWDataSourceConfigException {
        NCWConversion result = null;

        if (key == null)
            throw new NCWDataSourceConfigException("NCWConversions.getConversion() null key passed!");

        result = (NCWConversion) _conversions.get(key);

        // Unknown values fall back to their own numeric text.
        if (result == null) {
            result = new NCWConversion();

            try {
                result.setValue(key.getValue());
            } catch (Exception Ex) {
                Utility.printStackTrace(Ex);
            }

            // For a missing key with value 7, the returned conversion has value 7 and text "7",
            // and it is not stored in the map.
            result.setConversion("" + (key.getValue()));
        }
        ;

        return result;
    }

    /**
     * Returns -1 when no key has this field. With keys (Severity,1) and (Severity,5) it returns 5.
     */
    public int getMaxConvertedValue(NCWConvertOn convertOn) throws NCWDataSourceConfigException {
        if (convertOn == null)
            throw new NCWDataSourceConfigException("NCWConversions.getMaxConvertedValue() null key passed!");

        String fieldName = convertOn.getField();
        int max = -1;

        Set convSetNames = _conversions.keySet();
        for (Iterator i = convSetNames.iterator(); i.hasNext(); ) {
            NCWConversionKey convKey = (NCWConversionKey) i.next();
            if (convKey.getField().equals(fieldName)) {
                int value = convKey.getValue();
                if (value > max) {
                    max = value;
                }
            }

        }

        return max;
    }

    /**
     * The result follows HashMap iteration order, so it is not sorted by value.
     */
    public List getConversions(NCWConvertOn convertOn) {
        String fieldName = convertOn.getField();
        List result = new ArrayList();

        Set convSetNames = _conversions.keySet();
        for (Iterator i = convSetNames.iterator(); i.hasNext(); ) {
            NCWConversionKey convKey = (NCWConversionKey) i.next();
            if (convKey.getField().equals(fieldName)) {
                NCWConversion conversion = (NCWConversion) _conversions.get(convKey);
                result.add(conversion);
            }
        }

        return result;
    }

    public void resync() throws NCWDataSourceException {
        Utility.monitor(2, "NCWConversions.resync() resynchronizing conversions.");

        // Cleared before the availability check, so an unavailable data source leaves no
        // conversions behind.
        _conversions.clear();

        NCWDataSource dsource = getDataSource();

        if (dsource == null || dsource.isInAvailable() == false) {
            Utility.monitor(2, "NCWConversions resync aborted! No available datasource assigned.");
            throw new NCWDataSourceException("No available datasource.");
        }

        List erc = null;
        Object[] rowdata = null;

        NCWSimpleSQLQueryRequest query = new NCWSimpleSQLQueryRequest();
        NCWSimpleSQLQueryResult results = null;

        try {
            query.setSQL(getSQLQuery());

            results = (NCWSimpleSQLQueryResult) getDataSource().doQuery(query);

            Utility.monitor(2, "NCWConversions.resync() processing results...");

            // A row whose Colname or Value cell has the wrong type yields a null key. The
            // key.hashCode() call in addConversion's log line then throws, which makes the whole
            // resync fail.
            for (Iterator i = (erc = results.getResultsList()).iterator(); i.hasNext(); ) {
                rowdata = (Object[]) i.next();
                NCWConversion convert = createConversion(rowdata);
                NCWConversionKey key = createConversionKey(rowdata);
                addConversion(key, convert);
            }

            Utility.monitor(2, "NCWConversions.resync() results processed!");
        } catch (NCWUnknownQueryTypeException e) {
            Utility.printStackTrace(e);
        } catch (Exception e) {
            Utility.printStackTrace(e);
            throw new NCWDataSourceException("NCWConversions resync failed: " + e);
        }

    }

    /**
     * Reads row[3] as the text and row[2] as the value. Neither this method nor
     * createConversionKey reads row[0], KeyField.
     */
    protected NCWConversion createConversion(Object[] row) {

        NCWConversion convert = new NCWConversion();

        try {
            convert.setConversion((String) row[3]);
            convert.setValue(((Integer) (row[2])).intValue());
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

        return convert;
    }

    protected NCWConversionKey createConversionKey(Object[] row) {
        NCWConversionKey key = null;

        try {
            key = new NCWConversionKey(((String) row[1]), ((Integer) row[2]).intValue());
        } catch (Exception e) {
            Utility.printStackTrace(e);
        }

        return key;
    }

    protected String getSQLQuery() {
        return _sqlQuery;
    }

}
