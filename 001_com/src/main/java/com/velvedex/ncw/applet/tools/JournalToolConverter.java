package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for objects wishing to convert XML representing a group of
 * tools into the corresponding Tool objects.
 *
 */
public class JournalToolConverter extends ToolConverter {


    /**
     * Returns Tool object representing the data in the passed in Nova
     * object of type <toolType>tool</toolType>.
     *
     * @param toolNova
     * @return Tool object corresponding to toolNova XML.
     */
    public Tool convertTool(Nova toolNova) throws ToolCorruptException
    {
        // Properties are read straight from toolNova with no platform selection; parameters come
        // only from the structure Nova, and property errors are checked before they are extracted.
        assert toolNova != null : "toolNova must not be null!";

        // extract info from toolNova
        Map propsMap = new HashMap();
        String propVal;

        propVal = extractBoolean("foreach", toolNova);
        propsMap.put("foreach", propVal);
        propVal = extractString("url", toolNova);
        propsMap.put("url", propVal);
        Nova subNova = extractNova("structure",toolNova);
        propsMap.put("structure", subNova);
        checkPropertyErrors();

        Map varsMap = new HashMap();
        Map fieldsMap = new HashMap();
        Map promptsMap = new HashMap();

        varsMap = extractParams(subNova, "variable", varsMap);
        fieldsMap = extractParams(subNova, "field", fieldsMap);
        promptsMap = extractParams(subNova, "prompt", promptsMap);

        return new JournalTool(propsMap, varsMap, fieldsMap, promptsMap);
    }
}
