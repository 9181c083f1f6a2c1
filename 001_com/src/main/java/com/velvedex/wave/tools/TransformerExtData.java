package com.velvedex.wave.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the component transformers pass on besides the old component: the
 * prompt names the tool uses and tool properties (method, target).
 */
public class TransformerExtData
{
    /**
     * A list keeps first-use order, while addPromptName keeps out duplicates.
     */
    private List _promptNames = new ArrayList();
    private Map _properties = new HashMap();

    public void addPromptName(String promptName)
    {
        if (!_promptNames.contains(promptName))
        {
            _promptNames.add(promptName);
        }
    }

    public List getPromptNames()
    {
        // The live list, not a copy.
        return _promptNames;
    }

    public void addProperty(String name, String value)
    {
        // A later value replaces an earlier one, so the last transformer to set method or target
        // wins.
        _properties.put(name, value);
    }

    public String getProperty(String name)
    {
        return (String) _properties.get(name);
    }
}
