package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;

/**
 * [Internal class]
 * Converts prompts in the new format into the legacy format.
 */
class WAAPIPromptConverter {
    
    /**
     * Each "parameters" child has its first subnode flattened. Every nested node's name and value
     * become properties of the parameters node, and the subnode is then removed. An empty
     * parameters node ends the whole scan.
     */
    void convertPrompt(Nova waapiPrompt) throws NoSuchItemException {
        for (int i=0; i<waapiPrompt.getNovaCount(); i++) {
            if ("parameters".equals(waapiPrompt.getNovaAt(i).getType())) {
                Nova paramsNova = waapiPrompt.getNovaAt(i);
                if (paramsNova.getNovaCount() < 1)
                    break;
                // Move the nested name/value nodes into properties of the parameters node
                Nova addParamsNova = paramsNova.getNovaAt(0);
                for (int j=0; j<addParamsNova.getNovaCount(); j++) { 
                    Nova paramNova = addParamsNova.getNovaAt(j);
                    String paramName = (String)paramNova.getProperty("name");
                    String paramValue = (String)paramNova.getProperty("value");
                    paramsNova.setProperty(paramName, paramValue);
                }
                // The nested node is removed only after all its entries are copied, so index 0
                // stays valid during the inner loop.
                paramsNova.removeNovaAt(0);
            }
        }
    }
}
