package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWConvertOn;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.wave.utility.Utility;

public class AlertState {
    private static final String _UNKNOWN = "unknown";
    /**
     * Before initialisation only index 0 exists, so getAlertType(0) yields "unknown".
     */
    private String[] _values = {_UNKNOWN};
    private static final String KEYFIELD = "Severity";
    private static AlertState _instance = new AlertState();

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: AlertState
    // Description: Ctor -- declared private to enforce singleton
    //-----------------------------------------------------------------------------------------------------------------------
    private AlertState() {
    }

    private boolean _isInitialised = false;

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: isInitialised
    // Description: Has the initialise() method been called
    //-----------------------------------------------------------------------------------------------------------------------
    private boolean isInitialised() {
        return _isInitialised;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: initialise
    // Description: Loads the severity names from the conversions of the default data source
    //-----------------------------------------------------------------------------------------------------------------------
    private void initialise() throws Exception {
        NCWDataSource dataSource = NCWDataSourceFactory.getInstance().getDefaultDataSource();
        // The default data source's config is assumed to be NCWOSConfig; otherwise the cast
        // throws, initialisation fails and the old values remain.
        NCWConversions conversions = ((NCWOSConfig)dataSource.getDataSourceConfig()).getConversions();
        NCWConvertOn convertOn = new NCWConvertOn();
        convertOn.setField(KEYFIELD);
        int maxConversionValue = conversions.getMaxConvertedValue(convertOn);
        // Array length is one more than the maximum converted value, so indexes run 0 to max
        // and the maximum value itself falls inside the array.
        _values = new String[maxConversionValue + 1];
        for(int i = 0; i < _values.length; i++) {
            NCWConversionKey key = new NCWConversionKey(KEYFIELD, i); 
            try {
                NCWConversion conversion = conversions.getConversion(key);
                _values[i] = conversion.getConversion();
            } catch(Exception e) {
                // A severity without a conversion is named by its number, e.g. 3 becomes "3".
                _values[i] = i + "";
            }
        }
        // Set only after the loop completes, so an exception earlier leaves the singleton
        // uninitialised and retried on the next getInstance.
        _isInitialised = true;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: getAlertType
    // Description: Returns the name for a severity given its number (which is the index into _values)
    //-----------------------------------------------------------------------------------------------------------------------
    public String getAlertType(int intValue) {
        // A negative value is not checked here and would throw ArrayIndexOutOfBoundsException.
        if(intValue < _values.length) {
            return _values[intValue];
        }
        return _UNKNOWN;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: getInstance
    // Description: Returns the singleton, initialising it if necessary
    //-----------------------------------------------------------------------------------------------------------------------
    public static synchronized AlertState getInstance() {
        // Synchronisation on the class ensures only one caller runs initialise at a time.
        if(!_instance.isInitialised()) {
            try {
                _instance.initialise();
            } catch(Exception e) {
                // Failure is logged and the instance is returned anyway, with whatever values it
                // already held.
                Utility.printStackTrace(e);
            }
        }
        return _instance;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method Name: flush
    // Description: Marks the singleton as not initialised so it is reloaded on next use
    //-----------------------------------------------------------------------------------------------------------------------
    public void flush() {
        // Calling getInstance first may trigger a load that is then immediately marked stale; the
        // values stay usable until the reload.
        getInstance()._isInitialised = false;
    }

}
