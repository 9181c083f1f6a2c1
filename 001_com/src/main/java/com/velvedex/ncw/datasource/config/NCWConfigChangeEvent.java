/*
 * Describes a configuration change raised by a data source, carrying the source and one of three
 * event types. A type outside those three is logged and stored as UNKNOWN instead of failing
 * construction.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.wave.utility.Utility;

public class NCWConfigChangeEvent {

    public static final int RESYNCHRONIZED = 1;
    public static final int IS_RESYNCHRONIZING = 2;
    public static final int DATASOURCE_CONNECTION_LOST = 3;
    public static final int UNKNOWN = 4;
    protected int _type = UNKNOWN;
    protected NCWDataSource _source = null;

    public NCWConfigChangeEvent(NCWDataSource source, int type) {
        setSource(source);

        try {
            setType(type);
        } catch (NCWDataSourceConfigException e) {
            Utility.printStackTrace(e);
            _type = UNKNOWN;
        }
    }

    /**
     * Accepts only 1, 2 and 3, and rejects UNKNOWN itself, so a constructor given 4 or 9 ends with
     * UNKNOWN either way.
     */
    protected void setType(int type) throws NCWDataSourceConfigException {
        if (type != RESYNCHRONIZED && type != IS_RESYNCHRONIZING && type != DATASOURCE_CONNECTION_LOST)
            throw new NCWDataSourceConfigException("NCWConfigChangeEvent.setType() invalid type passed " + type);
        _type = type;
    }

    public void setSource(NCWDataSource source) {
        _source = source;
    }

    public NCWDataSource getSource() {
        return _source;
    }

    public int getType() {
        return _type;
    }

}
