package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.Arrays;

/**
 * An old-style prompt menu, generated from a prompt Nova of a tool:
 * prompt(name,label,type[,default]) with type "choice" (children choice(name)),
 * "sql" (property text holding the query of label and value rows) or one of the
 * variable types in _NOVA_TYPES. The kinds differ in the menu text they produce.
 */
abstract class ToolPrompt
{
    /** Prompt types as written into the generated menus; index 1 is the static choice. */
    protected static final String[] _NOVA_TYPES = {"string", "choice", "dynamicchoice", "integer", "float", "password"};

    protected String _name;

    protected Object _menu;

    /**
     * Leaves _name and _menu null for a subclass that fills them itself.
     */
    ToolPrompt()
    {
    }

    ToolPrompt(Nova toolNova, PromptMenuRequest request) throws ToolCorruptException
    {
        _name = (String) toolNova.getAttributeValueByName("name");
        // The type picks the menu kind. "choice" and "sql" are tested before the list lookup, so
        // index 1 of _NOVA_TYPES never reaches generateMenuVariable.
        String type = (String) toolNova.getAttributeValueByName("type");
        String defaultChoice = (String) toolNova.getAttributeValueByName("default");
        String dataSourceName = (String) toolNova.getAttributeValueByName("datasource");
        try
        {
            if ("choice".equals(type))
            {
                _menu = generateMenuChoice(toolNova, request, defaultChoice, dataSourceName);
            }
            else if ("sql".equals(type))
            {
                _menu = generateMenuFromSql((String) toolNova.getProperty("text"), request, dataSourceName);
            }
            else
            {
                // The list position becomes the type argument; e.g. "integer" gives 3. A missing
                // type gives -1 and so the exception below.
                int index = Arrays.asList(_NOVA_TYPES).indexOf(type);
                if (index < 0)
                {
                    throw new ToolCorruptException("Unknown prompt type " + type);
                }
                _menu = generateMenuVariable(toolNova, request, defaultChoice, index, dataSourceName);
            }
        }
        catch (ToolCorruptException tce)
        {
            // Rethrown as is, so its own message is not wrapped again.
            throw tce;
        }
        catch (Exception e)
        {
            // Any other failure, such as from the SQL menu, becomes a ToolCorruptException
            // carrying only its toString.
            throw new ToolCorruptException(e.toString());
        }
    }

    protected abstract Object generateMenuVariable(Nova toolNova, PromptMenuRequest request,
            String defaultChoice, int type, String dataSourceName) throws ToolCorruptException;

    protected abstract Object generateMenuChoice(Nova toolNova, PromptMenuRequest request,
            String defaultChoice, String dataSourceName) throws ToolCorruptException, Exception;

    protected abstract Object generateMenuFromSql(String sqlStatement, PromptMenuRequest request,
            String dataSourceName) throws ToolCorruptException, Exception;

    /**
     * Closes the value written before it and appends the target url of the request, if any.
     */
    protected void appendTargetUrl(PromptMenuRequest request, StringBuffer buffer, String dataSourceName)
    {
        // The closing quote ends the value the caller opened; e.g. ...value="abc becomes
        // ...value="abc",url="u".
        buffer.append("\"");
        if (request.getTargetUrl() != null)
        {
            buffer.append(",url=\"").append(request.getTargetUrl()).append("\"");
        }
    }
}
