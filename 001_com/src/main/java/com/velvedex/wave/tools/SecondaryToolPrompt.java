/*
 * Turns a prompt definition into text that declares a prompt parameter in one of three forms: a
 * typed variable, a fixed list of choices taken from the child novas, or a dynamic choice list
 * filled from the rows of an SQL query. Each generator builds its text in a StringBuffer and
 * returns it as a String. The choice and query forms pass each entry to a helper that writes one
 * choice line. Missing or malformed data ends in a ToolCorruptException.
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
 * SECONDARY TOOL PROMPT
 *
 */

class SecondaryToolPrompt extends ToolPrompt {

    SecondaryToolPrompt(Nova toolNova, PromptMenuRequest request) throws
            ToolCorruptException {
        super(toolNova, request);
    }

    /**
     * The output is a single line. For example, name "city", label "City" and default "Paris" give
     * param(name="$prompt.city",label="City",type="…",default="Paris") plus a newline, where the
     * type is the _NOVA_TYPES entry at index type. The default attribute is left out when
     * defaultChoice is null.
     */
    @Override
    protected Object generateMenuVariable(Nova toolNova,
                                          PromptMenuRequest request,
                                          String defaultChoice, int type,
                                          String dataSourceName) throws
            ToolCorruptException {
        StringBuffer buffer = new StringBuffer();

        String name = null;
        String label = null;

        try {
            name = (String) toolNova.getProperty("name");
            label = (String) toolNova.getProperty("label");
            buffer.append("param(name=\"$prompt.").append(name);
            buffer.append("\",label=\"").append(label);
            buffer.append("\",type=\"").append(_NOVA_TYPES[type]).append(
                    "\"");

            if (defaultChoice != null) {
                buffer.append(",").append("default").append("=\"");
                buffer.append(defaultChoice).append("\"");
            }

            buffer.append(")\n");
        } catch (Exception Ex) {
            // Any failure in the try is logged and replaced by a new ToolCorruptException that
            // does not carry the cause. This includes a type outside the bounds of _NOVA_TYPES and
            // a property that cannot be read.
            Utility.printStackTrace(Ex);
            throw new ToolCorruptException();
        }

        return buffer.toString();
    }

    /**
     * Writes the same header as the variable form, but the type is always _NOVA_TYPES[1]. It then
     * opens a brace block with one choice line per child nova, in the order the children are
     * enumerated.
     */
    @Override
    protected Object generateMenuChoice(Nova toolNova, PromptMenuRequest request,
                                        String defaultChoice, String dataSourceName) throws
            ToolCorruptException, Exception {
        StringBuffer buffer = new StringBuffer();

        String name = null;
        String label = null;
        // This call is made before the try, so an exception from it reaches the caller unchanged
        // instead of becoming a ToolCorruptException.
        Enumeration children = toolNova.getNova();
        Nova child = null;
        String entry = null;

        try {
            name = (String) toolNova.getProperty("name");
            label = (String) toolNova.getProperty("label");

            buffer.append("param(name=\"$prompt.");
            buffer.append(name);
            buffer.append("\",");
            buffer.append("label=\"");

            buffer.append(label)
                    .append("\",type=\"").append(_NOVA_TYPES[1]);

            buffer.append("\"");

            if (defaultChoice != null) {
                buffer.append(",").append("default").append("=\"");
                buffer.append(defaultChoice).append("\"");
            }

            buffer.append(")\n{\n");

            while (children.hasMoreElements()) {
                child = (Nova) children.nextElement();
                entry = (String) child.getProperty("name");
                // A child without a name makes processChoiceEntry throw. The catch below replaces
                // that exception with a new ToolCorruptException, so the "No choice found!" text
                // does not reach the caller.
                processChoiceEntry(buffer, entry, request);
            }

            buffer.append("}\n");
        } catch (Exception Ex) {
            Utility.printStackTrace(Ex);
            throw new ToolCorruptException();
        }

        return buffer.toString();
    }

    /**
     * This form has no label or default. It takes its name from the inherited _name rather than
     * from a nova.
     */
    @Override
    protected Object generateMenuFromSql(String sqlStatement,
                                         PromptMenuRequest request, String dataSourceName) throws
            ToolCorruptException, Exception {
        Vector queryResult = null;
        Enumeration results = null;
        StringBuffer buffer = new StringBuffer();
        String label = null;
        String[] result = null;
        OS osConn = OSFactory.getInstance().getOS(dataSourceName);

        // The query runs on the OS connection for dataSourceName, and nothing here catches its
        // exceptions.
        queryResult = osConn.doQuery(sqlStatement);

        // An empty result is accepted and yields an empty brace block.
        if (queryResult == null) {
            throw (new ToolCorruptException());
        }

        results = queryResult.elements();

        buffer.append("param(name=\"$prompt.").append(_name);
        buffer.append("\",type=\"dynamicchoice\")");
        buffer.append("\n{\n");

        while (results.hasMoreElements()) {
            processQueryEntry(buffer, (String[]) results.nextElement(), request);
        }

        buffer.append("}\n");

        return buffer.toString();
    }

    /**
     * For example, the row {"North", "N"} becomes choice(label="North",value="N") and a newline. A
     * null row, or one with any other column count, aborts the whole menu.
     */
    protected void processQueryEntry(StringBuffer buffer, String[] results,
                                     PromptMenuRequest request) throws
            ToolCorruptException {
        // each query row must be a (label, value) pair
        if (results == null || results.length != 2) {
            throw (new ToolCorruptException());
        }

        buffer.append("choice(label=\"").append(results[0]);
        buffer.append("\",value=\"").append(results[1]).append("\")\n");
    }

    protected void processChoiceEntry(StringBuffer buffer, String entry,
                                      PromptMenuRequest request) throws
            ToolCorruptException {
        if (entry == null) {
            throw (new ToolCorruptException("No choice found!"));
        }

        // For example, the entry "East" appends choice(name="East") and a newline.
        buffer.append("choice(name=\"").append(entry);
        buffer.append("\")\n");
    }

} // SecondaryToolPrompt.
