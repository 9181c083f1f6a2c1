package com.velvedex.wave.tools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the old prompt menus (ToolPrompt and its kinds) are built for: the
 * tool, its request method and target, the prompt the menu assigns, the tool
 * parameters and the menu content that follows each entry.
 */
class PromptMenuRequest
{
    private String _toolName;
    private String _toolLabel;
    private int _toolType;
    private String _requestMethod;
    private boolean _useJournal;
    private String _assignName;
    private String _targetUrl;
    private String _menuContent;
    private Map _toolParams = new LinkedHashMap();

    PromptMenuRequest(String toolName, String toolLabel, int toolType, String requestMethod,
            boolean useJournal, String assignName, String targetUrl, String menuContent)
    {
        _toolName = toolName;
        _toolLabel = toolLabel;
        _toolType = toolType;
        _requestMethod = requestMethod;
        _useJournal = useJournal;
        _assignName = assignName;
        _targetUrl = targetUrl;
        _menuContent = menuContent;
    }

    String getToolName()
    {
        return _toolName;
    }

    String getToolLabel()
    {
        return _toolLabel;
    }

    int getToolType()
    {
        return _toolType;
    }

    String getRequestMethod()
    {
        return _requestMethod;
    }

    boolean getUseJournal()
    {
        return _useJournal;
    }

    String getAssignName()
    {
        return _assignName;
    }

    String getTargetUrl()
    {
        return _targetUrl;
    }

    /**
     * The menu text that follows each generated entry (the same for every data source).
     */
    String getMenuContent(String dataSourceName)
    {
        return _menuContent;
    }

    void addToolParam(String name, String value)
    {
        _toolParams.put(name, value);
    }

    int getToolParamsSize()
    {
        return _toolParams.size();
    }

    /**
     * Prints the tool parameters as name="value" pairs separated by commas.
     *
     * @param leadingComma whether a comma goes before the first pair
     */
    void printToolParams(StringBuffer buffer, boolean leadingComma)
    {
        boolean first = !leadingComma;
        for (Iterator i = _toolParams.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry param = (Map.Entry) i.next();
            if (!first)
            {
                buffer.append(",");
            }
            buffer.append(param.getKey()).append("=\"").append(param.getValue()).append("\"");
            first = false;
        }
    }
}
