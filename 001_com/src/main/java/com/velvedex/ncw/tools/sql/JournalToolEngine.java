/*
 * Turns a tool request row into a journal update against one data source. It reads the row serial,
 * the journal text from the first child of the first "journal" element, the username and the
 * datasource name. It then resolves the user through the data source's OS configuration and sends
 * an NCWJournalUpdateRequest. Every outcome, success or failure, is reported as "result" and
 * "resultcomment" properties on a new "row" Nova rather than thrown.
 */
package com.velvedex.ncw.tools.sql;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWJournalUpdateRequest;
import com.velvedex.ncw.datasource.NCWUpdateResponse;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfigException;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUsers;
import com.velvedex.ncw.tools.NCWToolEngine;
import com.velvedex.wave.utility.Utility;

/**
 * Supports the execution of a journal tool<br>
 */
public class JournalToolEngine implements NCWToolEngine {
    /**
     * performs the setup and execution of a tool
     */
    public Nova execute(Nova toolRequest) {
        Nova response = new Nova("row");
        // The row serial becomes the single row identifier of the update.
        String rowID = (String) toolRequest.getAttributeValueByName("serial");

        try {
            // If there is no "journal" child, this throws and the outer catch reports the row as
            // not correctly configured.
            Nova toolExec = (Nova) toolRequest
                    .getChildrenByName("journal").get(0);

            String journalValue = null;

            // Only the first child of the journal element is read; without it the journal text
            // stays null and the request is rejected below.
            Nova text = toolExec.getNovaAt(0);
            if (text != null) {
                journalValue = (String) text.getAttributeValueByName("value");

            }

            String username = (String) toolRequest
                    .getAttributeValueByName("username");

            // All three values are required; when more than one is missing, the comment names the
            // first missing one in the order serial, journal text, username.
            if ((rowID != null) && (journalValue != null) && (username != null)) {
                String dsName = (String) toolRequest.getAttributeValueByName("datasource");

                if (dsName != null) {
                    try {
                        NCWConnectionSessions connectionSession = (NCWConnectionSessions) toolRequest
                                .getAttributeValueByName("ncwConnectionSession");
                        NCWDataSource ds = NCWDataSourceFactory.getInstance()
                                .getDataSource(dsName);
                        // The cast assumes the data source configuration is an NCWOSConfig; any
                        // other type throws ClassCastException, which the outer catch reports as a
                        // configuration problem.
                        NCWOSConfig config = (NCWOSConfig) ds
                                .getDataSourceConfig();

                        NCWOSUsers users = config.getUsers();
                        NCWOSUser user = users.getUser(username);

                        //make the request
                        NCWJournalUpdateRequest req = new NCWJournalUpdateRequest();
                        Object[] rows = { rowID };

                        req.setRowIdentifiers(rows);
                        req.setUserID(user);
                        req.setJournalEntry(journalValue);
                        req.setConnectionSessions(connectionSession);

                        NCWUpdateResponse resp = ds.doUpdate(req);

                        // Any non-zero status counts as failure; only zero is reported as "ok".
                        if (resp.getStatus() != 0) {
                            response.setProperty("result", "toolExecFailed");
                            response.setProperty("resultcomment",
                                    "Journal execution failed");
                        } else {
                            response.setProperty("result", "ok");
                        }
                    }

                    catch (NCWDataSourceConfigException ex) {
                        response.setProperty("result", "toolExecFailed");
                        response.setProperty("resultcomment",
                                "Journal execution failed, error returned as ("
                                        + ex.getMessage() + ")");
                    }
                } else {
                    response.setProperty("result", "invalidDatasource");
                    response.setProperty("resultcomment",
                            "No data source specified");
                }
            } else {
                response.setProperty("result", "invalidToolExec");
                if (rowID == null) {
                    response
                            .setProperty("resultcomment",
                                    "Journal execution requires a row to execute against");
                } else if (journalValue == null) {
                    response
                            .setProperty("resultcomment",
                                    "Journal execution requires some journal text to add");
                } else {
                    response
                            .setProperty("resultcomment",
                                    "User not set, unable to locate correct datasources");

                }
            }
        } catch (Exception e) {
            response.setProperty("result", "invalidToolExec");
            response
                    .setProperty("resultcomment",
                            "row not correctly configured (unable to locate tool execution structure)");
            Utility.printStackTrace(e);
        }

        return response;
    }
}
