package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.ael.TableModel;
import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.comms.ToolCommsManager;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a Parameter of type Field.
 * <p/>
 * Objects of this class handle the building and
 * sending of the parameter request Nova to the
 * server, as well as the handling of the parameter
 * value Nova returned from the server.
 *
 */
class FieldParameter implements ToolParameter {

    //= Map mapping field names to their missing serials
    private Map _missingFields;

    /**
     * No-args Constructor
     */
    FieldParameter() {
        // The map persists across calls to convertParams on the same instance, so each instance is
        // meant for one conversion.
        _missingFields = new HashMap();
    }

    // Inherit Javadoc
    public ParamValues convertParams(Collection<Parameter> params, NCWToolData toolData)
            throws NoSuchParameterException {
        assert params != null : "params must not be null!";
        assert toolData != null : "toolData must not be null!";

        ParamValues convertedFields = new ParamValues();

        for (Parameter param : params) {
            // Loop selected rows and retrieve field values requiested to be converted
            // Populate missing fields map
            populateFieldVals(param.getParamName(), param.getConvert(), convertedFields, toolData);
        }

        // Only one server round trip is made, covering every field missing from any selected row.
        if (_missingFields.size() > 0) {
            // Send missing fields to server using parameter request Nova
            Nova paramReqNova = buildParamReqNova(_missingFields);
            Nova fieldsFromServer = sendToServer(paramReqNova, toolData);
            // Populate field values from server into the returned ParamValues
            populateMissingFields(params, convertedFields, fieldsFromServer);
        }

        return convertedFields;
    }

    /**
     * Populates the field value in the passed ParamValues container
     * and records any field values that may be missing.
     *
     * @param field           the field for which the value must be retrieved, cannot be null
     * @param convert         reflects whether the field value must be stored as conversion
     *                        or otherwise, which will affect the key under which the value
     *                        is stored
     * @param fieldsContainer the ParamValues in which the value must be stored, cannot be null
     * @param toolData        the NCWToolData instance from which the row Nova must
     *                        be retrieved, cannot be null
     * @throws NoSuchParameterException if the field cannot be retrieved
     *                                  because there are no selected rows
     */
    private void populateFieldVals(String field, boolean convert,
                                   ParamValues fieldsContainer, NCWToolData toolData)
            throws NoSuchParameterException {
        assert field != null : "field must not be null!";
        assert fieldsContainer != null : "fieldsContainer must not be null!";
        assert toolData != null : "toolData must not be null!";

        // Loop each selected rows
        Nova selRowsNova = getSelectedRows(toolData);

        StringBuffer missingSerials = new StringBuffer();

        // If there are no selected rows then throw an exception
        if (selRowsNova.getNovaCount() < 1) {
            // Thrown before any serial is recorded, so an empty selection never reaches the
            // server.
            throw new NoSuchParameterException("Attempted to retrieve field value " +
                    "when there are no selected rows.");
        }

        for (int i = 0; i < selRowsNova.getNovaCount(); i++) {
            // Extract the field values
            Nova rowNova = selRowsNova.getNovaAt(i);
            // A row lacking the field yields null here, which marks its serial for a server
            // request instead of using a local value.
            Object objVal = rowNova.getProperty(field, null);
            String fieldVal = null;
            int fieldType = -1;
            if (objVal != null) {
                fieldVal = convertToStr(objVal);
                fieldType = getFieldType(toolData, field);
            }
            String serial = "";
            try {
                // If the row has no Serial the value is stored under "" and the serial is not
                // tracked by the container.
                serial = convertToStr(rowNova.getProperty("Serial"));
            }
            catch (NoSuchItemException nsie) {
                ClientLogger.logException(nsie);
            }

            if (fieldVal == null) {
                // Append to list of serials missing this field
                if (missingSerials.length() > 0) {
                    missingSerials.append(",");
                }
                missingSerials.append(serial);
                // The empty placeholder is stored now and replaced later if the server returns a
                // value for this serial.
                fieldVal = "";
            }

            fieldsContainer.setParamValue(field, fieldVal, serial, convert);
            fieldsContainer.setParamType(field, fieldType, serial, convert);
        }

        if (missingSerials.length() > 0) {
            // At least one selected row doe not have this field
            _missingFields.put(field, missingSerials.toString());
        }
    }

    /**
     * Conveniece method to retirieve the Nova encapsulating all selected rows.
     *
     * @param toolData the NCWToolData instance from which the TableModel can be
     *                 retrieved to obtain the selected rows, cannot be null
     * @return the Nova containing all the selected rows
     */
    private Nova getSelectedRows(NCWToolData toolData) {
        TableModel model = toolData.getTableModel();
        Nova rowsNova = model.getSelectedRows();
        assert rowsNova != null : "null row Nova!";
        return rowsNova;
    }

    private int getFieldType(NCWToolData toolData, String fieldName) {
        return toolData.getTableModel().getFieldType(toolData.getDataSource(), fieldName);
    }

    /**
     * Builds the parameter request Nova containing the missing fields and their
     * serials.
     *
     * @param missFieldsMap the map containing the missing fields. Maps fields to
     *                      their comma-seperated serials.
     * @return the parameter request Nova containing the missing fields and their
     *         serials
     */
    private Nova buildParamReqNova(Map missFieldsMap) {
        Nova paramReqNova = new Nova("parameterRequest");

        Iterator it = missFieldsMap.keySet().iterator();
        while (it.hasNext()) {
            // Add missing field as separate Nova
            String fieldName = (String) it.next();
            String serials = (String) missFieldsMap.get(fieldName);

            Nova fieldNova = new Nova("field");
            fieldNova.setProperty("name", fieldName);
            fieldNova.setProperty("list", serials);

            paramReqNova.addNova(fieldNova);
        }

        return paramReqNova;
    }

    /**
     * Sends the parameter request Nova to the server.
     *
     * @param nova     the parameter request Nova to send
     * @param toolData the NCWToolData from which the user
     *                 DataSource will be retrieved, cannot be null
     * @return the parameter response Nova which is returned from the server
     */
    protected Nova sendToServer(Nova nova, NCWToolData toolData) {
        Collection paramReqNovaColl = new ArrayList();
        paramReqNovaColl.add(nova);
        String dataSource = toolData.getDataSource();
        ToolCommsManager commsMgr = new ToolCommsManager();

        // The ToolCommsManager only ever returns one Nova
        Collection paramRespNovaColl = commsMgr.sendParamReqToServer(paramReqNovaColl, dataSource);
        assert paramRespNovaColl != null : "paramRespNovaColl must not be null!";
        Object paramRespNovas[] = paramRespNovaColl.toArray();
        assert paramRespNovas.length == 1 : "paramRespNovas should contain only one Nova!";
        return (Nova) paramRespNovas[0];
    }

    /**
     * Populates the missing field values into the passed ParamValues container.
     *
     * @param params          the collection of parameters of which this
     *                        parameter is one
     * @param convertedFields the ParamValues container to which the missing fields
     *                        must be stored
     * @param fieldsFromServer the parameter response Nova contining the missing field values
     */
    private void populateMissingFields(Collection<Parameter> params, ParamValues convertedFields,
                                       Nova fieldsFromServer) {
        // Prepare map of fields to newly returned field values
        Map<String, Nova> fieldNNovaMap = prepareRespNova(fieldsFromServer);

        // Loop list of parameters presented so that only the newly returned field values
        // are included
        for (Parameter param : params) {
            String fieldName = param.getParamName();

            if (_missingFields.containsKey(fieldName)) {
                boolean convert = param.getConvert();
                // A field absent from the server reply gives a null Nova here.
                Nova fieldNova = (Nova) fieldNNovaMap.get(fieldName);
                if (fieldNova == null) {
                    ClientLogger.log(0, "FieldParameter",
                            "populateMissingFields",
                            "No value received from server for field: " + fieldName);
                    continue;
                }
                try {
                    // Each parameter is stored under its own convert flag, so the key matches the
                    // one used for its locally found rows.
                    populateParamVals(fieldNova, fieldName, convert, convertedFields);
                }
                catch (NoSuchItemException nsie) {
                    ClientLogger.logException(nsie);
                }
            }
        }
    }

    /**
     * Populates the field value obtained from the server.
     *
     * @param fieldNova       the field and value Nova obtained from the server
     * @param fieldName       the field name
     * @param convert         whether the value must be stored under a
     *                        conversion key
     * @param convertedFields the ParamValues instance to which the value must be stored
     * @throws NoSuchItemException if there is a problem retrieving the
     *                             field serial value, field type value or item Nova from the Nova
     */
    private void populateParamVals(Nova fieldNova, String fieldName, boolean convert,
                                   ParamValues convertedFields) throws NoSuchItemException {
        String typeStr = "";
        int fieldType;
        try {
            typeStr = convertToStr(fieldNova.getProperty("type"));
            fieldType = Integer.parseInt(typeStr);
        }
        catch (NumberFormatException nfe) {
            ClientLogger.log(0, "FieldParameter",
                    "populateParamVals",
                    "Invalid field type received from server for field " + fieldName + ": " + typeStr);
            // -1 marks an unknown field type, the same value used when a row lacked the field
            // locally.
            fieldType = -1;
        }
        catch (NoSuchItemException nsie) {
            ClientLogger.log(0, "FieldParameter",
                    "populateParamVals",
                    "Unable to obtain field type for field: " + fieldName);
            fieldType = -1;
        }

        // Get each serial and value for this field
        for (int i = 0; i < fieldNova.getNovaCount(); i++) {
            Nova itemNova = fieldNova.getNovaAt(i);
            // A missing serial or value property throws out of the loop, so items after it for
            // this field are skipped.
            String fieldSerial = convertToStr(itemNova.getProperty("serial"));
            String fieldVal = convertToStr(itemNova.getProperty("value"));

            // Hopefully it should never be null
            if (fieldVal == null) {
                ClientLogger.log(0, "FieldParameter",
                        "populateParamVals",
                        "Received null value from server for field: " + fieldName);
                fieldVal = "";
            }

            // Store value
            convertedFields.setParamValue(fieldName, fieldVal, fieldSerial, convert);
            // Store fieldtype
            convertedFields.setParamType(fieldName, fieldType, fieldSerial, convert);
        }
    }

    /**
     * Prepares the returned parameter response Nova into
     * a map mapping the field name to Nova containing value Novas,
     * one for each serial.
     *
     * @param paramRespNova the parameter response Nova from the server
     * @return a map mapping the field name to Nova containing value
     *         Novas, one for each serial
     */
    private Map<String, Nova> prepareRespNova(Nova paramRespNova) {
        // <String fieldName, Nova fieldNova>
        Map<String, Nova> fieldNNova = new HashMap<String, Nova>();

        // One malformed entry stops the whole loop, leaving later fields out of the map.
        try {
            for (int i = 0; i < paramRespNova.getNovaCount(); i++) {
                Nova fieldNova = paramRespNova.getNovaAt(i);
                String fieldName = convertToStr(fieldNova.getProperty("name"));
                fieldNNova.put(fieldName, fieldNova);
            }
        }
        catch (NoSuchItemException nsie) {
            ClientLogger.logException(nsie);
        }

        return fieldNNova;
    }

    /**
     * Converts the passed object to a string. This method suports the conversion
     * of the commonly used primitive wrapper types.
     *
     * @param obj the object to convert to a string, cannot be null
     * @return the object in String format
     */
    private String convertToStr(Object obj) {
        assert obj != null : "obj must not be null!";

        // Any other type throws, including null when assertions are off, since instanceof is false
        // for null.
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).toString();
        } else if (obj instanceof Long) {
            return ((Long) obj).toString();
        } else if (obj instanceof Double) {
            return ((Double) obj).toString();
        } else if (obj instanceof Float) {
            return ((Float) obj).toString();
        } else if (obj instanceof Boolean) {
            return ((Boolean) obj).toString();
        } else {
            // This will be a programming error and needs to be corrected in code
            throw new RuntimeException("Unidentified object type: " + obj);
        }
    }
}
