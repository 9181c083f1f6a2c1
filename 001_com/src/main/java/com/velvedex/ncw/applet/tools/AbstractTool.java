package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.tools.parameter.ParamValues;
import com.velvedex.ncw.applet.tools.parameter.Parameter;
import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts all tools share: their parameters, found in the Novas of their properties, and the
 * values those parameters take for the selected events.
 */
public abstract class AbstractTool implements Tool, Runnable
{
    /** Field type code of a string field (quoted in lists). */
    private static final int STRING_TYPE = 2;

    /** The tool's properties; the Nova values hold the tool's text and parameters. */
    protected Map _propsMap;

    /** Parameter names of each kind, found by the tool converter. */
    protected Map _varsMap;
    protected Map _fieldsMap;
    protected Map _promptsMap;
    protected Map _appletParamsMap = new HashMap();

    protected NCWToolData _toolData;

    /** The ParamValues of each parameter type ("variable", "field", "prompt"). */
    protected Map _paramValsMap = new HashMap();

    /**
     * @return the properties of the tool.
     */
    protected abstract Map getPropsMap();

    /**
     * Must be called before getSerials, getField or getAppletParam, which read _toolData.
     */
    public void setToolData(NCWToolData toolData)
    {
        _toolData = toolData;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public Collection<Parameter> getVars()
    {
        return getParams(ToolConstants.VAR_PARAM_NOVA, _varsMap);
    }

    public Collection<Parameter> getFields()
    {
        return getParams(ToolConstants.FIELD_PARAM_NOVA, _fieldsMap);
    }

    public Collection<Parameter> getPrompts()
    {
        return getParams(ToolConstants.PROMPT_PARAM_NOVA, _promptsMap);
    }

    public void replaceParams(Map params)
    {
        // Keeps the given map itself; its keys are the parameter types.
        _paramValsMap = params;
    }

    /**
     * Returns the Serials of the events the tool runs for: every selected event if the tool
     * runs for each row ("foreach"), otherwise the first one.
     */
    protected String[] getSerials()
    {
        String[] serials = getAllSerials();
        // Case is ignored. A missing property reads as "null" and so counts as false, so by
        // default only the first event is used.
        boolean forEach = Boolean.valueOf(String.valueOf(getPropsMap().get(ToolConstants.FOREACH_PROP)))
                .booleanValue();
        // With no selected events the array is empty, and the tool runs for none.
        if (!forEach && serials.length > 1)
        {
            return new String[] { serials[0] };
        }
        return serials;
    }

    /**
     * @return the text of a text Nova.
     */
    protected String getText(Nova textNova) throws NoSuchItemException
    {
        // A text Nova without data gives "".
        return convertToStr(textNova.getProperty(ToolConstants.TEXT_PARAM_DATA_PROP, ""));
    }

    /**
     * @return the value of a variable Nova.
     */
    protected String getVar(Nova varNova) throws NoSuchItemException
    {
        String name = convertToStr(varNova.getProperty(ToolConstants.PARAM_NAME_PROP));
        // Variables do not depend on an event, so the Serial is "" and no conversion is done.
        return valueOf((ParamValues) _paramValsMap.get(ToolConstants.VAR_PARAM_TYPE), name, "", false);
    }

    /**
     * @return the value, or the label if the prompt inserts its label, of a prompt Nova.
     */
    protected String getPrompt(Nova promptNova) throws NoSuchItemException
    {
        String name = convertToStr(promptNova.getProperty(ToolConstants.PARAM_NAME_PROP));
        return valueOf((ParamValues) _paramValsMap.get(ToolConstants.PROMPT_PARAM_TYPE), name, "",
                getConvert(promptNova));
    }

    /**
     * @return the value of the applet parameter an appletparam Nova names, "" if unset.
     */
    protected String getAppletParam(Nova appletParamNova) throws NoSuchItemException
    {
        String name = convertToStr(appletParamNova.getProperty(ToolConstants.APPLET_PARAM_NAME_PROP));
        Applet applet = _toolData.getAelApplet();
        // No applet, or an unset parameter, gives "".
        String value = applet == null ? null : applet.getParameter(name);
        return value == null ? "" : value;
    }

    /**
     * Returns the value of a field Nova: for a list field, the values of all selected events,
     * comma-separated; otherwise the value of the event of the given Serial.
     *
     * @param listInQuotes true to quote the string values in a list.
     */
    protected String getField(Nova fieldNova, String serial, boolean listInQuotes) throws NoSuchItemException
    {
        String name = convertToStr(fieldNova.getProperty(ToolConstants.FIELD_PARAM_NAME_PROP));
        boolean convert = getConvert(fieldNova);
        // Only "true", with case ignored, makes a list field. A missing property counts as
        // "false".
        boolean list = Boolean.valueOf(convertToStr(fieldNova.getProperty(ToolConstants.FIELD_PARAM_LIST_PROP,
                "false"))).booleanValue();
        if (list)
        {
            // A list ignores the Serial and covers every selected event.
            return getMultipleFields(name, convert, listInQuotes);
        }
        return getSingleField(name, serial, convert);
    }

    /**
     * @return the comma-separated values of the field in all selected events; string (and
     *  converted) values are quoted if listInQuotes.
     */
    protected String getMultipleFields(String fieldName, boolean convert, boolean listInQuotes)
    {
        ParamValues fieldVals = (ParamValues) _paramValsMap.get(ToolConstants.FIELD_PARAM_TYPE);
        String[] serials = getAllSerials();
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < serials.length; i++)
        {
            String value = valueOf(fieldVals, fieldName, serials[i], convert);
            if (i > 0)
            {
                values.append(",");
            }
            // Converted values and string fields are quoted. For example, string values a and b
            // give 'a','b', or a,b without listInQuotes.
            if (listInQuotes
                    && (convert || fieldVals.getParamType(fieldName, serials[i], convert) == STRING_TYPE))
            {
                values.append("'").append(value).append("'");
            }
            else
            {
                values.append(value);
            }
        }
        return values.toString();
    }

    /**
     * @return the value of the field in the event of the given Serial, "" if unknown.
     */
    protected String getSingleField(String fieldName, String serial, boolean convert)
    {
        return valueOf((ParamValues) _paramValsMap.get(ToolConstants.FIELD_PARAM_TYPE), fieldName, serial, convert);
    }

    /**
     * @return the string form of a Nova property value, "" for null.
     */
    protected String convertToStr(Object obj)
    {
        return obj == null ? "" : obj.toString();
    }

    /**
     * The Serials of all selected events, in table order.
     */
    private String[] getAllSerials()
    {
        Nova rows = _toolData.getTableModel().getSelectedRows();
        List serials = new ArrayList();
        for (int i = 0; i < rows.getNovaCount(); i++)
        {
            // Rows without a Serial are skipped, so they take part in no run and no field list.
            Object serial = rows.getNovaAt(i).getProperty(ToolConstants.ROW_SERIAL_PROP, null);
            if (serial != null)
            {
                serials.add(serial.toString());
            }
        }
        return (String[]) serials.toArray(new String[serials.size()]);
    }

    private String valueOf(ParamValues paramVals, String name, String serial, boolean convert)
    {
        String value = paramVals == null ? null : paramVals.getParamValue(name, serial, convert);
        // A missing ParamValues and a missing value both give "".
        return value == null ? "" : value;
    }

    /**
     * A field is converted if its convert property is true; a prompt if it inserts its label.
     */
    private boolean getConvert(Nova paramNova)
    {
        // Prompts and fields keep their conversion flag in different properties.
        if (ToolConstants.PROMPT_PARAM_NOVA.equals(paramNova.getType()))
        {
            // Only the exact insert-label value counts. Any other value, or none, gives false.
            return ToolConstants.PROMPT_PARAM_INSERT_LABEL_VAL.equals(
                    paramNova.getProperty(ToolConstants.PROMPT_PARAM_INSERT_PROP, null));
        }
        // Both Boolean true and the String "true" count, but unlike foreach, "TRUE" does not.
        return "true".equals(String.valueOf(paramNova.getProperty(ToolConstants.FIELD_PARAM_CONVERT_PROP, "false")));
    }

    /**
     * Builds the Parameters of one type from the parameter Novas within the tool's properties;
     * a name with the same conversion appears once.
     */
    private Collection<Parameter> getParams(String paramType, Map namesMap)
    {
        // Keeps the order in which parameters are first found. Keys join the name and the flag,
        // for example "hostfalse" and "hosttrue", so one name with and without conversion gives
        // two parameters.
        Map params = new LinkedHashMap();
        for (Iterator it = getPropsMap().values().iterator(); it.hasNext();)
        {
            Object prop = it.next();
            if (prop instanceof Nova)
            {
                // Plain property values hold no parameters.
                collectParams((Nova) prop, paramType, namesMap, params);
            }
        }
        return new ArrayList<Parameter>(params.values());
    }

    private void collectParams(Nova nova, String paramType, Map namesMap, Map params)
    {
        for (int i = 0; i < nova.getNovaCount(); i++)
        {
            Nova child = nova.getNovaAt(i);
            if (paramType.equals(child.getType()))
            {
                String name = convertToStr(child.getProperty(ToolConstants.PARAM_NAME_PROP, ""));
                boolean convert = getConvert(child);
                // Without a names map every parameter of this type is taken. Otherwise only names
                // the converter found are taken.
                if (namesMap == null || namesMap.containsKey(name))
                {
                    params.put(name + convert, new ToolParam(name, convert));
                }
            }
            // Recurses into every child, matched ones included, so parameters are found at any
            // depth.
            collectParams(child, paramType, namesMap, params);
        }
    }

    /**
     * A parameter found in the tool.
     */
    private static class ToolParam implements Parameter
    {
        private final String _name;
        private final boolean _convert;

        ToolParam(String name, boolean convert)
        {
            _name = name;
            _convert = convert;
        }

        public String getParamName()
        {
            return _name;
        }

        public boolean getConvert()
        {
            return _convert;
        }
    }
}
