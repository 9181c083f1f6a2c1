package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.config.NCWConvertOn;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.wave.utility.LogFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads what the tool editor offers from the default data source: the conversions of the Class
 * field and the fields of alerts.status.
 */
class DatasourceDataFetcher {

    /**
     * @return the NCWConversion objects of the Class field
     */
    List getClassConversions() {
        // Expects the default data source to carry an NCWOSConfig. Unlike getAllFields, this
        // method catches no failure.
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDefaultDataSource();
        NCWConvertOn convertOn = new NCWConvertOn();
        convertOn.setField("Class");
        // Copied into a new list, so callers may change the result without touching the configured
        // conversions.
        return new ArrayList(((NCWOSConfig) ds.getDataSourceConfig()).getConversions().getConversions(convertOn));
    }

    /**
     * @return the field names of alerts.status, empty when they cannot be read
     */
    List getAllFields() {
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDefaultDataSource();
        try {
            return new ArrayList(Arrays.asList(((NCWRelationalDataSource) ds).getFieldNames(
                    new NCWTableReference("alerts", "status"))));
        } catch (Exception e) {
            LogFile.println("ERROR DatasourceDataFetcher.getAllFields() Cannot read the fields of alerts.status: " + e);
            return new ArrayList();
        }
    }
}
