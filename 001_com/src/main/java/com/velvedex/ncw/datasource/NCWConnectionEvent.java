/*
 * Models a connection event as a source object plus an integer type code. The public constructor
 * checks the code through setType, which accepts only five known codes. Any other code is printed
 * as an error and leaves the event typed UNKNOWN. getEventDesc turns a code into readable text for
 * display.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncw.NCWObject;
import com.velvedex.wave.utility.Utility;

public class NCWConnectionEvent {
    public static final int CONNECTION_UP = -101;

    public static final int CONNECTION_DOWN = -102;

    public static final int TRY_CONNECT_FAILED = -103;

    public static final int READ_CONNECTION_DOWN = -104;

    public static final int FAILBACK_COMPLETED = -105;

    public static final int UNKNOWN = -100;

    protected int _type = UNKNOWN;

    protected NCWObject _source = null;

    /**
     * Leaves the source null and the type UNKNOWN, as set by the field initializers.
     */
    protected NCWConnectionEvent() {
    }

    public static String getEventDesc(int eventType) {
        String desc = "Unknown Connection Event Type";

        // A code without a case here keeps the default description.
        switch (eventType) {
        case READ_CONNECTION_DOWN:
            desc = "Read Connection Down";
            break;
        case TRY_CONNECT_FAILED:
            desc = "Connection Attempt Failed";
            break;
        case CONNECTION_DOWN:
            desc = "Connection Down";
            break;
        case CONNECTION_UP:
            desc = "Connection Up";
            break;
        }

        return desc;
    }

    public NCWConnectionEvent(NCWObject source, int type) {
        setSource(source);
        try {
            setType(type);
        } catch (NCWDataSourceException e) {
            Utility.printStackTrace(e);
            // setType throws before it assigns, so a code such as 0 ends here with type UNKNOWN.
            _type = UNKNOWN;
        }
    }

    /**
     * get the source object of the event
     *
     * @return NCWObject the source of the event
     */
    public NCWObject getSource() {
        return _source;
    }

    /**
     * get the type of the event
     *
     * @return int the type of the event
     */
    public int getType() {
        return _type;
    }

    protected void setSource(NCWObject source) {
        _source = source;
    }

    protected void setType(int type) throws NCWDataSourceException {
        // UNKNOWN itself is rejected too, so no caller can set it through this method.
        if (type != CONNECTION_DOWN && type != CONNECTION_UP && type != TRY_CONNECT_FAILED && type != READ_CONNECTION_DOWN && type != FAILBACK_COMPLETED)
            throw new NCWDataSourceException("NCWConnectionEvent.setType() invalid type ( " + type + ")");

        _type = type;
    }

} // end class
