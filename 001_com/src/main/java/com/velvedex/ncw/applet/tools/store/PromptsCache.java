/*
 * Keeps prompt definitions grouped first by datasource and then by prompt name, and turns a stored
 * definition into a configured, built PromptTemplate. It holds no lock of its own; PromptStoreImpl
 * wraps its reads and writes in the store lock.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

class PromptsCache
{

    PromptsCache()
    {
    }

    Prompt getPromptDef(String promptName, String datasource)
    {
        Prompt prompt = null;
        // A datasource with nothing cached has no inner map, so the lookup returns null just as it
        // does for an unknown name.
        Map<String, Prompt> promptMaps = _promptDefs.get(datasource);
        if (promptMaps != null)
        {
            prompt = promptMaps.get(promptName);
        }
        return prompt;
    }

    PromptLayout getLayout( String name, NCWToolData toolData )
    {
        // The Frame is the applet's nearest Frame ancestor, or null when it has none; a new
        // DefaultLayout is built on every call.
        Frame aelFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, toolData.getAelApplet());
        return new DefaultLayout(aelFrame);
    }

    PromptTemplate getTemplate(String promptName, NCWToolData toolData)
    {
        PromptTemplate template = null;
        // get prompt def
        Prompt prompt = getPromptDef(promptName, toolData.getDataSource());
        if (prompt == null)
        {
            ClientLogger.log(0, "PromptsCache", "getTemplate", "Prompt does not exist: " + promptName);
            return null;
        }

        // create prompt template
        PromptTemplateFactory templateFactory = PromptTemplateFactory.getInstance();
        template = templateFactory.createPrompt(prompt.getType());

        // configure prompt
        if (template != null)
        {
            // Copies the definition's parameters so the name and type added next go into the
            // template's map only, not into the cached Prompt; they overwrite any parameter
            // already called name or type.
            Map<String, String> templateParams = new HashMap<String, String>(prompt.getParameters());
            // add prompt parameters
            templateParams.put("name", prompt.getName());
            templateParams.put("type", prompt.getType());
            // Parameters, values and tool data are set before buildGUI because the prompt classes
            // read them while building, such as the label parameter and, in TimePrompt, the tool
            // data locale.
            template.setParameters(templateParams);
            // add prompt values if any
            template.setValues(prompt.getValues());
            // set tooldata
            template.setToolData(toolData);
            // build prompt
            template.buildGUI();
        }

        return template;
    }

    void cachePromptDef(Prompt promptDef, String datasource)
    {
        Map<String, Prompt> promptMaps = _promptDefs.get(datasource);
        if (promptMaps == null)
        {
            promptMaps = new HashMap<String, Prompt>();
            _promptDefs.put(datasource, promptMaps);
        }
        // A second definition with the same name for the same datasource replaces the first.
        promptMaps.put(promptDef.getName(), promptDef);
    }

    /**
     * Clears the prompt maps.
     */
    void clearAllCache()
    {
        _promptDefs.clear();
        ClientLogger.log(3, "PromptsCache", "clearAllCache", "Prompt maps cleared.");
    }

    /**
     * Clears the prompt maps for the given datasource.
     *
     * @param datasource the datasource for which the prompt maps must be cleared
     */
    void clearCache(String datasource)
    {
        _promptDefs.remove(datasource);
        ClientLogger.log(3, "PromptsCache", "clearCache", "Cleared Prompts for " + datasource);
    }

    // prompt definitions per datasource (datasource to map of prompt name-Prompt object)
    private Map<String, Map<String, Prompt>> _promptDefs = new HashMap<String, Map<String, Prompt>>();

}
