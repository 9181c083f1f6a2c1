package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.tools.NCWToolData;
import com.velvedex.ncw.applet.tools.store.StoreSingletonManager;
import com.velvedex.ncw.applet.tools.store.VariableStore;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.Collection;

/**
 * Represents a Parameter of type Variable.
 * <p/>
 * Objects of this class need only retrieve
 * the variable values required and store the value
 * in a ParamValues object.
 *
 */
class VariableParameter implements ToolParameter {
    //= The prefix to a var name that indicates
    //= that it represents an HTTP cookie
    private static final String COOKIE_VAR = "cookie.";

    //= A CookieStore instance needed to get the cookie values
    private CookieStore _cookiestore;

    public VariableParameter() {
        //= Creates a new instance of CookieStore
        _cookiestore = new CookieStore();
    }

    // Inherit Javadoc
    public ParamValues convertParams(Collection<Parameter> params, NCWToolData toolData) {
        assert params != null : "params must not be null!";

        ParamValues convertedVars = new ParamValues();

        //Using the singleton class VariableStore to get the var value of the param
        VariableStore varStore = (VariableStore) StoreSingletonManager.getInstance().getSingleton("varStore");

        // Add values to ParamVals
        for (Parameter param : params) {
            // Check whether var is a cookie and retrieve the value
            // from the cookie if it is or obtain the value
            // from the VariableStore
            String varName = param.getParamName();
            String varValue = null;

            // Get the variable value
            if (varName.startsWith(COOKIE_VAR)) {
                // A cookie value needs to be retrieved
                // Set the current Applet instance
                _cookiestore.setApplet(toolData.getAelApplet());
                // The var name contains the cookie name
                // Get the cookie value
                varValue = _cookiestore.getCookie(varName.substring(COOKIE_VAR.length()));
            } else if (varStore != null) {
                // Get the variable from the VariableStore
                varValue = varStore.getVar(varName, toolData.getDataSource());
            }

            if (varValue == null) {
                // Store empty value and log error
                ClientLogger.log(0,
                        "VariableParameter", "convertParams",
                        "Value does not exist for tool variable: " + varName);
                varValue = "";
            }
            boolean convert = param.getConvert();

            // Variables carry no row, so the empty serial makes one value apply to all rows.
            convertedVars.setParamValue(varName, varValue, "", convert);
        }

        return convertedVars;
    }
}
