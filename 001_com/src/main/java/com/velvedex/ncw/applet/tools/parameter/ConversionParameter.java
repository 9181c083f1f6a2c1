package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.store.ConversionStore;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A decorator of an implementor of ToolParameter which populates conversion
 * values of certain Parameters from the ConversionStore.
 *
 */
class ConversionParameter implements ToolParameter {

    //= The parameter from which this class receives its Parameter values
    private ToolParameter _toolParam;
    //= A ConversionStore instance needed to get the conversion values
    private ConversionStore _convStore;

    /**
     * Constructor used to insert the ToolParameter
     * instance which this class decorates.
     *
     * @param toolParam the ToolParameter instance which this class extends, cannot
     *                  be null
     */
    ConversionParameter(ToolParameter toolParam) {
        assert toolParam != null : "toolParam must not be null!";

        // The decorated parameter does the actual value extraction; this class only rewrites the
        // values of parameters marked for conversion.
        _toolParam = toolParam;

        // Retrieve the ConversionStore instance
        _convStore = (ConversionStore) StoreSingletonManager.getInstance().getSingleton("convStore");
    }

    // Inherit Javadoc
    public ParamValues convertParams(Collection<Parameter> params, NCWToolData toolData)
            throws NoSuchParameterException {
        assert params != null : "params must not be null!";

        // An empty collection skips both the wrapped conversion and the store lookup, so no server
        // request is made.
        if (params.isEmpty()) {
            // Don't bother doing anything
            return new ParamValues();
        }

        // Record name of conversion params
        Collection<String> convParams = recordConvParams(params);
        assert convParams != null : "convParams must not be null!";

        // Convert parameters
        ParamValues paramVals = _toolParam.convertParams(params, toolData);

        // Populate conversion values of convParams
        if (convParams.size() > 0) {
            for (String paramName : convParams) {
                // Each pass reads and overwrites the value stored under the convert=true key for
                // every serial, so the wrapped parameter must have already stored the raw field
                // value under that key.
                paramVals = populateParamVals(paramName, paramVals, toolData);
            }
        }

        return paramVals;
    }

    /**
     * Returns a Collection containing the names of
     * the Parameters from the passed Collection
     * which are to be converted.
     *
     * @param params the total collection of parameters
     * @return a Collection containing the names of
     *         the Parameters from the passed Collection which
     *         are to be converted.
     */
    private Collection<String> recordConvParams(Collection<Parameter> params) {
        assert params != null : "params must not be null!";

        Collection<String> convParams = new ArrayList<String>();

        for (Parameter param : params) {
            // Names are collected before delegating so only parameters flagged for conversion are
            // looked up in the store.
            if (param.getConvert()) {
                // This parameter is to be converted
                convParams.add(param.getParamName());
            }
        }

        return convParams;
    }

    /**
     * Populates the conversion values into the passed
     * ParamValues container.
     *
     * @param param     the parameter for which conversion values must be
     *                  retrieved, cannot be null
     * @param paramVals the ParamValues to which the value must
     *                  be stored, cannot be null
     * @param toolData  NCWToolData instance from which the data source name
     *                  will be retrieved, cannot be null
     * @return the ParamValues container with the
     *         conversion values populated
     */
    private ParamValues populateParamVals(String param, ParamValues paramVals,
                                          NCWToolData toolData) {
        assert param != null && paramVals != null && toolData != null : "param, paramVals and toolData must not be null!";

        // With no ConversionStore registered the map stays empty, so every converted value becomes
        // "" and an error is logged per serial.
        Map convMap = new HashMap();
        if (_convStore != null) {
            convMap = _convStore.getConversionMap(param, toolData.getDataSource());
        }

        // Store transformed value
        Collection<String> serials = paramVals.getSerials();
        // Only serials recorded in the container are visited; a row whose serial was "" was never
        // added to it, so its value is left unconverted.
        for (String serial : serials) {
            String paramVal = paramVals.getParamValue(param, serial, true);
            // A raw value of null (nothing stored for this serial) falls through to the
            // empty-string branch like any unmapped value.
            String convertedVal = (String) convMap.get(paramVal);

            if (convertedVal == null) {
                // Store empty value and log error
                ClientLogger.log(0,
                        "ConversionParameter", "populateParamVals",
                        "Unable to get conversion value for " + param);
                convertedVal = "";
            }

            paramVals.setParamValue(param, convertedVal, serial, true);
        }

        return paramVals;
    }
}
