/*
 * Turns a prompt definition into text for a prompt whose choices are tools rather than plain
 * values. The variable form writes a single param line. The static-choice and SQL forms write no
 * param header; instead, for each entry, they write a tool block that assigns the entry's value to
 * the prompt variable and nests the request's menu content. Both choice forms go through
 * processQueryEntry with a two-element label/value array, so a static child uses its name as both
 * label and value.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.OS;
import com.velvedex.wave.utility.OSFactory;
import com.velvedex.wave.utility.Utility;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * SINGULAR TOOL PROMPT
 *
 */

class SingularToolPrompt extends ToolPrompt {

    SingularToolPrompt(Nova toolNova, PromptMenuRequest request) throws
            ToolCorruptException {
        super(toolNova, request);
    }

    /**
     * Writes the same single param line as the secondary form but without a label, for example
     * param(name="$prompt.city",type="…"), with an optional default. A type index outside
     * _NOVA_TYPES, or a name that cannot be read, becomes a ToolCorruptException.
     */
    @Override
    protected Object generateMenuVariable(Nova toolNova,
                                          PromptMenuRequest request,
                                          String defaultChoice, int type,
                                          String dataSourceName) throws
            ToolCorruptException {
        StringBuffer buffer = new StringBuffer();

        String name = null;

        try {
            name = (String) toolNova.getProperty("name");

            buffer.append("param(name=\"$prompt.").append(name);
            buffer.append("\",type=\"").append(_NOVA_TYPES[type]).append(
                    "\"");

            if (defaultChoice != null) {
                buffer.append(",").append("default").append("=\"");
                buffer.append(defaultChoice).append("\"");
            }

            buffer.append(")\n");
        } catch (Exception Ex) {
            Utility.printStackTrace(Ex);
            throw new ToolCorruptException();
        }

        return buffer.toString();
    }

    @Override
    protected Object generateMenuChoice(Nova toolNova, PromptMenuRequest request,
                                        String defaultChoice, String dataSourceName) throws
            ToolCorruptException {
        StringBuffer buffer = new StringBuffer();

        // This call is made outside the try, so its exceptions are not converted to
        // ToolCorruptException.
        Enumeration children = toolNova.getNova();
        // One array is reused for every child. This works because processQueryEntry appends both
        // values to the buffer before the next child overwrites them.
        String[] labels = new String[2];
        String label = null;
        Nova child = null;

        try {
            while (children.hasMoreElements()) {
                child = (Nova) children.nextElement();
                label = (String) child.getProperty("name");
                labels[0] = label;
                labels[1] = label;
                processQueryEntry(buffer, labels, request, dataSourceName);
            }
        } catch (Exception Ex) {
            Utility.printStackTrace(Ex);
            throw new ToolCorruptException();
        }

        return buffer.toString();
    }

    @Override
    protected Object generateMenuFromSql(String sqlStatement,
                                         PromptMenuRequest request, String dataSourceName) throws
            ToolCorruptException, Exception {
        Vector queryResult = null;
        Enumeration results = null;
        StringBuffer bufferMenu = new StringBuffer();
        String[] result = null;

        OS osConn = OSFactory.getInstance().getOS(dataSourceName);

        // Each row must be a String array of exactly two columns, label then value. A null result
        // raises ToolCorruptException, while an empty result returns an empty string.
        queryResult = osConn.doQuery(sqlStatement);

        if (queryResult == null) {
            throw (new ToolCorruptException());
        }

        results = queryResult.elements();

        while (results.hasMoreElements()) {
            processQueryEntry(bufferMenu, (String[]) results.nextElement(),
                              request, dataSourceName);
        }

        return bufferMenu.toString();
    }

    protected void processQueryEntry(StringBuffer buffer, String[] results,
                                     PromptMenuRequest request, String dataSourceName)
            throws ToolCorruptException {
        // The checks run in a fixed order: null arguments first, then the two-column rule. A null
        // row is therefore rejected before its length is read.
        if (buffer == null || results == null || request == null) {
            throw new ToolCorruptException();
        }

        String name = request.getToolName();
        request.getRequestMethod();
        // The flag is written as the literal text true or false.
        String useJournal = request.getUseJournal() ? "true" : "false";

        if (results.length != 2) {
            throw (new ToolCorruptException());
        }

        buffer.append("tool(").append("name").append("=\"").append(name).append("\",");
        buffer.append("label").append("=\"");
        buffer.append(results[0]);
        buffer.append("\",");
        buffer.append("useJournal").append("=\"").append(useJournal);

        String targetUrl = null;

        // The inherited appendTargetUrl writes into the same buffer right after the useJournal
        // value and before any tool parameters.
        appendTargetUrl(request, buffer, dataSourceName);

        // The separating comma is written only when there are parameters. A tool with none goes
        // straight from what appendTargetUrl wrote to the closing parenthesis.
        if (request.getToolParamsSize() != 0) {
            buffer.append(",");
            request.printToolParams(buffer, false);
        }

        buffer.append(")\n{\n");

        // For example, the row {"North", "N"} with assign name "region" gives the tool the label
        // North and writes assign(name="$prompt.region",value="N") inside its block.
        buffer.append("assign(name=\"$prompt.").append(request.getAssignName());
        buffer.append("\",value=\"").append(results[1]).append("\")\n");

        // The menu content for the same data source goes inside the tool block and is followed by
        // two closing braces.
        buffer.append(request.getMenuContent(dataSourceName)).append("}\n}\n");
    }

} // SingularToolPrompt.
