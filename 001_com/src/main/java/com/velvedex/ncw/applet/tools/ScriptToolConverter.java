package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for objects wishing to convert XML representing a group of
 * tools into the corresponding Tool objects.
 *
 */
public class ScriptToolConverter extends ToolConverter
{


    /**
     * Returns Tool object representing the data in the passed in Nova
     * object of type <toolType>tool</toolType>.
     *
     * @param toolNova
     * @return Tool object corresponding to toolNova XML.
     */
    public Tool convertTool(Nova toolNova) throws ToolCorruptException
    {
        assert toolNova != null : "toolNova must not be null!";
        // Assertions may be disabled, so this check gives a ToolCorruptException rather than a
        // later NullPointerException.
        if (toolNova == null)
        {
            throw new ToolCorruptException("Unable to find Script tool!");
        }

        // extract info from this tool
        Map propsMap = new HashMap();
        String propVal;

        propVal = extractBoolean("foreach", toolNova);
        propsMap.put("foreach", propVal);
        propVal = extractString("language", toolNova);
        propsMap.put("language", propVal);
        // The whole tool Nova is the script body, so every text, variable, field, prompt and
        // appletparam child becomes part of each statement.
        propsMap.put("script", toolNova);
        checkPropertyErrors();

        Map varsMap = new HashMap();
        Map fieldsMap = new HashMap();
        Map promptsMap = new HashMap();
        Map appletParamsMap = new HashMap();

        varsMap = extractParams(toolNova, "variable", varsMap);
        fieldsMap = extractParams(toolNova, "field", fieldsMap);
        promptsMap = extractParams(toolNova, "prompt", promptsMap);
        appletParamsMap = extractParams(toolNova, "appletparam", appletParamsMap);

        return new ScriptTool(propsMap, varsMap, fieldsMap, promptsMap, appletParamsMap);
    }

}
