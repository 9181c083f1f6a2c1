/*
 * Builds and runs a SQL tool against one data source for a tool request row. The children of the
 * first "sql" element are joined into one SQL string: "text" parts are copied as they are, and
 * each "serials" part is replaced by a {0} or {1} placeholder. One placeholder is for the serial
 * of the current row and one for any other serial list, and the first kind met takes {0}. The
 * placeholders are then bound to at-serial and dollar-serial parameter objects keyed by their
 * index. The request is passed through NCWUpdateRequestFactory, and the outcome is written as
 * "result" and "resultcomment" on a new "row" Nova.
 */
package com.velvedex.ncw.tools.sql;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSQLToolUpdateRequest;
import com.velvedex.ncw.datasource.NCWToolUpdateAtSerialParam;
import com.velvedex.ncw.datasource.NCWToolUpdateDollarSerialParam;
import com.velvedex.ncw.datasource.NCWUpdateRequest;
import com.velvedex.ncw.datasource.NCWUpdateResponse;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfigException;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.datasource.utils.NCWUpdateRequestFactory;
import com.velvedex.ncw.datasource.utils.NCWUpdateRequestTemplate;
import com.velvedex.ncw.tools.NCWToolEngine;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supports the execution of a SQL tool<br>
 */
public class SQLToolEngine implements NCWToolEngine {
    /**
     * Placeholder markers written into the SQL; whichever serial kind appears first gets the {0}
     * marker and the other gets {1}.
     */
    public final static String MESSAGE_FORMAT_PARAM_0 = "{0}";
    public final static String MESSAGE_FORMAT_PARAM_1 = "{1}";

    /**
     * performs the setup and execution of a tool
     */
    public Nova execute(Nova toolRequest) {
        Nova response = new Nova("row");
        String rowID = (String) toolRequest.getAttributeValueByName("serial");

        try {
            List params = new ArrayList(7);
            // Last value seen for each serial kind, and the marker assigned to it; a marker stays
            // null until its kind first appears.
            String atSerial = null;
            String dollaSerial = null;

            String atVarString = null;
            String dollaVarString = null;

            StringBuffer formattedSQL = new StringBuffer();

            Nova toolExec = (Nova) toolRequest
                    .getChildrenByName("sql").get(0);
            // Set by a text part whose trimmed value ends with "(" and cleared only after a
            // serials part, so text parts in between do not reset it.
            boolean possibleSerialList = false;
            for (int i = 0; i < toolExec.getChildrenCount(); i++) {
                Nova part = toolExec.getNovaAt(i);
                if ("text".equals(part.getType())) {
                    String text = (String) part
                            .getAttributeValueByName("value");
                    // A text part with no value throws here and ends in the outer catch.
                    String trimmed = text.trim();
                    if (trimmed.endsWith("(")) {
                        possibleSerialList = true;
                    }
                    formattedSQL.append(text);
                } else if ("serials".equals(part.getType())) {
                    String value = (String) part
                            .getAttributeValueByName("list");
                    if (value != null) {
                        // A serials part that sits between a text ending in "(" and a text
                        // starting with ")" is always treated as a dollar serial list, even if it
                        // equals the row serial. Example: the text "... where Serial in (", then
                        // serials "12,34", then ")" with no earlier markers gives "... where
                        // Serial in ({0})" with dollaSerial "12,34".
                        if ((possibleSerialList)
                                && (i != toolExec.getChildrenCount() - 1)) {
                            Nova nextPart = toolExec.getNovaAt(i + 1);
                            if ("text".equals(nextPart.getType())) {
                                String text = (String) nextPart
                                        .getAttributeValueByName("value");
                                String trimmedText = text == null ? ""
                                        : text.trim();
                                if (trimmedText.startsWith(")")) {
                                    if (dollaVarString == null) {
                                        if (atVarString != null) {
                                            dollaVarString = MESSAGE_FORMAT_PARAM_1;
                                        } else {
                                            dollaVarString = MESSAGE_FORMAT_PARAM_0;
                                        }
                                        params.add(value);
                                    }
                                    dollaSerial = value;
                                    formattedSQL.append(dollaVarString);
                                    possibleSerialList = false;
                                    // Skips the row-serial check below; the following ")" text is
                                    // appended on the next pass.
                                    continue;
                                }
                            }
                        }
                        // Outside a list, a value equal to the row serial becomes the at marker;
                        // with a null row serial this never matches, so every value takes the
                        // dollar branch.
                        if (value.equals(rowID)) {
                            if (atVarString == null) {
                                if (dollaVarString != null) {
                                    atVarString = MESSAGE_FORMAT_PARAM_1;
                                } else {
                                    atVarString = MESSAGE_FORMAT_PARAM_0;
                                }
                                params.add(value);
                            }
                            formattedSQL.append(atVarString);
                            atSerial = value;
                        } else {
                            if (dollaVarString == null) {
                                if (atVarString != null) {
                                    dollaVarString = MESSAGE_FORMAT_PARAM_1;
                                } else {
                                    dollaVarString = MESSAGE_FORMAT_PARAM_0;
                                }
                                params.add(value);
                            }
                            // Each new dollar value replaces the earlier one while reusing the
                            // same marker, so the last one is what gets bound.
                            dollaSerial = value;
                            formattedSQL.append(dollaVarString);
                        }
                    }
                    possibleSerialList = false;
                }
            }
            params.toArray();
            String username = (String) toolRequest
                    .getAttributeValueByName("username");
            String dsName = (String) toolRequest
                    .getAttributeValueByName("datasource");

            // Username is checked before the data source name, so a request missing both reports
            // "No user found".
            if (username != null) {
                if (dsName != null) {
                    try {
                        NCWDataSource ds = NCWDataSourceFactory.getInstance()
                                .getDataSource(dsName);
                        NCWConnectionSessions connectionSession = (NCWConnectionSessions) toolRequest
                                .getAttributeValueByName("ncwConnectionSession");

                        NCWOSConfig config = (NCWOSConfig) ds
                                .getDataSourceConfig();

                        NCWOSUsers users = config.getUsers();
                        NCWOSUser user = users.getUser(username);

                        // Maps index to parameter object, matching the {0}/{1} markers. It stays
                        // empty when the SQL had no serials parts, and holds a {1} entry only when
                        // a {0} entry exists.
                        Map reqParams = new HashMap();

                        if (MESSAGE_FORMAT_PARAM_0.equals(atVarString)) {
                            NCWToolUpdateAtSerialParam atSerialParam = new NCWToolUpdateAtSerialParam();
                            atSerialParam.setSQLString(atSerial);
                            reqParams.put(new Integer(0), atSerialParam);
                            if (MESSAGE_FORMAT_PARAM_1.equals(dollaVarString)) {
                                NCWToolUpdateDollarSerialParam dollaSerialParam = new NCWToolUpdateDollarSerialParam();
                                dollaSerialParam.setSQLString(dollaSerial);
                                reqParams.put(new Integer(1),
                                        dollaSerialParam);
                            }

                        } else if (MESSAGE_FORMAT_PARAM_0
                                .equals(dollaVarString)) {
                            NCWToolUpdateDollarSerialParam dollaSerialParam = new NCWToolUpdateDollarSerialParam();
                            dollaSerialParam.setSQLString(dollaSerial);
                            reqParams.put(new Integer(0), dollaSerialParam);
                            if (MESSAGE_FORMAT_PARAM_1.equals(atVarString)) {
                                NCWToolUpdateAtSerialParam atSerialParam = new NCWToolUpdateAtSerialParam();
                                atSerialParam.setSQLString(atSerial);
                                reqParams.put(new Integer(1), atSerialParam);
                            }
                        }

                        // Every single quote in the assembled SQL is doubled, for example name='x'
                        // becomes name=''x''; the {0}/{1} markers contain no quotes and pass
                        // through unchanged.
                        String sqlSubstitution = formattedSQL.toString()
                                .replaceAll("'", "''");

                        NCWSQLToolUpdateRequest updateRequest = new NCWSQLToolUpdateRequest(
                                sqlSubstitution, reqParams);
                        updateRequest.setUserID(user);
                        updateRequest.setConnectionSessions(connectionSession);

                        // The factory result, not updateRequest itself, is what is sent to the
                        // data source.
                        NCWUpdateRequest filteredUpdate = generateRequestUpdateTempate(
                                updateRequest, connectionSession, user, ds); //real update request

                        NCWUpdateResponse resp = ds.doUpdate(filteredUpdate);
                        // Any non-zero status is reported as failure.
                        if (resp.getStatus() != 0) {
                            response.setProperty("result", "toolExecFailed");
                            response.setProperty("resultcomment",
                                    "SQL execution failed");
                        } else {
                            response.setProperty("result", "ok");
                        }

                    }

                    catch (NCWDataSourceConfigException ex) {
                        response.setProperty("result", "toolExecFailed");
                        response.setProperty("resultcomment",
                                "SQL execution failed, error returned as ("
                                        + ex.getMessage() + ")");
                    }
                } else {
                    response.setProperty("result", "invalidDatasource");
                    response.setProperty("resultcomment",
                            "No data source specified");
                }
            } else {
                response.setProperty("result", "invalidToolExec");
                response.setProperty("resultcomment", "No user found");
            }
        } catch (Exception e) {
            // Reached when the request has no "sql" child, a part value is missing, or building or
            // running the update throws anything other than NCWDataSourceConfigException.
            Utility.printStackTrace(e);
            response.setProperty("result", "invalidToolExec");
            response
                    .setProperty("resultcomment",
                            "row not correctly configured (unable to locate tool execution structure)");
        }
        return response;
    }

    /**
     * Wraps the SQL tool request, session, user and data source in an NCWUpdateRequestTemplate and
     * returns whatever request NCWUpdateRequestFactory builds from it; being protected, a subclass
     * can override how the sent request is derived.
     */
    protected NCWUpdateRequest generateRequestUpdateTempate(
            NCWSQLToolUpdateRequest updateRequest,
            NCWConnectionSessions connectionSession, NCWOSUser user,
            NCWDataSource ds) {

        NCWUpdateRequestTemplate updateTemplate = new NCWUpdateRequestTemplate();
        updateTemplate.setSqlToolUpdateRequest(updateRequest);
        updateTemplate.setConnectionSessions(connectionSession);

        updateTemplate.setUser(user);

        updateTemplate.setDataSource(ds);

        NCWUpdateRequestFactory updateFactory = new NCWUpdateRequestFactory();

        NCWUpdateRequest filteredUpdate = updateFactory
                .getUpdateRequest(updateTemplate);
        return filteredUpdate;
    }
}
