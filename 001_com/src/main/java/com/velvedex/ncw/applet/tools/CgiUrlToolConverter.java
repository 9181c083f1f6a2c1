package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;

import java.util.HashMap;
import java.util.Map;

/**
 * Tool converter subclass for the CGI/URL tool.
 */
public class CgiUrlToolConverter extends ToolConverter {
    /**
     * Converts the tool Nova into a CGI/URL tool.<pre>
     * @param toolNova Outer Nova tag describing the tool to be created.
     * </pre>
     * @throws ToolCorruptException Thrown if there is an error in the
     * Nova format or content which would preclude the creation of the
     * Tool object.
     */
    @Override
    public Tool convertTool(Nova toolNova) throws ToolCorruptException {
        assert toolNova != null : "toolNova must not be null!";

        // A CGI/URL Tool's properties are 'target', 'windowforeach',
        // 'foreach', 'method', 'url' and 'query'.
        Map propsMap = new HashMap();

        // Required property.
        String propVal = extractString("target", toolNova);
        // Extract errors are collected instead of thrown, so every bad property is reported
        // together by checkPropertyErrors.
        propsMap.put("target", propVal);

        // Required property.
        propVal = extractBoolean("windowforeach", toolNova);
        propsMap.put("windowforeach", propVal);

        // Required property.
        propVal = extractBoolean("foreach", toolNova);
        propsMap.put("foreach", propVal);

        // Required property
        propVal = extractMethod(toolNova);
        propsMap.put("method", propVal);

        // The url must be there once; a missing "query" is not an error: an empty query Nova
        // stands in and no query string is added.
        Nova urlNova = extractNova("url", toolNova);
        propsMap.put("url", urlNova);

        Nova queryNova = toolNova.getChildrenByName("query").isEmpty() ? new Nova("query")
                                                                       : extractNova("query", toolNova);
        propsMap.put("query", queryNova);

        // Problems with property(ies), throw exception.
        checkPropertyErrors();

        Map varsMap = new HashMap();
        Map fieldsMap = new HashMap();
        Map promptsMap = new HashMap();

        // The same maps are passed on so parameters from both url and query merge into one set per
        // kind.
        varsMap = extractParams(urlNova, "variable", varsMap);
        fieldsMap = extractParams(urlNova, "field", fieldsMap);
        promptsMap = extractParams(urlNova, "prompt", promptsMap);

        varsMap = extractParams(queryNova, "variable", varsMap);
        fieldsMap = extractParams(queryNova, "field", fieldsMap);
        promptsMap = extractParams(queryNova, "prompt", promptsMap);

        // Reached only after checkPropertyErrors passes, so "method" is one of "GET" or "POST".
        return new CgiUrlTool(propsMap, varsMap, fieldsMap, promptsMap);
    }

    /**
     * Extract the method attribute.
     * @param nova To extract the method property from.
     * @return String representing the execution method (POST or GET).
     */
    private String extractMethod(Nova nova) {
        String propVal = "";

        try {
            // The comparison is case-sensitive, so "post" is rejected. A null property value would
            // throw NullPointerException, which this catch does not handle.
            propVal = (String)nova.getProperty("method");

            if (!propVal.equals("POST") && !propVal.equals("GET")) {
                _propsErr.add("method");
            }
        }
        catch (NoSuchItemException nsie) {
            _propsErr.add("method");
        }

        return propVal;
    }
}
