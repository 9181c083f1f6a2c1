/*
 * Rebuilds tool-definition text from the structured Nova trees whose node types and keys
 * GenericToolConstants names. flattenStructure walks the children in order, and convertParameter
 * sends each child by type to a converter that writes its token text. Text children are copied as
 * they are, and the other tokens can be wrapped in braces. An unknown node type or prompt insert
 * value is logged and adds no token text, so flattening carries on instead of failing.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

/**
 * Helper class used by implementations of DefinitionBuilder interface.
 */
class DefinitionBuilderHelper implements GenericToolConstants {
    
    /**
     * Wraps each non-text token when the caller asks for delimiters.
     */
    private static final String DELIM_OPEN = "{";
    private static final String DELIM_CLOSE = "}";

    private static final String PREFIX_PROMPT = "$prompt.";
    /**
     * Written as CONVERSION(prefix+name) when a field's convert flag is not "false" or when a
     * prompt inserts its label.
     */
    private static final String PREFIX_CONVERSION = "CONVERSION";
    private static final String PREFIX_FIELD_NOLIST = "@";
    private static final String PREFIX_FIELD_LIST = "$selected_rows.";
    private static final String PREFIX_VARIABLE = "%";
    private static final String PREFIX_APPLET_PARAMETER = "$appletparam.";

    public DefinitionBuilderHelper() {
    }

    /**
     * Flattens a structured Nova into a String.
     */
    String flattenStructure(
            Nova structuralNova,
            boolean requireBraces)
            throws NoSuchItemException {
        // Children are appended in index order, so text and tokens keep their original sequence; a
        // Nova with no children yields "".
        StringBuffer flatBuffer = new StringBuffer();
        for (int i = 0; i < structuralNova.getNovaCount(); i++) {
            Nova paramComp = structuralNova.getNovaAt(i);
            convertParameter(flatBuffer, paramComp, requireBraces);
        }
        return flatBuffer.toString();
    } // END flattenStructure()

    /**
     * Converts the parameter Nova to a tool-definition equivalent and appends
     * it to the specified buffer.
     */
    private void convertParameter(
            StringBuffer flatBuffer,
            Nova paramComp,
            boolean requireDelim) throws NoSuchItemException {
        // Starts empty, so an unrecognized type adds nothing, or only "{}" when delimiters are
        // required.
        StringBuffer convertedComp = new StringBuffer();
        String elemType = paramComp.getType();
        if (TEXT_NODE.equals(elemType)) {
            convertedComp = new StringBuffer((String)paramComp.getProperty(
                TEXT_DATA_PROP));
        } else if (FIELD_NODE.equals(elemType)) {
            convertedComp = convertField(paramComp);
        } else if (PROMPT_NODE.equals(elemType)) {
            convertedComp = convertPrompt(paramComp);
        } else if (VARIABLE_NODE.equals(elemType)) {
            convertedComp = convertVariable(paramComp);
        } else if (APPLET_PARAMETER_NODE.equals(elemType)) {
            convertedComp = convertAppletParameter(paramComp);
        } else {
            LogFile.println("WARNING " +
                "DefinitionBuilderHelper.convertParameter() Unrecognized type: "
                + elemType);
        }

        // Text is never braced. For example, a text child "ls " followed by field host (list
        // "false", convert "false") gives "ls {@host}" with delimiters and "ls @host" without.
        if (requireDelim && !TEXT_NODE.equals(elemType)) {
            flatBuffer.append(DELIM_OPEN).append(convertedComp).append(DELIM_CLOSE);
        } else {
            flatBuffer.append(convertedComp);
        }
    } // END convertParameter()

    /**
     * Converts the field structure to a tool-definition equivalent.
     */
    private StringBuffer convertField(Nova structElem) throws NoSuchItemException {
        StringBuffer flatBuffer = new StringBuffer();
        String fieldName = (String)structElem.getProperty(FIELD_NAME_PROP);
        // Only the exact string "false" selects the plain form; any other value, such as "true",
        // gives the CONVERSION wrapper.
        if (Boolean.toString(false).equals(structElem.getProperty(
                FIELD_CONVERT_PROP))) {
            // List "false" gives the "@" prefix; any other value gives "$selected_rows.".
            if (Boolean.toString(false).equals(structElem.getProperty(
                    FIELD_LIST_PROP))) {
                flatBuffer.append(PREFIX_FIELD_NOLIST).append(fieldName);
            } else {
                flatBuffer.append(PREFIX_FIELD_LIST).append(fieldName);
            }
        } else {
            if (Boolean.toString(false).equals(structElem.getProperty(
                    FIELD_LIST_PROP))) {
                // For example, name host with list "false" gives "CONVERSION(@host)".
                flatBuffer.append(PREFIX_CONVERSION).append("(").append(
                    PREFIX_FIELD_NOLIST).append(fieldName).append(")");
            } else {
                // For example, name host with list "true" gives "CONVERSION($selected_rows.host)".
                flatBuffer.append(PREFIX_CONVERSION).append("(").append(
                    PREFIX_FIELD_LIST).append(fieldName).append(")");
            }
        }
        return flatBuffer;
    } // END convertField()

    /**
     * Converts the prompt structure to a tool-definition equivalent.
     */
    private StringBuffer convertPrompt(Nova structElem) throws NoSuchItemException {
        StringBuffer flatBuffer = new StringBuffer();
        String promptName = (String)structElem.getProperty(PROMPT_NAME_PROP);
        String insertValue = (String)structElem.getProperty(PROMPT_INSERT_PROP);

        // With name count, "value" gives "$prompt.count" and "label" gives
        // "CONVERSION($prompt.count)"; any other value is logged and returns an empty buffer.
        if (PROMPT_INSERT_VALUE_VALUE.equals(insertValue)) {
            flatBuffer.append(PREFIX_PROMPT).append(promptName);
        } else if (PROMPT_INSERT_LABEL_VALUE.equals(insertValue)) {
            flatBuffer.append(PREFIX_CONVERSION).append("(").append(
                PREFIX_PROMPT).append(promptName).append(")");
        } else {
            LogFile.println("WARNING " +
                "DefinitionBuilderHelper.convertPrompt() Unrecognized label value: "
                    + insertValue);
        }
        return flatBuffer;
    } // END convertPrompt()

    /**
     * Converts the variable structure to a tool-definition equivalent.
     */
    private StringBuffer convertVariable(Nova structElem) throws NoSuchItemException {
        // Appends the property's string form, for example name path.home becomes "%path.home".
        return new StringBuffer(PREFIX_VARIABLE).append(structElem.getProperty(
                VARIABLE_NAME_PROP));
    } // END convertVariable()

    /**
     * Converts the applet parameter structure to a tool-definition equivalent.
     */
    private StringBuffer convertAppletParameter(Nova structElem) throws NoSuchItemException {
        // For example, name mode becomes "$appletparam.mode".
        return new StringBuffer(PREFIX_APPLET_PARAMETER).append(structElem.getProperty(
                APPLET_PARAMETER_NAME_PROP));
    } // END convertAppletParameter()

} // END class DefinitionBuilderHelper
