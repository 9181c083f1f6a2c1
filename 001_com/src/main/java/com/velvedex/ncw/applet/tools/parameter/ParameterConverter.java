package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.CompoundTool;
import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.ToolEvent;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts the parameters of a CompoundTool instance
 * into the command syntax required by the server.
 *
 */
public class ParameterConverter {

    /**
     * Converts the passed CompoundTool's parameters into
     * the command syntax required by the server.
     *
     * @param cmpdTool the CompoundTool instance whose parameters
     *                 must be converted, cannot be null
     * @param toolData NCWToolData instance, cannot be null
     * @return a ToolEvent if conversion is to be cancelled for
     *         any reason, otherwise null
     */
    public ToolEvent convertParams(CompoundTool cmpdTool, NCWToolData toolData) {
        assert cmpdTool != null : "cmpdTool must not be null!";
        assert toolData != null : "null toolData!";

        // Get parameters
        Collection<Parameter> varsColl = cmpdTool.getVars();
        Collection<Parameter> fieldsColl = cmpdTool.getFields();
        Collection<Parameter> promptsColl = cmpdTool.getPrompts();

        // Each parameter type is converted by its own ToolParameter, so
        // calling code is not bound to the parameter types. Fields are
        // wrapped in a ConversionParameter decorator, which caters for
        // conversions.

        // Convert vars
        ParamValues convertedVars = initParamValues();
        ParamValues convertedFields = initParamValues();
        ParamValues convertedPrompts = initParamValues();
        // An exception from any converter skips the remaining ones, leaving their fresh empty
        // containers in the map below.
        try {
            if (!varsColl.isEmpty()) {
                convertedVars = createParamConverter("variable").convertParams(varsColl, toolData);
            }
            // Convert fields
            if (!fieldsColl.isEmpty()) {
                convertedFields = createParamConverter("field").convertParams(fieldsColl, toolData);
            }
            // Convert prompts
            if (!promptsColl.isEmpty()) {
                convertedPrompts = createParamConverter("prompt").convertParams(promptsColl, toolData);
                ToolEvent event = convertedPrompts.getToolEvent();
                // A CANCELLED ToolEvent here only applies to the fact that
                // the Prompt has been cancelled
                if ((event != null) && (event.getType() == ToolEvent.Type.CANCELLED)) {
                    // Returning here leaves the tool's parameters unreplaced, so a cancelled
                    // prompt stops the tool before its values change.
                    return event;
                }
            }
        }
        catch (NoSuchParameterException nspe) {
            ClientLogger.logException(nspe);
        }

        // Replace parameters in CompoundTool
        Map<String, ParamValues> paramsMap = new HashMap<String, ParamValues>();
        paramsMap.put("variable", convertedVars);
        paramsMap.put("field", convertedFields);
        paramsMap.put("prompt", convertedPrompts);

        // All three keys are always present, even for parameter types the tool does not use.
        cmpdTool.replaceParams(paramsMap);

        return null;
    }

    /**
     * Creates an instance of a converter based on the given string indicator.
     *
     * @param converter string indicator of which instance to creae, cannot be null
     * @return an instance of a converter based on the given string indicator
     */
    protected ToolParameter createParamConverter(String converter) {
        assert "variable".equals(converter) ||
                "field".equals(converter) ||
                "prompt".equals(converter) : "Incorrect converter type!";

        ToolParameter toolParam = null;
        if ("variable".equals(converter)) {
            toolParam = new VariableParameter();
        } else if ("field".equals(converter)) {
            // Fields are wrapped so that raw values are fetched first and converted values are
            // applied afterwards.
            toolParam = new ConversionParameter(new FieldParameter());
        } else {
            // Any unrecognised indicator falls through to a prompt converter when assertions are
            // off.
            toolParam = new PromptParameter();
        }

        return toolParam;
    }

    /**
     * Initialises a new ParamValues instance.
     *
     * @return a new ParamValues instance
     */
    protected ParamValues initParamValues() {
        return new ParamValues();
    }
}
