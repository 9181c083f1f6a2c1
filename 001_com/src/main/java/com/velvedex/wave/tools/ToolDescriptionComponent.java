package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

/**
 * One component (sql, journal, execute or command) of a tool in the old
 * format, read from its Nova.
 */
public class ToolDescriptionComponent
{
    private Nova _component;

    public ToolDescriptionComponent(Nova component)
    {
        _component = component;
    }

    public boolean getForEach()
    {
        // Boolean.valueOf is true only for "true", ignoring case. Any other text counts as false.
        return Boolean.valueOf(getString("foreach", "false")).booleanValue();
    }

    public boolean getWindowForEach()
    {
        return Boolean.valueOf(getString("windowforeach", "false")).booleanValue();
    }

    public boolean getEnabled()
    {
        // This is the only flag that defaults to true. A present value other than "true" disables
        // the component.
        return Boolean.valueOf(getString("enabled", "true")).booleanValue();
    }

    /**
     * @return the url, or null when the component has none
     */
    public String getUrl()
    {
        return getString("url", null);
    }

    public String getText()
    {
        return getString("text", "");
    }

    public String getTarget()
    {
        return getString("target", null);
    }

    public String getPlatform()
    {
        return getString("platform", null);
    }

    public String getPath()
    {
        return getString("path", "");
    }

    private String getString(String name, String defaultValue)
    {
        Object value = _component.getProperty(name, defaultValue);
        // toString passes on non-string property values, and a null default stays null.
        return value == null ? null : value.toString();
    }
}
