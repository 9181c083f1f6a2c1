package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.ToolEvent;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stores the values of Parameters.
 *
 */
public class ParamValues {

    //= Stores the serial numbers of rows from which values have been extracted
    private Collection<String> _serials;

    //= Map mapping parameter names and their serials to their values
    private Map<String, String> _paramMap;

    //= Map mapping parameter names and their serials to field
    // types (only for parameters of type Field)
    private Map<String, Integer> _paramTypeMap;

    //= The ToolEvent applicable to the parameters in this container
    private ToolEvent _toolEvent;

    /**
     * No-args Constructor
     */
    public ParamValues() {
        _serials = new HashSet<String>();
        _paramMap = new HashMap<String, String>();
        _paramTypeMap = new HashMap<String, Integer>();
    }

    /**
     * Sets a value under a generated key, which uses
     * the paramName, rowSerial and convert
     * as key fragments.
     *
     * @param paramName  the parameter name, cannot be null
     * @param paramValue the parameter's value, cannot be null
     * @param rowSerial  the serial of the row from which the
     *                   value was obtained, cannot be null
     * @param convert    used to generate the key, indicates whether the
     *                   parameter values must be stored as values to be
     *                   converted or not
     */
    public void setParamValue(String paramName, String paramValue,
                              String rowSerial, boolean convert) {
        assert paramName != null && rowSerial != null : "paramName and rowSerial must not be null!";

        // An empty serial marks a value not tied to a row, as for variables and prompts, and is
        // kept out of the serial set.
        if (!"".equals(rowSerial)) {
            _serials.add(rowSerial);
        }

        // The key is a plain concatenation, e.g. "Node" + "42" + true gives "Node42true"; distinct
        // triples such as ("Node4", "2") collide with it.
        _paramMap.put(paramName + rowSerial + convert, paramValue);
    }

    /**
     * Returns the collection of serials stored
     * with this ParamValues container.
     *
     * @return the collection of serials stored
     *         with this ParamValues container
     */
    public Collection<String> getSerials() {
        // The live set is returned, so changes made by callers affect this container.
        return _serials;
    }

    /**
     * Returns the value stored under the
     * key specified by the passed paramName,
     * rowSerial and convert.
     *
     * @param paramName the parameter name, cannot be null
     * @param rowSerial the serial of the row from which
     *                   the value was obtained, cannot be null
     * @param convert    used in generating the lookup key
     * @return the value stored under the
     *         key specified by the passed paramName,
     *         rowSerial and convert
     */
    public String getParamValue(String paramName, String rowSerial,
                                boolean convert) {
        assert paramName != null : "paramName must not be null!";

        // Returns null when nothing is stored for the key; a null rowSerial becomes the text
        // "null" in the key.
        return _paramMap.get(paramName + rowSerial + convert);
    }

    /**
     * Sets a value which represents the value
     * paramName's field type to be stored. This value is stored into a seperate
     * map to _paramMap and may be retrieved using the passed paramName,rowSerial
     * and convert.
     *
     * @param paramName  the parameter name, cannot be null
     * @param paramType  the parameter's field type value
     * @param rowSerial  the serial of the row from which the field type
     *                   was obtained, cannot be null
     * @param convert    used to generate the key, indicates whether the
     *                   field type is to be stored as value to be
     *                   converted or not
     */
    public void setParamType(String paramName, int paramType,
                             String rowSerial, boolean convert) {
        assert paramName != null : "paramName must not be null!";
        assert rowSerial != null : "rowSerial must not be null!";

        if (!"".equals(rowSerial)) {
            _serials.add(rowSerial);
        }

        // Types use the same key scheme as values but a separate map, so a value and its type
        // never overwrite each other.
        _paramTypeMap.put(paramName + rowSerial + convert, new Integer(paramType));
    }

    /**
     * Returns the field type for the specified parameter. Will
     * ony be applicable to Parameters of type field. For other parameter types
     * this method will return -1
     *
     * @param paramName the parameter name, cannot be null
     * @param rowSerial the serial of the row from which
     *                   the value was obtained, cannot be null
     * @param convert    used in generating the lookup key
     * @return the field type for the specified parameter
     *         or -1 if not a field.
     * @see com.velvedex.ncw.applet.ael.TableModel
     */
    public int getParamType(String paramName, String rowSerial,
                            boolean convert) {
        assert paramName != null : "paramName must not be null!";
        assert rowSerial != null : "rowSerial must not be null!";

        Integer paramType = (Integer) _paramTypeMap.get(paramName + rowSerial + convert);
        if (paramType == null) {
            ClientLogger.log(1,
                    "ParamValues", "getParamType",
                    "Unable to get parameter type for " + paramName);
            // Missing entries are reported as -1, the same value stored for fields with an unknown
            // type.
            return -1;
        }

        return paramType.intValue();
    }

    /**
     * Sets the ToolEvent applicable to the parameters in this
     * container. A later call replaces any ToolEvent set before.
     *
     * @param toolEvent the ToolEvent
     */
    public void setToolEvent(ToolEvent toolEvent) {
        _toolEvent = toolEvent;
    }

    /**
     * Returns the ToolEvent instance which is applicable
     * to the parameters in this container.
     *
     * @return the ToolEvent instance which is applicable
     *         to the parameters in this container
     */
    public ToolEvent getToolEvent() {
        return _toolEvent;
    }
}
